/*
 * Checks that a list loaded once is shown again from the cache while offline without a request,
 * that a list never loaded keeps its spinner offline, and that a refresh once back online shows
 * the "No items" text for an empty answer.
 */
package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class ListCacheTest extends ListTest {

    @Test
    public void cachedRowsShowOfflineAndAnUnloadedListWaitsThenShowsNoData() {
        CashewActivity activity = open("Lists", "All row kinds");
        assertTrue(server.getRequestLog().contains("GET /getItemContent/1/details/rows/0/0/ 200"));
        back(activity);

        offline();
        // The request count taken here must be unchanged after reopening, proving the rows came
        // from the cache.
        int requests = server.getRequestLog().size();
        tapRow(activity, "All row kinds");
        assertTrue(showsRow(activity, "Section 25"));
        assertEquals(requests, server.getRequestLog().size());
        back(activity);

        // never loaded: the list keeps loading while offline
        tapRow(activity, "Empty list");
        // "Empty list" was never loaded, so offline it shows the loading layout and has zero rows.
        assertEquals(View.VISIBLE, page(activity).findViewById(R.id.loading_layout).getVisibility());
        assertEquals(0, list(activity).getCount());

        online();
        // Item 98 refreshes the page once back online.
        pick(activity, 98);
        View noData = page(activity).findViewById(R.id.no_data);
        assertTrue(AppRunner.waitFor(() -> noData.getVisibility() == View.VISIBLE, 10000));
        assertEquals("No items", ((TextView) noData).getText().toString());
        assertTrue(server.getRequestLog().contains("GET /getItemContent/1/details/empty/0/0/ 200"));
        // When loading ends the loading layout becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, page(activity).findViewById(R.id.loading_layout).getVisibility());
    }
}
