package com.zallalix.boatwatch;

/**
 * Closest point of approach between two ships: the distance at that point, the seconds until it
 * (negative once they separate) and the relative bearing.
 */
public class GeoResult {
    public double distanceMetres;
    public long secondsToClosest;
    public double relativeBearing;

    public GeoResult(double distanceMetres, long secondsToClosest, double relativeBearing) {
        this.distanceMetres = distanceMetres;
        this.secondsToClosest = secondsToClosest;
        this.relativeBearing = relativeBearing;
    }
}
