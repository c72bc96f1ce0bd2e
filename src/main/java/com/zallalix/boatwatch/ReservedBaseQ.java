/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zallalix.boatwatch;

public abstract class ReservedBaseQ {
}
