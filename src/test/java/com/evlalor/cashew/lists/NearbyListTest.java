/*
 * Checks that the Nearby row opens a map, and that menu item 2 pushes a list of the places that
 * have coordinates, sorted by distance from a faked GPS fix. Each row's description starts with
 * that distance in metres or kilometres.
 */
package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.itemlist.ItemListFragment;
import com.evlalor.cashew.item.map.MapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NearbyListTest extends ListTest {

    @Test
    public void theMapsListShowsPlacesWithCoordinatesNearestFirst() {
        // Robolectric's shadow enables the GPS provider and gives it this last known fix, so the
        // app can read a position without any hardware. The fix's time is set to now.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.218);
        here.setLongitude(-1.554);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        CashewActivity activity = open("Lists");
        tapRow(activity, "Nearby");
        assertTrue(tab(activity).peek().fragment instanceof MapFragment);
        pick(activity, 2);
        assertTrue(tab(activity).peek().fragment instanceof ItemListFragment);
        // The row count stays at zero until the list has loaded, so the test polls for exactly
        // three rows.
        assertTrue(AppRunner.waitFor(() -> list(activity) != null && list(activity).getCount() == 3, 10000));

        // The page's texts come one per line, so each place gives its title and then its
        // description. Index 3 is the Market's description, which is not checked.
        String[] rows = texts(activity).split("\n");
        assertEquals("Harbour", rows[0]);
        // The nearest place shows metres with a decimal fraction. The far one, at index 5, shows
        // kilometres with one decimal.
        assertTrue(rows[1], rows[1].matches("\\(\\d+\\.\\d+m\\) By the water\\."));
        assertEquals("Market", rows[2]);
        assertEquals("Airport", rows[4]);
        assertTrue(rows[5], rows[5].matches("\\(\\d+\\.\\dkm\\) Flights\\."));
    }
}
