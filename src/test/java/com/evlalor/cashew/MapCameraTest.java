/*
 * Opens the map, follows the first balloon to its details and opens the Boats row, which shows a
 * map with a single marker. It then checks the camera before and after a location fix.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.itemlist.ItemListFragment;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Arrays;

import org.junit.Test;

public class MapCameraTest extends MapPage {

    /** center_type 4 (markers and me): one point alone is centred on; with a fix, both are fitted. */
    @Test
    public void theCameraFollowsTheCenterType() {
        openMap();
        map().getMarkers().get(0).showInfoWindow();
        ((View) mapView().findViewById(R.id.title).getParent()).performClick();
        AppRunner.waitFor(() -> top() instanceof ItemListFragment && screen(activity).contains("Boats"), 10000);
        openRow("Boats");
        AppRunner.waitFor(() -> !map().getMarkers().isEmpty(), 10000);
        assertEquals(Arrays.asList("Pontoon"), titles());
        CameraPosition camera = map().getCameraPosition();
        // With only the Pontoon marker and no fix, the camera centres on the marker at zoom 15.
        assertEquals(47.216, camera.target.latitude, 1e-9);
        assertEquals(-1.56, camera.target.longitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);

        locationManager().simulateLocation(fix(47.24, -1.52));
        AppRunner.waitFor(() -> map().getCameraPosition().zoom != 15f, 10000);
        camera = map().getCameraPosition();
        // With both points fitted, the target is their midpoint, ((47.216 + 47.24) / 2, (-1.56 +
        // -1.52) / 2) = (47.228, -1.54), and the zoom drops to show both.
        assertEquals(47.228, camera.target.latitude, 1e-9);
        assertEquals(-1.54, camera.target.longitude, 1e-9);
        assertTrue(camera.toString(), camera.zoom < 15f);
    }
}
