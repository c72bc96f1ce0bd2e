/*
 * Keeps a single flat boat marker on a GoogleMap, centred on each new position, with an icon sized
 * from the screen. Updates arrive through postMarkerUpdate, which posts updateMarker to the
 * activity's uiHandler; the first run adds the marker and later runs only move it. loadIcon scales
 * the boat drawable to a square, records the orientation it was built for and makes the
 * BitmapDescriptor that updateMarker hands to the marker.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

public class BoatMarkerOverlay {
	private int orientation;
	private Marker marker;
	private Drawable drawable = null;
	Bitmap scaledBitmap = null;
	BitmapDescriptor icon;
	int iconOffset;

	public BoatMarkerOverlay(Context context)
	{
	  	loadIcon(context);
	}
	
	private void updateMarker(Context context, GoogleMap mapHandle, LatLng latLng) {
		
		boolean modifiedIcon = false;
		
		Configuration config=context.getResources().getConfiguration();

		// A changed orientation rebuilds the icon, since landscape uses a smaller size;
		// modifiedIcon then swaps the new icon onto an existing marker.
		if (config.orientation != orientation || drawable == null)
		{
			loadIcon(context);
			modifiedIcon = true;
		}
		
		if (this.marker != null) {
			this.marker.setPosition(latLng);

			if (modifiedIcon)
				this.marker.setIcon(this.icon);
						
			return;
		}
				
		MarkerOptions opts = new MarkerOptions()
					.position(latLng)
					.anchor(0.5f, 0.5f)
					.draggable(false)
					.icon(icon)
					.flat(true);

		this.marker = mapHandle.addMarker(opts);
	}	
	
	/**
	 * context must be a BoatWatchActivity, because it is cast to reach uiHandler; updateMarker
	 * then runs on whatever thread that handler serves.
	 */
	public void postMarkerUpdate(final Context context, final GoogleMap mapHandle, final LatLng latLng) {

		// Run the marker update through the activity's handler
		((BoatWatchActivity)context).uiHandler.post(new Runnable() {
		    public void run() {
				updateMarker(context, mapHandle, latLng);
		    }
		});
	}

	@SuppressWarnings("deprecation")
	void loadIcon(Context context) {
		if (this.drawable == null)
			drawable = context.getResources().getDrawable(R.drawable.small_boat_white);

		Bitmap bitmap = ((BitmapDrawable)drawable.getCurrent()).getBitmap();

		Configuration config= context.getResources().getConfiguration();
		this.orientation = config.orientation;

		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

		int dwidth = displaymetrics.widthPixels;
		int dheight = displaymetrics.heightPixels;
		int minDim = Math.min(dwidth, dheight);

		// Example: a 1080 by 1920 screen gives minDim 1080 and a 1058 pixel icon in portrait; in
		// landscape 1080 becomes 720, then 706.
		if (this.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			minDim = (int)(minDim * 2.0 / 3.0);
		}

		int width = minDim;
		int height = minDim;

		// Scale the icon to 98% of the smaller screen side
		width = (int)Math.round(width * 9.8 / 10.0);
		height = (int)Math.round(height * 9.8 / 10.0);

		this.iconOffset = width / 2;

		this.scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		this.icon = BitmapDescriptorFactory.fromBitmap(this.scaledBitmap);
	}
	
	/**
	 * Recycles the scaled copy made by loadIcon and clears the field, so a second call does
	 * nothing.
	 */
	public void releaseBitmap() {
		if (this.scaledBitmap != null) {
				this.scaledBitmap.recycle();
				this.scaledBitmap = null;
		}
	}
}
