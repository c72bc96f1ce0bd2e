// Stand-in for the Google Maps Android API (no Play services here): see README.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to load in the stand-in; 0 is ConnectionResult.SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
