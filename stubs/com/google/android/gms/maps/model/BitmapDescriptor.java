// Stand-in for the Google Maps Android API (no Play services here): see README.
package com.google.android.gms.maps.model;

/** An icon: the drawable it came from, or the size of the bitmap it was made from. */
public final class BitmapDescriptor {
    final int resourceId;
    final int width;
    final int height;

    BitmapDescriptor(int resourceId, int width, int height) {
        this.resourceId = resourceId;
        this.width = width;
        this.height = height;
    }
}
