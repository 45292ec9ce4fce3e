/*
 * Checks that the tab pager refuses a swipe while the map page is on top, and takes one again once
 * back returns to the list.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.itemlist.ItemListFragment;

import org.junit.Test;

public class MapSwipeTest extends MapPage {

    @Test
    public void tabSwipingIsOffWhileTheMapShows() {
        openMap();
        assertFalse(swipes());
        activity.onBackPressed();
        AppRunner.waitFor(() -> top() instanceof ItemListFragment, 10000);
        assertTrue(swipes());
    }
}
