/*
 * Sits in the GoogleMap package so tests can read its package-level markers, polylines, info
 * window view and map type; markers and polylines come back as copies, so a test cannot change the
 * map's own lists.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/** Lets the tests read what is on the stand-in map. */
public final class MapProbe {
    private MapProbe() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return new ArrayList<>(map.markers);
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return new ArrayList<>(map.polylines);
    }

    public static View infoWindow(GoogleMap map) {
        return map.infoWindowView;
    }

    public static int mapType(GoogleMap map) {
        return map.mapType;
    }
}
