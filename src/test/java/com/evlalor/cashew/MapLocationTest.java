/*
 * Opens the map and checks that the first location fix sets the my-location dot, adds a distance
 * to the marker snippet and reloads the places once. A later fix only moves the dot.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlalor.cashew.host.AppRunner;

import java.time.Duration;

import org.junit.Test;

public class MapLocationTest extends MapPage {

    @Test
    public void myLocationComesFromLocationHelperAndTheFirstFixReloads() {
        openMap();
        assertEquals("Quai de la Fosse", map().getMarkers().get(0).getSnippet());
        // This is the number of PLACES requests so far, and the first fix should add exactly one.
        int loads = count(PLACES);
        locationManager().simulateLocation(fix(47.2172, -1.5520));
        AppRunner.waitFor(() -> map().getMarkers().get(0).getSnippet().startsWith("("), 10000);
        assertEquals(47.2172, map().getMyLocation().getLatitude(), 1e-9);
        assertEquals("(106m) Quai de la Fosse", map().getMarkers().get(0).getSnippet());
        assertEquals(loads + 1, count(PLACES));

        // Later fixes (5 s and 10 m apart) only move the dot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        locationManager().simulateLocation(fix(47.2180, -1.5520));
        AppRunner.waitFor(() -> false, 500);
        assertEquals(47.2180, map().getMyLocation().getLatitude(), 1e-9);
        // The second fix causes no further reload.
        assertEquals(loads + 1, count(PLACES));
    }
}
