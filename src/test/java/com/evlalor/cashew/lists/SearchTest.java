/*
 * Checks that the search item (id 99) exists only on the "Search and tags" page. The text typed
 * filters rows regardless of case, on descriptions as well as titles.
 */
package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.EditText;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class SearchTest extends ListTest {

    @Test
    public void theSearchItemFiltersRowsOnTheTextTyped() {
        CashewActivity activity = open("Lists");
        // The Lists page offers no search item.
        assertNull(optionsMenu(activity).findItem(99));

        tapRow(activity, "Search and tags");
        assertTrue(showsRow(activity, "Museum"));
        MenuItem search = optionsMenu(activity).findItem(99);
        search.expandActionView();
        EditText field = search.getActionView().findViewById(R.id.search);

        field.setText("GARDEN");
        assertTrue(AppRunner.waitFor(() -> list(activity).getCount() == 2, 10000));
        // "GARDEN" keeps the Museum only through its description's "garden cafe".
        assertEquals("Garden\nPlants and a pond.\nMuseum\nOld boats and a garden cafe.\n",
                AppRunner.texts(list(activity)));

        // A text of just one space brings back all four rows, so whitespace alone filters nothing.
        field.setText(" ");
        assertTrue(AppRunner.waitFor(() -> list(activity).getCount() == 4, 10000));
    }
}
