/* Stand-in for Google Maps Android API v2 (renderer not available here): a camera move. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A move to a point (keeping or setting the zoom) or to fit a rectangle in the map view. */
public final class CameraUpdate {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    /** Width in dp of the whole world at zoom 0. */
    private static final double WORLD_DP = 256.0;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** zoom NaN keeps the current zoom; with bounds set, target and zoom are worked out from them. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move from current, on a map shown in view. */
    CameraPosition apply(CameraPosition current, View view) {
        if (bounds == null) {
            float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
            return CameraPosition.fromLatLngZoom(target, clampZoom(newZoom));
        }
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0)
            throw new IllegalStateException("the map view has no size yet (not laid out), so bounds cannot be fitted");
        float density = view.getResources().getDisplayMetrics().density;
        double widthDp = Math.max(1, width - 2 * padding) / density;
        double heightDp = Math.max(1, height - 2 * padding) / density;

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0)
            lngSpan += 360.0;
        // Latitudes are stretched by the Mercator projection; the world is as high as it is wide.
        double mercSpan = mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude);
        double zoomX = log2(widthDp * 360.0 / (WORLD_DP * lngSpan));
        double zoomY = log2(heightDp * 2.0 * Math.PI / (WORLD_DP * mercSpan));
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(latitude) / 2.0));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static float clampZoom(float value) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }
}
