package com.zallalix.boatwatch;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

/**
 * Helper class to manage the track history for a ship, represented as a series
 * of PolylineOptions objects. As new ship locations arrive, the current segment
 * will be extended as long as the data is contiguous, and new segments will be
 * started after gaps where data is missing. Segments are pushed to the map through
 * the activity's handler. A pending segment with more than maxPoints points is dropped.
 */

public class RouteTracker {

    // list of polylines currently added to the map
    ArrayList polylines = new ArrayList<>();

    // polylines that needs to be added to the map
    ArrayList segments = new ArrayList<>();

    /**
     * Only read in reset(), where a non-empty list ends in an exception.
     */
    ArrayList pendingLocations = new ArrayList<>();

    // marker at the first point of the route
    Marker startMarker = null;

    // marker at the last point of the route
    Marker endMarker = null;

    // last sample added to the route - used to connect the next segment to it
    CachedLocation lastLocation = null;

    // set if the start/end markers are visible
    private boolean showStart = true;
    private boolean showEnd = true;

    // keep track of this to avoid stepping on ourselves
    SegmentBuilderTask currentTask = null;

    LatLng firstPoint, lastPoint;

    /**
     * Held weakly so the tracker does not keep the activity alive.
     */
    WeakReference activityRef;

    BitmapDescriptor startIcon, endIcon;
    int lineColor;
    private static int maxPoints = 100;

    public RouteTracker(BoatWatchActivity activity){
        activityRef = new WeakReference(activity);
        startIcon = BitmapDescriptorFactory.fromResource(R.drawable.route_start);
        endIcon = BitmapDescriptorFactory.fromResource(R.drawable.route_end);
        // The colour is read once here; setLineColor changes only segments started later.
        lineColor = activity.getResources().getColor(R.color.route_line);
    }

    private void drawPolyline(final PolylineOptions options){
        BoatWatchActivity activity = (BoatWatchActivity) activityRef.get();

        // The polyline is recorded in polylines only when this runnable runs, so polylines.size()
        // can lag the segments already posted.
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                GoogleMap handle = ((BoatWatchActivity) activityRef.get()).getMap();
                Polyline poly = handle.addPolyline(options);
                polylines.add(poly);
            }
        });
    }

    private Marker addMarker(GoogleMap handle, LatLng position, BitmapDescriptor icon){
        MarkerOptions opts = new MarkerOptions().position(position)
            .anchor(0.5F, 1.0F)
            .icon(icon);
        return handle.addMarker(opts);
    }

    private void updateOverlays(GoogleMap map, Projection projection, ArrayList locations) {
        // no further overlay changes are made here
    }

    /**
     * Replaces the points of the newest map polyline with the grown segment instead of adding a
     * second line.
     */
    private void finishPolyline(final PolylineOptions options){
        if (polylines.size() > 0) {
            BoatWatchActivity activity = (BoatWatchActivity) activityRef.get();
            // Only the end marker shown before this batch goes; the batch's own one stays.
            final Marker oldEnd = endMarker;

            activity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because reset() may empty polylines before the posted runnable
                    // runs.
                    if (polylines.size() > 0) {
                        Polyline poly = (Polyline)polylines.get(polylines.size()-1);
                        poly.setPoints(options.getPoints());
                        if ( oldEnd != null && endMarker == oldEnd) {
                            endMarker.remove();
                            endMarker = null;
                        }
                    }
                }
            });
        }
    }

    private synchronized void reset() {
        segments.clear();
        firstPoint = null;
        lastLocation = null;
        if (polylines.size() > 0) {
            while (polylines.size() > 0) {
                // Removed from the last to the first, so every polyline leaves the map and the
                // list.
                Polyline poly = (Polyline) polylines.get(polylines.size() - 1);
                poly.remove();
                polylines.remove(poly);
            }
            if (pendingLocations.size() > 0) {
                // a pending location at this point is treated as an error
                Objects.requireNonNull(pendingLocations.get(pendingLocations.size() - 1));
                throw null;
            }
        }
        if ( startMarker != null) {
            firstPoint = null;
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }

    }



    /**
     * Async task to create new Polyline objects to represent any new location data
     * that should be merged into the route.
     */
    private class SegmentBuilderTask extends AsyncTask<Void, Void, Void> {

        ArrayList locations;
        boolean resetFirst;
        boolean reusedFirst=false;
        boolean drewSegment=false;

        SegmentBuilderTask(ArrayList locations, boolean resetFirst){
            this.locations = locations;
            this.resetFirst = resetFirst;
        }

        /**
         * Runs on the UI thread from onPostExecute; buildSegments runs in the background.
         */
        protected void applySegments(Void unused){

            BoatWatchActivity activity = (BoatWatchActivity)activityRef.get();
            if (activity == null) {
                return;
            }

            Projection projection = activity.getProjection();
            GoogleMap handle = activity.getMap();

            if ( drewSegment) {
                for (Object segment : segments) {
                    PolylineOptions newOptions = (PolylineOptions) segment;
                    // The carried-over segment is always first in the list, so only it updates an
                    // existing polyline.
                    if ( reusedFirst) {
                        finishPolyline(newOptions);
                        reusedFirst = false;
                        continue;
                    }
                    drawPolyline(newOptions);
                }

                // throw out all but last segment
                while (segments.size() > 1) {
                    segments.remove(0);
                }

                if ( segments.size() > 0) {
                    PolylineOptions lastSegment = (PolylineOptions) segments.get(0);
                    // Above maxPoints (100) the segment is dropped; the next batch starts a new
                    // one at lastLocation, so the line stays joined.
                    if (lastSegment.getPoints().size() > maxPoints) {
                        segments.remove(0);
                    }
                }
                if ( Prefs.areRouteMarkersEnabled(activity)) {
                    if ((startMarker == null) && showStart)
                        startMarker = addMarker(handle, firstPoint, startIcon);
                    if ( showEnd) {
                        if (endMarker != null)
                            endMarker.remove();
                        endMarker = addMarker(handle, lastPoint, endIcon);
                    }
                }
                updateOverlays(handle, projection,locations);
                // Stored even without a position, so a batch that ends in a gap stays separate
                // from the next batch.
                lastLocation = (CachedLocation) locations.get(locations.size() - 1);
            } else {
                // nothing added to the map
                if ((polylines.size() == 0) && (locations.size() == 1) && Prefs.areRouteMarkersEnabled(activity)) {
                    // start marker line - add if needed
                    if ((startMarker == null) && showStart)
                        startMarker = addMarker(handle, firstPoint, startIcon);
                    if ( showEnd) {
                        if (endMarker != null)
                            endMarker.remove();
                        endMarker = addMarker(handle, lastPoint, endIcon);
                    }
                }
            }
            // Cleared so update() accepts the next batch.
            currentTask = null;
        }

        protected Void buildSegments(Void... unused){
            // iterate over locations

            if (polylines.size() == 0) {
                // first segment added - ensure that we have 2 valid points to form a line
                int locCount = 0;
                CachedLocation lastPt = null;
                CachedLocation loc;
                for (Object location : locations) {
                    loc = (CachedLocation) location;
                    if (loc.hasLatLng) {
                        locCount++;
                        // lastPt keeps the first located point, not the last.
                        if (lastPt == null)
                            lastPt = loc;
                    }
                }
                if (locCount < 2) {
                    if (locCount == 1) {
                        // remember the single point for the start marker
                        if (firstPoint == null) {
                            firstPoint = lastPt.latLng;
                        }
                        lastPoint = lastPt.latLng;
                    }
                    return null;
                }
            }


            PolylineOptions currentSegment = null;
            PolylineOptions existingSegment = null;
            CachedLocation loc;
            // A new batch joins the previous line only when lastLocation and its first location
            // both have positions; otherwise it starts after a gap.
            if ( segments.size() == 0) {
                // start a segment before the next location
                if ( polylines.size() > 0){
                    // should we start a new segment or pick up the last existing segment?
                    loc = (CachedLocation) locations.get(0);
                    if ( lastLocation != null) {
                        if ((lastLocation.hasLatLng) && (loc.hasLatLng)) {
                            // begin a new segment that starts at the previous point
                            currentSegment = new PolylineOptions().width(5).color(lineColor);
                            segments.add(currentSegment);
                            currentSegment.add(lastLocation.latLng);
                        }
                    }
                }
            } else {
                // The kept segment continues from where the last batch stopped.
                existingSegment = (PolylineOptions)segments.get(0);
                currentSegment = existingSegment;
            }
            for (Object location : locations) {
                loc = (CachedLocation) location;
                if (loc.hasLatLng) {
                    if (currentSegment == null) {
                        currentSegment = new PolylineOptions().width(5).color(lineColor);
                        segments.add(currentSegment);
                    }
                    if ( existingSegment == currentSegment ){
                        reusedFirst = true;
                    }
                    currentSegment.add(loc.latLng);
                    drewSegment = true;
                    if (firstPoint == null)
                        firstPoint = loc.latLng;
                    lastPoint = loc.latLng;
                } else {
                    // A gap closes the segment; [P1, gap, P2, P3] gives [P1] and [P2, P3].
                    currentSegment = null;
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute(){
            // clearAll runs on the UI thread before the background build, so the build sees empty
            // segments and no firstPoint.
            if ( resetFirst) {
                clearAll();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Holds the tracker while building, so a reset waits for an older build to finish.
            synchronized (RouteTracker.this) {
                return buildSegments(unused);
            }
        }

        @Override
        protected void onPostExecute( Void unused) {
            applySegments(unused);
        }

    }

    /**
     * Adds the new set of locations to the route. Polylines and markers are built by a background
     * task and pushed to the map afterwards. Samples without latlng are permitted and break the route.
     * @param newLocations new locations to add to the last route
     * @param resetRoutes set if older lat/lngs should be reset before adding newLocations
     */
    public void update( ArrayList newLocations, boolean resetRoutes){
        // Batches arriving while a task runs are dropped, not queued; only a reset cancels and
        // restarts.
        if ( (currentTask != null) && !resetRoutes){
            // don't interrupt an update in progress
            return;
        }
        if (currentTask != null){
            currentTask.cancel(true);
        }

        // AsyncTask must be executed on the main thread, so update() must be called there.
        currentTask = new SegmentBuilderTask(newLocations, resetRoutes);
        currentTask.execute();
    }

    /**
     * Remove all routes and markers.
     */
    public void clearAll() {
        // remove all routes
        reset();
    }

    /**
     * Read only in applySegments, so it takes effect on the next batch.
     */
    public void setShowEnd( boolean show){
        this.showEnd = show;
    }

    public void setShowStart( boolean show){
        this.showStart = show;
    }

    public void setLineColor(int color){
        lineColor = color;
    }
}
