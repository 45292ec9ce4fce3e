/* Stand-in for Google Maps Android API v2 (renderer not available here): readies the maps library. */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

/** Readies the camera and marker-image factories; they need Google Play services. */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != 0)
            throw new GooglePlayServicesNotAvailableException(status);
    }
}
