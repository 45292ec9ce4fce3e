/*
 * Drives the refresh item (id 98) three ways: online, offline with no request made, and with the
 * server stopped. In the last case the old rows must stay.
 */
package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RefreshTest extends ListTest {

    /**
     * Each request log entry is the method, the path and then the status code. The test appends
     * the code it expects, here 304.
     */
    private static final String LISTS = "GET /getItemContent/1/details/lists/0/0/ ";

    @Test
    public void refreshReloadsFromTheNetworkAndTellsWhyItCannot() {
        CashewActivity activity = open("Lists");
        // The log size is taken before picking, so only requests made by this refresh are
        // searched.
        int requests = server.getRequestLog().size();
        pick(activity, 98);
        assertTrue(AppRunner.waitFor(() -> server.getRequestLog().subList(requests, server.getRequestLog().size())
                .contains(LISTS + "304"), 10000));
        assertTrue(showsRow(activity, "Comments"));

        offline();
        pick(activity, 98);
        // The no-connection toast is checked right after the pick, with no polling.
        assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());

        online();
        // With the server gone, the refresh fails and the list keeps its loaded rows.
        server.stop();
        pick(activity, 98);
        assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.refresh_failed)), 10000));
        assertTrue(showsRow(activity, "Comments"));
    }
}
