/*
 * Immutable snapshot of a position fix, built from an Android Location or from raw coordinates,
 * that can be written to a Parcel and rebuilt from one.
 */
package com.zallalix.boatwatch;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class CachedLocation implements Parcelable {
  public final boolean hasLatLng;
  public final LatLng      latLng;
  public final int         speed;
  public final float       accuracy;
  public final String      provider;

  /**
   * latLng stays null when AppUtils.isValidFix rejects the fix; speed is floored, e.g. 3.7 becomes
   * 3.
   */
  public CachedLocation(Location l) {
    hasLatLng = AppUtils.isValidFix(l);
    latLng = hasLatLng ? AppUtils.toLatLng(l) : null;
    speed = (int) Math.floor(l.getSpeed());
    accuracy = l.getAccuracy();
    provider = l.getProvider();
  }
  
  /**
   * Longitude comes first and is swapped into LatLng(lat, lng); speed is set to -1 and provider to
   * null.
   */
  public CachedLocation(double lng, double lat) {
    hasLatLng = true;
    latLng = new LatLng(lat, lng);
    speed = -1;
    accuracy = 0;
    provider = null;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Fields are written in the order the private Parcel constructor reads them; changing one side
    // alone corrupts the rebuilt object.
    out.writeInt(hasLatLng ? 1 : 0);
    out.writeParcelable(latLng, 0);
    out.writeInt(speed);
    out.writeFloat(accuracy);
    out.writeString(provider);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<CachedLocation> CREATOR = new Parcelable.Creator<CachedLocation>() {
    @Override
    public CachedLocation createFromParcel(Parcel parcel) {
      return new CachedLocation(parcel);
    }

    @Override
    public CachedLocation[] newArray(int size) {
      return new CachedLocation[size];
    }
  };

  private CachedLocation(Parcel in) {
    hasLatLng = in.readInt() == 1;
    latLng = in.readParcelable(LatLng.class.getClassLoader());
    speed = in.readInt();
    accuracy = in.readFloat();
    provider = in.readString();
  }
}
