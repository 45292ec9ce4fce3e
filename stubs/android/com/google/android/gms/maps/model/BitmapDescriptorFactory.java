/* Stand-in for Google Maps Android API v2 (renderer not available here): makes marker images. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Wraps bitmaps as marker images. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null)
            throw new NullPointerException("image must not be null");
        return new BitmapDescriptor(image);
    }
}
