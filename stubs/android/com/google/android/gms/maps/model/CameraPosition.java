/* Stand-in for Google Maps Android API v2 (renderer not available here): where the camera looks. */
package com.google.android.gms.maps.model;

/** The camera's target point and zoom level (tilt and bearing stay 0: nothing is drawn). */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
