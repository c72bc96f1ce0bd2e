/*
 * Draws a distance ruler on the map: a blue line between two visible end markers, each covered by
 * a larger transparent draggable handle. Dragging a handle moves its visible marker by the same
 * amount, keeping the offset recorded at drag start. The line is redrawn and the activity's
 * summary lines are updated with both positions, the distance and the bearing. The four marker
 * fields, drag flags and offsets are shared state that the map's drag callbacks use in the order
 * start, drag, end. startRuler and clear post their map work to the activity's uiHandler instead
 * of running it immediately.
 */
package com.zallalix.boatwatch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.Locale;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class RulerController implements GoogleMap.OnMarkerDragListener {

    /**
     * Held weakly so the controller does not by itself keep the activity reachable. Each use
     * dereferences it with get().
     */
    WeakReference activityRef;

    BitmapDescriptor startIcon;
    BitmapDescriptor startDragIcon;
    BitmapDescriptor endIcon;
    BitmapDescriptor endDragIcon;
    BitmapDescriptor ghostIcon;
    /**
     * The one line this controller owns; drawLine removes it before adding its replacement.
     */
    Polyline polyline;

    Marker startMarker = null;   // on-screen start
    Marker endMarker = null;   // on-screen end
    Marker ghostStartMarker = null;   // transparent draggable handle over the start point
    Marker ghostEndMarker = null;   // transparent draggable handle over the end point

    double dragOffsetLat;  // how far the dragged handle is from the point it moves
    double dragOffsetLng;

    /**
     * Set by onMarkerDragStart with at most one true at a time. They choose which visible marker
     * onMarkerDrag moves and which handle onMarkerDragEnd puts back.
     */
    boolean draggingStart;
    boolean draggingEnd;

    public RulerController(BoatWatchActivity activity)
    {
        this.activityRef = new WeakReference(activity );
        this.startIcon = BitmapDescriptorFactory.fromResource(2131165379);
        this.endIcon = BitmapDescriptorFactory.fromResource(2131165377);
        this.startDragIcon = BitmapDescriptorFactory.fromResource(2131165380);
        this.endDragIcon = BitmapDescriptorFactory.fromResource(2131165378);
        // transparent icon, four times the size of the start icon, for the draggable handles
        Bitmap ghost = BitmapFactory.decodeResource(activity.getResources(), 2131165379);
        // ARGB_8888 keeps an alpha channel, so erasing to TRANSPARENT gives clear pixels. A
        // 24x24 start icon yields a 96x96 handle.
        Bitmap ghostTransparent = Bitmap.createBitmap(ghost.getWidth()*4, ghost.getHeight()*4, Bitmap.Config.ARGB_8888);
        ghostTransparent.eraseColor(Color.TRANSPARENT);
        this.ghostIcon = BitmapDescriptorFactory.fromBitmap(ghostTransparent);
        // GoogleMap keeps one drag listener, so this replaces any drag listener set on the map
        // before.
        activity.getMap().setOnMarkerDragListener(this);
    }

    /**
     * Removing the old polyline first means each redraw during a drag leaves one line, not a
     * growing stack. The line is 5 pixels wide.
     */
    private void drawLine( GoogleMap map, LatLng orig, LatLng dest )
    {
        if( polyline != null ) polyline.remove();

        PolylineOptions opt = new PolylineOptions()
            .add(orig, dest)
            .width(5.0f)
            .color(Color.BLUE);

        polyline = map.addPolyline(opt);
    }

    // Moves the given marker, or creates a new one if there is none yet
    private Marker createOrMoveMarker( Marker marker, GoogleMap map, LatLng location, BitmapDescriptor icon, boolean draggable )
    {
        // An existing marker is only moved, so the icon and draggable arguments take effect only
        // when a marker is first created.
        if( marker != null) {
            marker.setPosition( location );
            if( draggable ) marker.showInfoWindow();
        }
        else {
            // Anchor 0.5, 0.5 centres the icon on the point. Flat markers lie on the map surface
            // instead of facing the camera.
            Marker newMarker = map.addMarker( new MarkerOptions().position( location )
                .anchor( 0.5f, 0.5f )
                .draggable( draggable )
                .icon( icon )
                .flat( true ) );

            if( draggable ) newMarker.showInfoWindow();
            marker = newMarker;
        }

        return marker;
    }

    /**
     * Calling this again reuses the four existing markers and moves them, so repeated startRuler
     * calls do not add duplicates until removeRuler has cleared the fields.
     */
    private void addRuler( GoogleMap map, LatLng start, LatLng end )
    {
        drawLine( map, start, end );
        startMarker = createOrMoveMarker( startMarker, map, start, startIcon, false );
        endMarker = createOrMoveMarker( endMarker, map, end, endIcon, false );
        ghostStartMarker = createOrMoveMarker( ghostStartMarker, map, start, ghostIcon, true );
        ghostEndMarker = createOrMoveMarker( ghostEndMarker, map, end, ghostIcon, true );

        Log.i( "RulerV2", String.format( "addRuler start = %s ghost start = %s end = %s ghost end = %s",
            startMarker.getId(),
            ghostStartMarker.getId(),
            endMarker.getId(),
            ghostEndMarker.getId()
        ));

        // Needs startMarker and endMarker set, which the lines above guarantee.
        showMeasurement();
    }

    private void showMeasurement()
    {
        Location loc1 = AppUtils.toLocation( startMarker.getPosition() );
        Location loc2 = AppUtils.toLocation( endMarker.getPosition() );

        float distanceMeters = AppUtils.distanceMeters( loc1, loc2 );
        float bearing = AppUtils.bearingDegrees( loc1, loc2 );
        // Shifts a negative bearing into the 0 to 360 range; for example, -45 becomes 315.
        if( bearing < 0 ) bearing = 360.0f + bearing;

        String startStatus = AppUtils.formatPosition(loc1);
        String endStatus = AppUtils.formatPosition(loc2);
        // Locale.US keeps the number format fixed, and %.0f rounds the bearing, so 89.6 prints as
        // 90°T.
        String statement = String.format( Locale.US, "%s at %.0f°T",
            AppUtils.formatDistance(distanceMeters), bearing );
        ((BoatWatchActivity)activityRef.get()).setSummaryLines( startStatus, endStatus, statement );
    }

    /**
     * Setting each field to null after removal makes the next addRuler create fresh markers
     * instead of moving removed ones.
     */
    private void removeRuler( GoogleMap map )
    {
        if( startMarker != null ) startMarker.remove();
        startMarker = null;
        if( endMarker != null ) endMarker.remove();
        endMarker = null;
        if( ghostStartMarker != null ) ghostStartMarker.remove();
        ghostStartMarker = null;
        if( ghostEndMarker != null ) ghostEndMarker.remove();
        ghostEndMarker = null;
        if( polyline != null ) polyline.remove();
        polyline = null;
    }

    @Override
    public void onMarkerDragEnd(Marker marker)
    {
        // Puts the moved handle back over its visible marker and restores the normal icon. The
        // flags stay set until onMarkerDragStart resets them.
        if( draggingStart ) {
            // Snapping the handle back lets the next drag start compute its offset from the
            // handle's resting place.
            ghostStartMarker.setPosition( startMarker.getPosition() );
            startMarker.setIcon( startIcon );
        }
        else if( draggingEnd ) {
            ghostEndMarker.setPosition( endMarker.getPosition() );
            endMarker.setIcon( endIcon );
        }
   }

   @Override
   public void onMarkerDragStart(Marker marker)
   {
       Log.i("RulerV2", String.format("onMarkerDragStart marker = %s", marker.getId()));
       // Both flags are cleared first, so dragging any marker other than the two handles leaves
       // both false and moves neither end.
       draggingStart = false;
       draggingEnd = false;  // reset

       // Handles are matched by marker id. This needs the ghost markers to exist, which holds only
       // after addRuler and before removeRuler.
       if( marker.getId().compareTo( ghostStartMarker.getId() ) == 0 ) {
           startMarker.setIcon( startDragIcon );
           draggingStart = true;

           // The offset is the handle's position minus the visible point; for example, a handle at
           // latitude 10.0020 over a start at 10.0000 gives 0.0020.
           dragOffsetLat = (marker.getPosition().latitude - startMarker.getPosition().latitude);
           dragOffsetLng = (marker.getPosition().longitude - startMarker.getPosition().longitude);

           Log.i("RulerV2", String.format("onMarkerDragStart start jumped from %f,%f to %f, %f",
               (float) startMarker.getPosition().latitude, (float) startMarker.getPosition().longitude, (float) ghostStartMarker.getPosition().latitude, (float) ghostStartMarker.getPosition().longitude));
       }
       else if( marker.getId().compareTo( ghostEndMarker.getId() ) == 0 ) {
           endMarker.setIcon( endDragIcon );
           draggingEnd = true;

           dragOffsetLat = (marker.getPosition().latitude - endMarker.getPosition().latitude);
           dragOffsetLng = (marker.getPosition().longitude - endMarker.getPosition().longitude);

           Log.i("RulerV2", String.format("onMarkerDragStart end jumped from %f,%f to %f, %f",
               (float) endMarker.getPosition().latitude, (float) endMarker.getPosition().longitude, (float) ghostEndMarker.getPosition().latitude, (float) ghostEndMarker.getPosition().longitude));
       }
   }

   @Override
   public void onMarkerDrag(Marker marker)
   {
       LatLng location = marker.getPosition();
       // Subtracting the offset keeps the point at the same relative spot. With an offset of
       // 0.0020, a handle dragged to latitude 10.0050 puts the point at 10.0030.
       LatLng adjusted = new LatLng( location.latitude - dragOffsetLat, location.longitude - dragOffsetLng);

       if( draggingStart ) {
           drawLine( ((BoatWatchActivity)activityRef.get() ).getMap(), adjusted, endMarker.getPosition() );
           startMarker.setPosition( adjusted );
       }
       else if( draggingEnd ) {
           // For the end, the line runs from the new end to the start. A two-point line looks the
           // same in either order.
           drawLine( ((BoatWatchActivity)activityRef.get()).getMap(), adjusted, startMarker.getPosition() );
           endMarker.setPosition( adjusted );
       }

       // Runs on every drag event, even when neither flag is set, so the summary always reflects
       // the current marker positions.
       showMeasurement();
   }

    /**
     * The work is posted to uiHandler and runs later, so getStartPoint and getEndPoint called
     * straight after may still return null or the old positions.
     */
    public void startRuler( final LatLng start, final LatLng end )
    {
        ((BoatWatchActivity)activityRef.get()).uiHandler.post( new Runnable() {
            @Override
            public void run() {
                addRuler( ((BoatWatchActivity)activityRef.get())
                    .getMap(), start, end );
            }
        } );
    }

    public LatLng getEndPoint()
    {
        // Returns null before the first posted addRuler has run and after clear's posted removal.
        if( endMarker == null ) return null;
        return endMarker.getPosition();
    }

    public LatLng getStartPoint()
    {
        if( startMarker == null ) return null;
        return startMarker.getPosition();
    }

    /**
     * The map is captured for the posted task, and removal happens when uiHandler runs it, not
     * during this call.
     */
    public void clear( final GoogleMap map )
    {
        ((BoatWatchActivity)activityRef.get() ).uiHandler.post( new Runnable() {
            @Override
            public void run() {
                removeRuler( map );
            }
        });
    }

}
