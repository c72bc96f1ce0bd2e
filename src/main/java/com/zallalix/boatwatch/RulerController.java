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

import t0.c_2;

import v0.b_2;
import v0.d_2;
import v0.e_2;

/**
 * Draws a two-point ruler on the map: a line, a visible marker at each end, and a larger
 * transparent marker over each end that takes the drags.
 */
public class RulerController implements c_2.g_2 {

    /**
     * Held weakly so that the controller does not keep the activity alive.
     */
    WeakReference activityRef;

    b_2 startIcon;
    b_2 startDragIcon;
    b_2 endIcon;
    b_2 endDragIcon;
    b_2 ghostIcon;
    e_2 polyline;

    d_2 startMarker = null;   // on-screen start
    d_2 endMarker = null;   // on-screen end
    d_2 ghostStartMarker = null;   // transparent draggable handle over the start point
    d_2 ghostEndMarker = null;   // transparent draggable handle over the end point

    double dragOffsetLat;  // how far the dragged handle is from the point it moves
    double dragOffsetLng;

    boolean draggingStart;
    boolean draggingEnd;

    public RulerController(BoatWatchActivity activity)
    {
        this.activityRef = new WeakReference(activity );
        this.startIcon = v0.c_2.b(2131165379);
        this.endIcon = v0.c_2.b(2131165377);
        this.startDragIcon = v0.c_2.b(2131165380);
        this.endDragIcon = v0.c_2.b(2131165378);
        // transparent icon, four times the size of the start icon, for the draggable handles
        Bitmap ghost = BitmapFactory.decodeResource(activity.getResources(), 2131165379);
        // ARGB_8888 keeps an alpha channel, so eraseColor(0) gives fully transparent pixels. A
        // 24x24 start icon yields a 96x96 handle.
        Bitmap ghostTransparent = Bitmap.createBitmap(ghost.getWidth()*4, ghost.getHeight()*4, Bitmap.Config.ARGB_8888);
        ghostTransparent.eraseColor(0x00000000);
        this.ghostIcon = v0.c_2.a(ghostTransparent);
        activity.getMap().p(this);
    }

    private void drawLine( c_2 map, LatLng orig, LatLng dest )
    {
        // The field keeps only the latest polyline, so the previous one is dealt with before it is
        // replaced.
        if( polyline != null ) polyline.a();

        PolylineOptions opt = new PolylineOptions()
            .b(orig, dest)
            .q(5.0f)
            .d(Color.BLUE);

        polyline = map.b(opt);
    }

    // Moves the given marker, or creates a new one if there is none yet
    private d_2 createOrMoveMarker( d_2 marker, c_2 map, LatLng location, b_2 icon, boolean draggable )
    {
        // Callers must store the returned marker, because a new one is made only when the passed
        // marker is null.
        if( marker != null) {
            marker.k( location );
            if( draggable ) marker.o();
        }
        else {
            d_2 newMarker = map.a( new MarkerOptions().r( location )
                .a( 0.5f, 0.5f )
                .b( draggable )
                .n( icon )
                .c( true ) );

            if( draggable ) newMarker.o();
            marker = newMarker;
        }

        return marker;
    }

    private void addRuler( c_2 map, LatLng start, LatLng end )
    {
        drawLine( map, start, end );
        startMarker = createOrMoveMarker( startMarker, map, start, startIcon, false );
        endMarker = createOrMoveMarker( endMarker, map, end, endIcon, false );
        ghostStartMarker = createOrMoveMarker( ghostStartMarker, map, start, ghostIcon, true );
        ghostEndMarker = createOrMoveMarker( ghostEndMarker, map, end, ghostIcon, true );

        Log.i( "RulerV2", String.format( "addRuler start = %s ghost start = %s end = %s ghost end = %s",
            startMarker.a(),
            ghostStartMarker.a(),
            endMarker.a(),
            ghostEndMarker.a()
        ));

        // Runs after all four markers exist, because it reads startMarker and endMarker.
        showMeasurement();
    }

    private void showMeasurement()
    {
        Location loc1 = AppUtils.toLocation( startMarker.b() );
        Location loc2 = AppUtils.toLocation( endMarker.b() );

        float distanceMeters = AppUtils.distanceMeters( loc1, loc2 );
        float bearing = AppUtils.bearingDegrees( loc1, loc2 );
        // Maps negative bearings onto 0-360. For example, -90 becomes 270.
        if( bearing < 0 ) bearing = 360.0f + bearing;

        String startStatus = AppUtils.formatPosition(loc1);
        String endStatus = AppUtils.formatPosition(loc2);
        // Locale.US keeps the number format the same on every device.
        String statement = String.format( Locale.US, "%s at %.0f°T",
            AppUtils.formatDistance(distanceMeters), bearing );
        ((BoatWatchActivity)activityRef.get()).setSummaryLines( startStatus, endStatus, statement );
    }

    private void removeRuler( c_2 map )
    {
        if( startMarker != null ) startMarker.g();
        // The fields are nulled so that the next addRuler creates new markers instead of moving
        // removed ones.
        startMarker = null;
        if( endMarker != null ) endMarker.g();
        endMarker = null;
        if( ghostStartMarker != null ) ghostStartMarker.g();
        ghostStartMarker = null;
        if( ghostEndMarker != null ) ghostEndMarker.g();
        ghostEndMarker = null;
        if( polyline != null ) polyline.a();
        polyline = null;
    }

    @Override
    public void a(d_2 marker)
    {
        // Puts the moved handle back over its visible marker and restores the normal icon. The
        // flags stay set until b resets them.
        if( draggingStart ) {
            ghostStartMarker.k( startMarker.b() );
            startMarker.i( startIcon );
        }
        else if( draggingEnd ) {
            ghostEndMarker.k( endMarker.b() );
            endMarker.i( endIcon );
        }
   }

   @Override
   public void b(d_2 arg0)
   {
       Log.i("RulerV2", String.format("onMarkerDragStart arg0 = %s", arg0.a()));
       // Both flags are cleared first, so a drag on any other marker leaves both of them false.
       draggingStart = false;
       draggingEnd = false;  // reset

       if( arg0.a().compareTo( ghostStartMarker.a() ) == 0 ) {
           startMarker.i( startDragIcon );
           draggingStart = true;

           // Offset of the handle from the visible point at drag start. A handle at 10.0020 over a
           // point at 10.0000 gives 0.0020.
           dragOffsetLat = (arg0.b().b - startMarker.b().b);
           dragOffsetLng = (arg0.b().c - startMarker.b().c);

           Log.i("RulerV2", String.format("onMarkerDragStart start jumped from %f,%f to %f, %f",
               (float) startMarker.b().b, (float) startMarker.b().c, (float) ghostStartMarker.b().b, (float) ghostStartMarker.b().c));
       }
       else if( arg0.a().compareTo( ghostEndMarker.a() ) == 0 ) {
           endMarker.i( endDragIcon );
           draggingEnd = true;

           dragOffsetLat = (arg0.b().b - endMarker.b().b);
           dragOffsetLng = (arg0.b().c - endMarker.b().c);

           Log.i("RulerV2", String.format("onMarkerDragStart end jumped from %f,%f to %f, %f",
               (float) endMarker.b().b, (float) endMarker.b().c, (float) ghostEndMarker.b().b, (float) ghostEndMarker.b().c));
       }
   }

   @Override
   public void c(d_2 arg0)
   {
       LatLng location = arg0.b();
       // Subtracting the offset keeps the visible point where it was relative to the handle. With
       // an offset of 0.0020, a handle at 10.0050 puts the point at 10.0030.
       LatLng adjusted = new LatLng( location.b - dragOffsetLat, location.c - dragOffsetLng);

       if( draggingStart ) {
           drawLine( ((BoatWatchActivity)activityRef.get() ).getMap(), adjusted, endMarker.b() );
           startMarker.k( adjusted );
       }
       else if( draggingEnd ) {
           drawLine( ((BoatWatchActivity)activityRef.get()).getMap(), adjusted, startMarker.b() );
           endMarker.k( adjusted );
       }

       // Runs after the marker is moved, so the summary reflects the new position.
       showMeasurement();
   }

    public void startRuler( final LatLng start, final LatLng end )
    {
        ((BoatWatchActivity)activityRef.get()).pendingHandler.post( new Runnable() {
            @Override
            public void run() {
                addRuler( ((BoatWatchActivity)activityRef.get())
                    .getMap(), start, end );
            }
        } );
    }

    public LatLng getEndPoint()
    {
        // Null until a ruler has been added, and null again after clear has run.
        if( endMarker == null ) return null;
        return endMarker.b();
    }

    public LatLng getStartPoint()
    {
        if( startMarker == null ) return null;
        return startMarker.b();
    }

    public void clear( final c_2 map )
    {
        ((BoatWatchActivity)activityRef.get() ).pendingHandler.post( new Runnable() {
            @Override
            public void run() {
                removeRuler( map );
            }
        });
    }

}
