package com.zallalix.boatwatch;

/** Bearing in degrees and range in metres from one ship to another. */
public class BearingRange {
    public final float bearingDegrees;
    public final float rangeMetres;

    public BearingRange(float bearingDegrees, float rangeMetres) {
        this.bearingDegrees = bearingDegrees;
        this.rangeMetres = rangeMetres;
    }
}
