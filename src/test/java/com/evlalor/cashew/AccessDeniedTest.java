/*
 * Checks that when the backend refuses app "1", launching ends on a dialog containing the
 * app_access_denied string.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class AccessDeniedTest extends BackendTest {

    @Test
    public void aRefusedAppShowsAccessDenied() {
        server.setAccessDenied("1", 52);
        Activity activity = launch();
        assertTrue(dialogText().contains(activity.getString(R.string.app_access_denied)));
    }
}
