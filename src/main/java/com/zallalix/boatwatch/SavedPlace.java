/*
 * Records a saved selection from a ship annotation, copying its name, destination, MMSI and
 * position, with the save time taken at construction.
 */
package com.zallalix.boatwatch;

import java.util.Date;

public class SavedPlace {
    public String mPlaceName;
    public String mMatchString;
    public String mCountryCode;
    public long mTimestamp;
    double mLatitude;
    double mLongitude;

    public SavedPlace() {
        
    }

    public String savedSelectionKey() {
        return this.mPlaceName;
    }

    /**
     * The fields keep place-style names: the destination goes into the match string and the MMSI
     * into the country code.
     */
    public SavedPlace(ShipAnnotation shipDetails) {
        this.mPlaceName = shipDetails.shipName;
        this.mMatchString = shipDetails.destination;
        this.mCountryCode = shipDetails.mmsi;
        this.mLatitude = shipDetails.location.getLatitude();
        this.mLongitude = shipDetails.location.getLongitude();
        // Milliseconds since the epoch at the moment of saving.
        this.mTimestamp = new Date().getTime();
    }

}
