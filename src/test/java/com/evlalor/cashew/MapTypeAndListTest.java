/*
 * Checks that the Satellite and Map menu items switch the map type. It also checks that the List
 * item replaces the map with a list page of the same places, opened with the current search and
 * tag state in its URL.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;

import android.location.LocationManager;
import android.widget.ListView;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.itemlist.ItemListFragment;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MapTypeAndListTest extends MapPage {

    @Test
    public void satelliteTogglesTheMapTypeAndListShowsTheSamePlaces() {
        // Near the Garden: the nearby list needs a location, and sorts by distance
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.2195, -1.5430));
        openMap();
        clickMenu("Satellite");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
        clickMenu("Map");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());

        // The marker titles are saved before switching, because after List the map is no longer on
        // top and map() finds no map view.
        List<String> markers = titles();
        clickMenu("List");
        AppRunner.waitFor(() -> top() instanceof ItemListFragment && rows().size() > 0, 10000);
        // The URL carries search=1 and the tags outdoor and food, joined by an encoded newline
        // (%0A).
        assertEquals("tt://mapMultiple/places?search=1&tags=outdoor%0Afood", top().getArguments().getString("kwUrl"));
        // Garden comes first because it is the nearest to the planted fix, followed by Harbour and
        // then Market.
        assertEquals(Arrays.asList("Garden", "Harbour", "Market"), rows());
        // The comparison uses sets because the markers keep the map's order while the rows follow
        // distance order.
        assertEquals(new HashSet<String>(markers), new HashSet<String>(rows()));
    }

    /**
     * Reads each row's title, and casts every row to JSONObject, so a row of another type fails
     * with a cast error.
     */
    private List<String> rows() {
        ListView list = (ListView) top().getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(((JSONObject) list.getItemAtPosition(i)).optString("title"));
        return rows;
    }
}
