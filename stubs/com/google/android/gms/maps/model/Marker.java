// Stand-in for the Google Maps Android API (no Play services here): see README.
package com.google.android.gms.maps.model;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;

/** A marker on the stand-in map; the options' values are copied when it is added. */
public final class Marker {
    private static int nextId;
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private final boolean draggable;
    private final boolean flat;
    private float rotation;
    private float alpha = 1.0f;
    private boolean visible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        synchronized (Marker.class) {
            this.id = "m" + nextId++;
        }
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
        flat = options.flat;
        rotation = options.rotation;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Whether a point on the screen falls on this marker's icon, placed by its anchor at the given
     * screen position; an icon of unknown size counts as a circle of the given radius.
     */
    public boolean covers(Point at, float x, float y, int radius) {
        int w = icon != null ? icon.width : 0;
        int h = icon != null ? icon.height : 0;
        if (w == 0 || h == 0) {
            return Math.hypot(at.x - x, at.y - y) <= radius;
        }
        float left = at.x - anchorU * w;
        float top = at.y - anchorV * h;
        return x >= left && x < left + w && y >= top && y < top + h;
    }

    public void showInfoWindow() {
        if (visible) {
            map.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void remove() {
        visible = false;
        map.hideInfoWindow(this);
        map.removeShape(this);
    }
}
