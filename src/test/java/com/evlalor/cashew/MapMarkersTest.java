/*
 * Opens the map page through MapPage.openMap and checks, on the GoogleMap it finds, the marker
 * titles and their order, the first marker's snippet, position and pin anchor, and the camera that
 * center_type 2 fits around the markers.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.tool.UiUtils;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;

import org.junit.Test;

public class MapMarkersTest extends MapPage {

    @Test
    public void markersShowThePlacesWithCoordinatesAndTheCameraFitsThem() {
        openMap();
        // "Online shop" has no lat/lng
        assertEquals(Arrays.asList("Harbour", "Market", "Garden"), titles());
        // Index 0 is the first marker in the map's list, which the titles assertion has just shown
        // to be Harbour.
        Marker harbour = map().getMarkers().get(0);
        assertEquals("Quai de la Fosse", harbour.getSnippet());
        assertEquals(47.2172, harbour.getPosition().latitude, 1e-9);
        assertEquals(-1.5534, harbour.getPosition().longitude, 1e-9);
        // The configuration's pin (20x20, centre offset 0,-10 scaled), not default_pin
        float scale = UiUtils.getScaleFactor();
        assertEquals(0.5f, harbour.getOptions().getAnchorU(), 1e-6);
        // The anchor depends on the screen scale: with a scale factor of 1 it is (10 + 10) / 20 =
        // 1.0, and with 2 it is (10 + 20) / 20 = 1.5.
        assertEquals((10f + 10f * scale) / 20f, harbour.getOptions().getAnchorV(), 1e-6);
        // center_type 2: the camera fits the markers' bounds
        CameraPosition camera = map().getCameraPosition();
        // The target is the centre of the markers' bounds: latitude (47.213 + 47.22) / 2 = 47.2165
        // and longitude (-1.558 + -1.542) / 2 = -1.55.
        assertEquals((47.213 + 47.22) / 2, camera.target.latitude, 1e-9);
        assertEquals((-1.558 + -1.542) / 2, camera.target.longitude, 1e-9);
        // Zoom depends on the view size, so only a range is checked, and the camera's text becomes
        // the failure message.
        assertTrue(camera.toString(), camera.zoom > 12 && camera.zoom < 17);
    }
}
