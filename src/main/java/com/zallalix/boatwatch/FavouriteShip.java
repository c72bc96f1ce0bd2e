/*
 * Holds a ship saved as a favourite or recent search, built either from a map annotation or from
 * stored fields, and supplies its display label.
 */
package com.zallalix.boatwatch;

import java.util.Date;

public class FavouriteShip {
    public String mId;
    public String mShipName;
    public String mUid;
    public String mMmsi;
    public String mBbsi;
    public long mTimestamp;
    public boolean mTrackable;

    public FavouriteShip() {}

    public String savedSelectionKey() {
        return mUid;
    }

    /**
     * Uses the first non-empty of name, mmsi and BB plus bbsi, else mUid; with no name or mmsi and
     * bbsi 42 it gives BB42.
     */
    public String sortableString() {
        if (!AppUtils.isNullOrEmpty(mShipName)) {
            return mShipName;
        }
        if (!AppUtils.isNullOrEmpty(mMmsi)) {
            return mMmsi;
        }
        if (!AppUtils.isNullOrEmpty(mBbsi)) {
            return "BB"+mBbsi;
        }
        return mUid;
    }

    /**
     * Stamps the current time; mTrackable stays false.
     */
    public FavouriteShip(ShipAnnotation shipAnnotation) {
        mId = Prefs.getAnnotationId(shipAnnotation);
        mShipName = shipAnnotation.shipName;
        mUid = shipAnnotation.shipKey;
        mMmsi = shipAnnotation.mmsi;
        mBbsi = shipAnnotation.bbsiId;
        mTimestamp = new Date().getTime();
    }

    public FavouriteShip(String id, String shipName, String uid, String internetId, String trackerId, long timestamp, boolean trackable) {
        mId = id;
        mShipName = shipName;
        mUid = uid;
        mMmsi = internetId;
        mBbsi = trackerId;
        mTimestamp = timestamp;
        mTrackable = trackable;
    }
}
