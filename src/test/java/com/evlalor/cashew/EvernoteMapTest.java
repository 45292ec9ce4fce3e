/*
 * Opens a notebook's map view and checks that the map camera centres on the notes that carry
 * coordinates.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.map.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class EvernoteMapTest extends EvernoteTest {

    @Test
    public void viewOnMapShowsTheNotebooksNotesThatHaveCoordinates() {
        CashewActivity activity = launchSignedIn();
        tapRow(activity, "Travel");
        waitForText(activity, "Lisbon");
        menu(activity, "View on map");
        assertTrue(top(activity) instanceof MapFragment);

        // The camera fits the notes Lisbon and Porto.
        MapView map = top(activity).getView().findViewById(R.id.mapview);
        // The wait ends once the target's latitude passes 1, which the fitted centre near 39.9
        // does.
        assertTrue(AppRunner.waitFor(() -> map.getMap().getCameraPosition().target.latitude > 1, 10000));
        LatLng target = map.getMap().getCameraPosition().target;
        // The expected centre is the midpoint of the two points: (38.7223 + 41.1579) / 2 ≈ 39.940
        // and (-9.1393 - 8.6291) / 2 ≈ -8.884, within 0.3 and 0.05 degrees.
        assertEquals((38.7223 + 41.1579) / 2, target.latitude, 0.3);
        assertEquals((-9.1393 - 8.6291) / 2, target.longitude, 0.05);
    }
}
