/*
 * Holds a latitude and longitude pair as public mutable doubles.
 */
package com.zallalix.boatwatch;

public class LatLon {
	public double latitude;
	public double longitude;
	
	LatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
