// Stand-in for the Google Maps Android API (no Play services here): see README.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, 0, 0);
    }

    /** Keeps no reference to the bitmap, which callers may recycle at once. */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image.getWidth(), image.getHeight());
    }
}
