// Stand-in for the Google Maps Android API (no Play services here): see README.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A Web-Mercator snapshot of one camera position and view size: the camera target sits at the
 * view centre, the world is 256 * 2^zoom pixels wide, and the bearing turns the map clockwise.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double worldSize() {
        return 256.0 * Math.pow(2.0, camera.zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * Ignores camera.tilt, so points match only an untilted camera, unlike Google Maps, where tilt
     * changes the projection and the visible region.
     */
    public Point toScreenLocation(LatLng location) {
        double dLng = location.longitude - camera.target.longitude;
        // the shorter way round the world
        if (dLng > 180) dLng -= 360;
        if (dLng < -180) dLng += 360;
        double dx = dLng / 360.0 * worldSize();
        double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * worldSize();
        double b = Math.toRadians(camera.bearing);
        double rx = dx * Math.cos(b) + dy * Math.sin(b);
        double ry = -dx * Math.sin(b) + dy * Math.cos(b);
        return new Point((int) Math.round(width / 2.0 + rx), (int) Math.round(height / 2.0 + ry));
    }

    public LatLng fromScreenLocation(Point point) {
        double rx = point.x - width / 2.0;
        double ry = point.y - height / 2.0;
        double b = Math.toRadians(camera.bearing);
        double dx = rx * Math.cos(b) - ry * Math.sin(b);
        double dy = rx * Math.sin(b) + ry * Math.cos(b);
        double y = worldY(camera.target.latitude) + dy / worldSize();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, camera.target.longitude + dx / worldSize() * 360.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        double south = Double.MAX_VALUE, north = -Double.MAX_VALUE, west = Double.MAX_VALUE, east = -Double.MAX_VALUE;
        for (LatLng corner : new LatLng[]{nearLeft, nearRight, farLeft, farRight}) {
            double lng = corner.longitude - camera.target.longitude;
            if (lng > 180) lng -= 360;
            if (lng < -180) lng += 360;
            south = Math.min(south, corner.latitude);
            north = Math.max(north, corner.latitude);
            west = Math.min(west, lng);
            east = Math.max(east, lng);
        }
        double centre = camera.target.longitude;
        if (east - west >= 360) {
            west = -180 - centre;
            east = 180 - centre - 1e-9;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, centre + west), new LatLng(north, centre + east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
