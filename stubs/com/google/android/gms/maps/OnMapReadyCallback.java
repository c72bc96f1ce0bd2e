// Stand-in for the Google Maps Android API (no Play services here): see README.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
