/* Stand-in for Google Maps Android API v2 (renderer not available here): a marker image. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** The image a marker is drawn with, kept as given. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
