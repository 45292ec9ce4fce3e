/*
 * Opens the map with the device offline and checks that a connection-required toast shows, that no
 * markers are drawn and that the backend logged no places request.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapOfflineTest extends MapPage {

    @Test
    public void offlineTheMapSaysAConnectionIsRequired() {
        // The test calls launch and openRow itself instead of openMap, because openMap waits for
        // markers that never come offline.
        activity = (CashewActivity) launch();
        setOnline(false);
        openRow("Map");
        AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(activity.getString(R.string.connection_required), ShadowToast.getTextOfLatestToast());
        assertTrue(map().getMarkers().isEmpty());
        // PLACES is the prefix of the map's places request, so a count of zero means no such
        // request reached the backend.
        assertEquals(0, count(PLACES));
    }
}
