// Stand-in for the Google Maps Android API (no Play services here): see README.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds one GoogleMap and turns touches into its events: a tap hits the nearest marker within a
 * few pixels (or the shown info window, or else the map), a drag moves a draggable marker or
 * scrolls the map. Nothing is drawn.
 */
public class MapView extends FrameLayout {
    private static final int TOUCH_SLOP = 12;
    private static final int HIT_RADIUS = 24;
    private final GoogleMap map = new GoogleMap(this);
    private float downX;
    private float downY;
    private boolean moved;
    private Marker dragged;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty in this stub, unlike Google Maps, where these lifecycle calls must be forwarded to the
     * MapView to run the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The topmost (last added) marker whose icon covers the point. */
    private Marker markerAt(float x, float y, boolean draggable) {
        Projection projection = map.getProjection();
        Marker hit = null;
        for (Marker marker : map.markers) {
            if (marker.isVisible() && (!draggable || marker.isDraggable())
                    && marker.covers(projection.toScreenLocation(marker.getPosition()), x, y, HIT_RADIUS)) {
                hit = marker;
            }
        }
        return hit;
    }

    private boolean inInfoWindow(float x, float y) {
        View window = map.infoWindowView;
        if (window == null) {
            return false;
        }
        Point p = map.getProjection().toScreenLocation(map.infoWindowMarker.getPosition());
        int w = window.getWidth();
        return x >= p.x - w / 2f && x <= p.x + w / 2f && y >= p.y - window.getHeight() && y < p.y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                dragged = markerAt(x, y, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Here a drag starts when a touch that began on a draggable marker moves past the
                // slop, whereas in Google Maps a marker drag starts with a long press.
                if (!moved && Math.hypot(x - downX, y - downY) > TOUCH_SLOP) {
                    moved = true;
                    if (dragged != null && map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDragStart(dragged);
                    }
                }
                if (moved && dragged != null) {
                    dragged.setPosition(map.getProjection().fromScreenLocation(new Point((int) x, (int) y)));
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDrag(dragged);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    if (dragged != null) {
                        if (map.markerDragListener != null) {
                            map.markerDragListener.onMarkerDragEnd(dragged);
                        }
                    } else if (map.uiSettings.scrollGesturesEnabled) {
                        // The map scrolls once, on release, by the whole finger movement, whereas
                        // Google Maps scrolls as the finger moves.
                        Point centre = new Point((int) (getWidth() / 2 - (x - downX)), (int) (getHeight() / 2 - (y - downY)));
                        CameraPosition camera = map.getCameraPosition();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(camera)
                                .target(map.getProjection().fromScreenLocation(centre)).build()));
                    }
                } else if (inInfoWindow(x, y)) {
                    if (map.infoWindowClickListener != null) {
                        map.infoWindowClickListener.onInfoWindowClick(map.infoWindowMarker);
                    }
                } else {
                    Marker hit = markerAt(x, y, false);
                    if (hit != null) {
                        boolean consumed = map.markerClickListener != null && map.markerClickListener.onMarkerClick(hit);
                        if (!consumed) {
                            // Only the info window opens here, whereas by default Google Maps also
                            // moves the camera to the marker.
                            hit.showInfoWindow();
                        }
                    } else {
                        if (map.infoWindowMarker != null) {
                            map.infoWindowMarker.hideInfoWindow();
                        }
                        if (map.mapClickListener != null) {
                            map.mapClickListener.onMapClick(map.getProjection().fromScreenLocation(new Point((int) x, (int) y)));
                        }
                    }
                }
                dragged = null;
                return true;
            default:
                return true;
        }
    }
}
