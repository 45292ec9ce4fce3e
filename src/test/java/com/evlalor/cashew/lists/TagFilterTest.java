/*
 * Checks the filter bar's tag toggles on the "Search and tags" page. One checked toggle filters on
 * its own, and together with search text a row must match both.
 */
package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class TagFilterTest extends ListTest {

    @Test
    public void theUrlsTagsToggleFiltersAloneOrWithTheSearchText() {
        CashewActivity activity = open("Lists", "Search and tags");
        ViewGroup bar = page(activity).findViewById(R.id.filter_bar);
        // The bar holds three toggles, of which only the first two are used here.
        assertEquals(3, bar.getChildCount());
        ToggleButton outdoor = (ToggleButton) bar.getChildAt(0);
        ToggleButton food = (ToggleButton) bar.getChildAt(1);

        outdoor.performClick();
        assertTrue(AppRunner.waitFor(() -> list(activity).getCount() == 2, 10000));
        assertEquals("Harbour\nBy the water.\nGarden\nPlants and a pond.\n", AppRunner.texts(list(activity)));

        // Tapping food unchecks outdoor, so only one toggle stays checked at a time. Food matches
        // a single row.
        food.performClick();
        assertTrue(AppRunner.waitFor(() -> list(activity).getCount() == 1, 10000));
        assertTrue(!outdoor.isChecked() && food.isChecked());

        // with the search text too, a row must match both, and shows once
        outdoor.performClick();
        // Tapping outdoor again gives back its two rows, Harbour and Garden.
        assertTrue(AppRunner.waitFor(() -> list(activity).getCount() == 2, 10000));
        MenuItem search = optionsMenu(activity).findItem(99);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.search)).setText("garden");
        // With "garden" typed, Harbour fails the text and the Museum lacks the outdoor tag, so
        // only Garden passes both.
        assertTrue(AppRunner.waitFor(() -> list(activity).getCount() == 1, 10000));
        assertEquals("Garden\nPlants and a pond.\n", AppRunner.texts(list(activity)));

        // A third tap unchecks outdoor, leaving only the text filter. That filter gives Garden and
        // the Museum, two rows.
        outdoor.performClick();
        assertTrue(AppRunner.waitFor(() -> list(activity).getCount() == 2, 10000));
    }
}
