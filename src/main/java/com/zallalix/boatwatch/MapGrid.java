/*
 * Draws a latitude/longitude grid with coordinate labels over a GoogleMap. update reads the
 * visible region and picks a level from 0 to 8 whose spacing is fine enough for the view. It
 * extends the grid one view span beyond each edge and redraws only when the level changes or a
 * visible corner leaves the drawn area. drawGrid lays parallels and meridians through drawLine and
 * labels every second line. All polylines and markers are kept in lists so clearOverlays can
 * remove them, and each line's width follows the coarsest level it falls on, scaled by screen
 * density.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapGrid {
    /**
     * Level 9 is never chosen by update, whose search stops at 8, so the first visible update
     * always redraws.
     */
    int level = 9;
    /**
     * Grid spacing in degrees for the current level; set by update before drawGrid runs.
     */
    double step;
    /**
     * Grid extent in degrees, all zero while hidden. East may exceed 180 when the view wraps past
     * the antimeridian.
     */
    double west = 0;
    double south = 0;
    double east = 0;
    double north = 0;
    /**
     * Density passed to the last update; getWidthForLevel multiplies by it.
     */
    float widthScale;

    ArrayList<Polyline> lines = new ArrayList<>();		// Grid line segments on the map
    ArrayList<Marker> labels = new ArrayList<>();		// Coordinate label markers on the map

    // Grid lines are only drawn while this is set.
    public boolean visible = false;

    MapGrid() {
    }


    // Draw the grid lines and their coordinate labels
    private void drawGrid( Context context, GoogleMap map ) {
        int rowctr = 0;
        for( double yPos = south; yPos<north; yPos += step ) {
            final float strokeWidth = getWidthForZoom(yPos, level);
            drawLine( map, strokeWidth, yPos, west, yPos, east );
            // Only parallels with an even count from south get labels. Labels sit between
            // meridians on every second cell; for example, with west 0, east 4 and step 1, labels
            // go at longitudes 0.5 and 2.5.
            if ( rowctr % 2 == 0 ) {
                String lblLeft = formatCoordinate( yPos, level, true );
                TextIconGenerator maker = new TextIconGenerator(context);
                maker.configure( 2, 10.0f );
                Bitmap bitmap = maker.renderBitmapWithText(lblLeft);

                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .anchor(0.5f, .9f);
                for (double xPos = west + step/2.0; xPos < east; xPos+=step*2) {
                    markerOptions.position( new LatLng( yPos, xPos ) );
                    Marker label = map.addMarker( markerOptions );
                    labels.add(label);
                }
            }
            rowctr++;
        }
        int colctr = 0;
        // Meridians mirror the parallels above, and their labels are rotated 270 degrees so they
        // read along the vertical line.
        for( double xPos = west; xPos<east; xPos+=step ) {
            final float strokeWidth = getWidthForZoom(xPos, level);
            drawLine( map, strokeWidth, south, xPos, north, xPos );
            if ( colctr % 2 == 0 ) {
                String lblLeft = formatCoordinate(xPos, level, true );
                TextIconGenerator maker = new TextIconGenerator(context);
                maker.configure( 2, 10.0f );
                Bitmap bitmap = maker.renderBitmapWithText(lblLeft);
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .rotation( 270 )
                        .anchor(0.5f, .9f);
                for (double yPos = south+step/2.0; yPos < north; yPos+=step*2) {
                    markerOptions.position( new LatLng( yPos, xPos ) );
                    Marker label = map.addMarker( markerOptions );
                    labels.add(label);
                }
            }
            colctr++;
        }
    }

    // Long lines are split into segments of at most 45 degrees.
    void drawLine( GoogleMap map, float lineWidth, double y0, double x0, double y1, double x1 ) {
        double DY = y1-y0;
        double DX = x1-x0;
        // One more segment than the 45-degree split needs. For example, a 100-degree line gives
        // ceil(2.22)+1 = 4 segments of 25 degrees, and a zero-length line still gives one segment.
        int SPLIT =  (int) Math.ceil( Math.max( Math.abs(DY), Math.abs(DX) ) / 45.0 ) + 1;
        for ( int i =0; i<SPLIT; ++i ) {
            double R1 = i/(double)SPLIT;
            double RX1 = x0 + R1*DX;
            double RY1 = y0 + R1*DY;
            double R2 = (i+1)/(double)SPLIT;
            double RX2 = x0 + R2*DX;
            double RY2 = y0 + R2*DY;
            // Non-geodesic, so each segment is straight in map projection. Every segment goes into
            // lines so clearOverlays can remove it.
            PolylineOptions options = new PolylineOptions()
                    .add( new LatLng( RY1, RX1 ) )
                    .add( new LatLng( RY2, RX2 ) )
                    .width(lineWidth)
                    .color(0xFF444444)
                    .geodesic(false)
                    .zIndex(0.0f);
            Polyline line = map.addPolyline( options );
            lines.add( line );
        }
    }

    // spacing is in degrees
    double getSpacing( int zoomLevel) {
        // Any level outside 0 to 8 falls back to 1 degree.
        double spacing = 1.0;
        switch( zoomLevel ) {
            case 0:
                spacing = 10;
                break;	// Degrees
            case 1:
                spacing = 5;
                break;
            case 2:
                spacing = 2.0;
                break;

            case 3:
                spacing = 1.0;
                break;

            case 4:
                spacing = 0.5000000260770321;		// 30 minutes
                break;
            case 5:
                spacing = 0.1666666753590107;		// 10 minutes
                break;
            case 6:
                spacing = 0.08333333767950535;		// 5 minutes
                break;
            case 7:
                spacing = 0.03333333507180214;		// 2 minutes
                break;
            case 8:
                spacing = 0.01666666753590107;		// 1 minute
                break;
        }
        return spacing;
    }

    String formatCoordinate( double val, int zoomLevel, boolean minutesOnly ) {
        // The cast truncates toward zero, and minutes come from the absolute fraction. For
        // example, -12.5 at level 4 gives degs -12 and 30 minutes, formatted as "-12°30'".
        final int degs = (int) val;
        val = Math.abs( val - degs );
        val *= 60;

        String rval = "";
        switch( zoomLevel ) {
            case 0:
            case 1:
            case 2:
            case 3:
                rval = String.format("%d°", degs );
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Minutes are truncated, not rounded, and zero-padded to two digits; any level
                // outside 0 to 8 yields an empty string.
                rval = String.format("%d°%02d\'", degs, (int)val );
                break;
        }
        return rval;
    }

    /**
     * Removes every grid polyline and marker from the map and empties both lists; update calls it
     * before each redraw so old lines do not stay on the map.
     */
    void clearOverlays() {
        for( Polyline line : lines ) {
            line.remove();
        }
        lines.clear();

        for( Marker label : labels ) {
            label.remove();
        }
        labels.clear();
    }

    /**
     * Rounds down to a multiple of step, also for negatives: floorToStep(-1.3, 0.5) = 0.5 *
     * floor(-2.6) = -1.5.
     */
    double floorToStep( double val, double step ) {
        return step * Math.floor( val / step );
    }

    double ceilToStep( double val, double step ) {
        return step * Math.ceil( val / step );
    }

    // Update -
    // Use the visible map bounds to pick the grid level and extent, and redraw the grid when either changes.
    // The screen density is used to scale the line widths.
    void update( Context context, GoogleMap map, float density, double latDegrees, double longDegrees ) {

        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        double s = bounds.southwest.latitude;
        double w = bounds.southwest.longitude;
        double n = bounds.northeast.latitude;
        double e = bounds.northeast.longitude;
        // A negative longitude span is taken as a view crossing 180°. For example, w 170 and e
        // -170 give a span of -340; after adding 360, e is 190 and the span is 20.
        if ( longDegrees < 0 ) {
            e += 360.0;
            longDegrees += 360.0;
        }

        widthScale = density;

        // The smaller of the two spans drives the level choice.
        double deg = Math.min( latDegrees, longDegrees );
        if ( !visible ) {
            //
            // Hidden: clear the grid and reset its extent so it is redrawn once visible again.
            //
            clearOverlays();
            west = south = east = north = 0;
            level = 9;
            return;
        }

        int z=0;
        // Takes the first level whose spacing is below half the smaller span, else 8. For example,
        // with deg 3, spacings 10, 5 and 2 fail against 1.5 and level 3 (1 degree) is chosen.
        for( z=0; z<8 && ! (getSpacing(z) < deg/2.0 ); ++z ) {
            // nothing to do
        }

        // Nothing to redraw if the level is unchanged and both visible corners are still inside the grid.
        if ( level == z && AppUtils.isWithinBounds( south, west, north, east, s, w )
                && AppUtils.isWithinBounds( south, west, north, east, n, e ) ) {
            return;
        }

        level = z;
        step = getSpacing( level );

        // A margin of one full span is added on each side, so small pans stay inside the grid. For
        // example, s 10 and n 12 with a 2-degree span and step 0.5 give south 8 and north 14.
        west = floorToStep( w - longDegrees*1, step );

        south = floorToStep( s - latDegrees*1, step );

        east = ceilToStep( e + longDegrees*1, step );
        north = ceilToStep( n + latDegrees*1, step );

        // Caps the width near 360 degrees by trimming both sides equally in whole steps. For
        // example, 370 degrees with step 1 trims 5 from each side.
        if ( (east - west) > 360.0 ) {
            double shift = ceilToStep(((east-west) - 360.0)/2.0, step);
            west += shift;
            east -= shift;
        }

        // Keep the grid away from the North/South Pole
        south = Math.max( south, ceilToStep( -89, step ) );
        north = Math.min( north, floorToStep( 89, step ) );

        clearOverlays();

        drawGrid( context, map );
    }

    // Lines that fall on a coarser grid level are drawn wider.
    float getWidthForZoom( double pos, int level ) {
        // Finds the coarsest level, below the current one, whose spacing pos lies within 0.008
        // degrees of a multiple of. For example, pos 2.0 at level 5 fails at spacings 10 and 5 and
        // matches at 2, so level 2 gives twice the density.
        int lvl = 0;
        for( ; lvl<level && ! (Math.abs( pos % getSpacing(lvl) ) < 0.008 ); lvl++ ) {
            // nothing to do
        }
        return getWidthForLevel( lvl );
    }

    /**
     * widthScale is the density last passed to update. Levels 0–3 give twice that, levels
     * 4–6 once, and level 7 and above half.
     */
    float getWidthForLevel( int level ) {
        float rval = 1;
        switch( level ) {
            case 0:
            case 1:
                rval = widthScale*2;
                break;
            case 2:
            case 3:
                rval = widthScale*2;
                break;
            case 4:
            case 5:
            case 6:
                rval = widthScale*1;
                break;
            case 7:
            case 8:
                rval = widthScale*0.5f;
                break;
            default:
                rval = widthScale*.5f;
        }
        return rval;
    }
}
