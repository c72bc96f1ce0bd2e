/*
 * Static helpers for three-component float vectors: a cross product written into a caller-supplied
 * array, and Euclidean length.
 */
package com.zallalix.boatwatch;

public abstract class VectorMath {

  public static void cross(float[] v0, float[] v1, float[] result) {
    result[0] = v0[1] * v1[2] - v1[1] * v0[2];
    result[1] = v0[2] * v1[0] - v1[2] * v0[0];
    result[2] = v0[0] * v1[1] - v1[0] * v0[1];
  }
  
  public static float length(float[] v) {
    return (float)Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
  }
}
