/*
 * Checks that the map's tag toggle and the menu's search field each narrow the markers: the food
 * tag leaves only Market, a second click restores all three, and the text quai leaves only
 * Harbour.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.evlalor.cashew.host.AppRunner;

import java.util.Arrays;

import org.junit.Test;

public class MapSearchFilterTest extends MapPage {

    @Test
    public void searchAndTagFilterNarrowTheMarkers() {
        openMap();
        // The same view is clicked twice: the first click turns the food filter on and the second
        // turns it off.
        View food = top().getView().findViewWithTag("food");
        food.performClick();
        AppRunner.waitFor(() -> map().getMarkers().size() == 1, 10000);
        assertEquals(Arrays.asList("Market"), titles());

        food.performClick();
        AppRunner.waitFor(() -> map().getMarkers().size() == 3, 10000);
        EditText search = (EditText) clickMenu("Search").getActionView().findViewById(R.id.search);
        // Lower-case quai still leaves Harbour, whose snippet is Quai de la Fosse.
        search.setText("quai");
        AppRunner.waitFor(() -> map().getMarkers().size() == 1, 10000);
        assertEquals(Arrays.asList("Harbour"), titles());
    }
}
