/*
 * Pairs an MMSI with a name, starting unresolved and with a null name.
 */
package com.zallalix.boatwatch;

public class ShipInfo {
	public String name;
	public String mmsi;
	public boolean resolved;
	
	public ShipInfo(String mmsi)
	{
		this.mmsi = mmsi;
		this.resolved = false;
	}
}
