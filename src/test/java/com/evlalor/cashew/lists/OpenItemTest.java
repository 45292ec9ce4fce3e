package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class OpenItemTest extends ListTest {

    @Test
    public void rowsPushPagesOnTheTabStackAndBackUpAndTabsHandleThem() {
        CashewActivity activity = (CashewActivity) launch();
        // a row whose URL is another tab's root brings that tab to the front
        tapRow(activity, "More rows");
        assertEquals("more", tab(activity).tabKey);
        assertEquals(1, tab(activity).entries.size());

        tapRow(activity, "Lists");
        assertTrue(showsRow(activity, "All row kinds"));
        tapRow(activity, "All row kinds");
        assertTrue(showsRow(activity, "Section 25"));
        assertEquals(3, tab(activity).entries.size());

        // switching tabs keeps each tab's stack
        tapTab(activity, "Home");
        assertEquals(1, tab(activity).entries.size());
        tapTab(activity, "More");
        assertEquals(3, tab(activity).entries.size());
        assertTrue(showsRow(activity, "Section 25"));

        // reselecting the tab scrolls its page back to the top
        ListView list = list(activity);
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(200);
            AppRunner.waitFor(() -> false, 20);
        }
        assertTrue(AppRunner.waitFor(() -> list.getFirstVisiblePosition() > 0, 10000));
        tapTab(activity, "More");
        assertTrue(AppRunner.waitFor(() -> list.getFirstVisiblePosition() == 0, 10000));

        up(activity);
        assertEquals(2, tab(activity).entries.size());
        assertTrue(showsRow(activity, "All row kinds"));
        back(activity);
        assertEquals(1, tab(activity).entries.size());
        assertTrue(showsRow(activity, "Lists"));

        // Back on a tab's root empties its stack, which leaves the app
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
