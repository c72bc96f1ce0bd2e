package com.zallalix.boatwatch;

public abstract class LowPassFilter {

    // 0 < smoothFactor <= 1.0
    // 0 introduces infinite time delay
    private static final float smoothFactor = 0.05f;

    /**
     * Simple low pass filter: smoothed[n] = smoothed[n-1] + alpha*(input - smoothed[n-1])
     * Also known as exponentially weighted moving average.
     * @param in new input
     * @param out method modifes this parameter.
     * @return smoothed value out
     */
    public static float[] smooth( float[] in, float[] out){
        // Both arrays are checked before out is touched, so a rejected call leaves out unchanged.
        if ( (in == null) || (out == null) ) throw new NullPointerException("input and prev float arrays must be non-NULL");
        if ( in.length != out.length ) throw new IllegalArgumentException("input and prev must be the same length");
        for ( int i=0; i< in.length; i++ ){
            // out 10 and in 20 give 10 + 0.05 * 10 = 10.5; passing the same array as in and out
            // leaves it unchanged.
            out[i] = out[i] + smoothFactor * (in[i] - out[i]);
        }
        return out;
    }
}
