/*
 * Checks that a first start with the network off shows the internet-required message and sends
 * nothing to the backend.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class OfflineFirstStartTest extends BackendTest {

    @Test
    public void aFirstStartWithoutNetworkAsksForAConnection() {
        setOnline(false);
        Activity activity = launch();
        assertTrue(dialogText().contains(activity.getString(R.string.start_internet_required)));
        assertTrue(server.getRequestLog().isEmpty());
    }
}
