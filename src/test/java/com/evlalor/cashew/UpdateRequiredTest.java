/*
 * Checks that when the backend requires version 2.0 the start asks for an update, and that its
 * positive button finishes the activity with result code 2.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.app.AlertDialog;

import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class UpdateRequiredTest extends BackendTest {

    @Test
    public void anOlderVersionIsAskedToUpdateAndClosesWithCode2() {
        server.setMinimumVersion("2.0");
        Activity activity = launch();
        assertTrue(dialogText().contains(activity.getString(R.string.start_update_required)));
        ((AlertDialog) AppRunner.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // isFinishing is polled because the finish may follow the click only later.
        assertTrue(AppRunner.waitFor(activity::isFinishing, 2000));
        assertEquals(2, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }
}
