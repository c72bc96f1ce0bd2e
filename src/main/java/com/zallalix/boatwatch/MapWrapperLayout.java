package com.zallalix.boatwatch;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;

/**
 * Layout that forwards touch events to the view of a marker's info window while that window is shown.
 */
public class MapWrapperLayout extends RelativeLayout {
	/**
	 * The map used to find the marker's position on screen.
	 */
	private GoogleMap map;

	private View markerView;
	private Marker marker;

	private int bottomOffset;
    private int topOffset;
	
	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param map The map used to find the marker's position on screen.
	 * @param bottomOffsetPixels Added to the vertical offset of forwarded touch events.
	 * @param topOffsetPixels Subtracted from the vertical offset of forwarded touch events.
	 */
	public void setMapAndOffsets(GoogleMap map, int bottomOffsetPixels, int topOffsetPixels)
	{
		this.map = map;
		this.bottomOffset = bottomOffsetPixels;
		this.topOffset = topOffsetPixels;
	}

    public void setMarkerAndView(Marker marker, View markerView )
    {
        this.marker = marker;
        this.markerView = markerView;
    }
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (marker != null && marker.isInfoWindowShown() && (map != null) && (markerView != null)) {
            Point markerPosition = map.getProjection().toScreenLocation(marker.getPosition());
            // Only the copy is shifted, so ev stays unchanged for super.
            MotionEvent copiedEvent = MotionEvent.obtain(ev);
            // Moves the copy into markerView's frame, taking the view as centred over the marker
            // with its bottom at the marker plus bottomOffset minus topOffset. For a marker at
            // (300,500), a 200x100 view and zero offsets, a touch at (310,450) becomes (110,50).
            copiedEvent.offsetLocation(-markerPosition.x + markerView.getWidth() / 2,
                -markerPosition.y + markerView.getHeight() + bottomOffset - topOffset);
            result = markerView.dispatchTouchEvent(copiedEvent);
            copiedEvent.recycle();
        }
        // When the marker view handles the event, the layout's own dispatch is skipped.
        return result || super.dispatchTouchEvent(ev);
    }
}
