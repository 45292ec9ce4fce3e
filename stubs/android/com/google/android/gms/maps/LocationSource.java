/* Stand-in for Google Maps Android API v2 (renderer not available here): a supplier of the my-location fixes. */
package com.google.android.gms.maps;

import android.location.Location;

/** Gives the map its my-location fixes while activated. */
public interface LocationSource {
    /** Starts sending fixes to listener. */
    void activate(OnLocationChangedListener listener);

    /** Stops sending fixes. */
    void deactivate();

    /** Receives the fixes. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
