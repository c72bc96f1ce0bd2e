/*
 * Tests the map's tools on a map opened over the Solent at zoom 10 before each test: the ruler,
 * the share menu, recentring on the own position and compass rotation. The ManagedDialogs shadow
 * is installed so dialogs shown by id are created once and prepared on each show. Ruler checks
 * read the summary line and count markers through MapProbe.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The map's tools: ruler, share menu, recentring, rotation with the compass. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class MapToolsTest {
    @Rule
    public final Host host;
    private BoatWatchActivity a;

    public MapToolsTest() throws Exception {
        host = new Host();
    }

    @Before
    public void start() throws Exception {
        // Every test starts from a map whose ships have loaded.
        a = host.launchMap(50.79, -1.25, 10);
    }

    /**
     * Reads the text of a TextView on the map screen by id.
     */
    private String line(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void rulerMeasuresFollowsADraggedEndClearsAndComesBack() throws Exception {
        a.findViewById(R.id.ruler_button).performClick();
        host.settle(100);
        String first = line(R.id.summaryLine3);
        // Expects a distance in metres or nautical miles and a whole-degree true bearing, for
        // example "1.2NM at 45°T".
        assertTrue(first, first.matches("[0-9.]+(m|NM) at [0-9]+°T"));
        // the end handle sits where the ruler ends; drag it 100 px to the east
        int count = MapProbe.markers(a.getMap()).size();
        LatLng rulerEnd = MapProbe.markers(a.getMap()).get(count - 1).getPosition();
        Point from = a.getMap().getProjection().toScreenLocation(rulerEnd);
        // A down, two moves of 50 px each and an up make a drag; the end handle follows it and the
        // measurement changes.
        Host.touch(a.mapView, MotionEvent.ACTION_DOWN, from.x, from.y);
        Host.touch(a.mapView, MotionEvent.ACTION_MOVE, from.x + 50, from.y);
        Host.touch(a.mapView, MotionEvent.ACTION_MOVE, from.x + 100, from.y);
        Host.touch(a.mapView, MotionEvent.ACTION_UP, from.x + 100, from.y);
        host.settle(100);
        assertNotEquals(first, line(R.id.summaryLine3));
        String dragged = line(R.id.summaryLine3);

        a.findViewById(R.id.clear_ruler_button).performClick();
        host.settle(100);
        // Clearing removes four markers, all of them the ruler's.
        assertEquals(count - 4, MapProbe.markers(a.getMap()).size());
        a.findViewById(R.id.ruler_button).performClick();
        host.settle(100);
        // The ruler comes back with its dragged end, so clearing hides it without forgetting its
        // last measurement.
        assertEquals("the cleared ruler comes back", dragged, line(R.id.summaryLine3));
    }

    /**
     * Share opens a list dialog; its ListView gives the item labels and takes clicks.
     */
    private ListView openShareMenu() {
        a.findViewById(R.id.share_button).performClick();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * A share may be wrapped in a chooser, so the inner intent in EXTRA_INTENT is read if present,
     * else the sent intent itself.
     */
    private String sharedText() {
        Intent sent = shadowOf(a).getNextStartedActivity();
        Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        return (inner != null ? inner : sent).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareMenuOffersTheSelectedShipOrElseTheAppAndFavourites() throws Exception {
        ShipMarker solent = (ShipMarker) a.shipOverlays.get("235009802");
        // With a ship selected, the menu's first item shares that ship's position.
        host.tap(a, solent.getPosition());
        ListView items = openShareMenu();
        assertEquals("Share SOLENT STAR Position", items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        assertTrue(sharedText().contains("235009802"));

        // With no ship selected and one favourite saved, the app comes first and the favourite
        // second. Each click starts its own intent, read in turn.
        host.tap(a, new LatLng(50.70, -1.40));
        Prefs.addFavourite(a, new FavouriteShip(((ShipMarker) a.shipOverlays.get("232004411")).annotation));
        items = openShareMenu();
        assertEquals("Share Boat Watch App", items.getAdapter().getItem(0));
        assertEquals("Share RED FALCON Position", items.getAdapter().getItem(1));
        shadowOf(items).performItemClick(1);
        assertTrue(sharedText().contains("232004411"));
        shadowOf(items).performItemClick(0);
        assertTrue(sharedText().contains("Boat Watch"));
    }

    @Test
    public void recentreMovesTheMapToTheOwnPosition() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.85);
        here.setLongitude(-1.05);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The fix is handed straight to the location listener, so the map knows the own position
        // without a provider.
        a.onLocationChanged(here);
        a.findViewById(R.id.recenter_map_button).performClick();
        host.settle(200);
        // Recentring moves the camera target to the fix within 1e-6 degrees.
        assertEquals(50.85, a.getMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(-1.05, a.getMap().getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void withRotationSetTheMapTurnsToTheCompassHeading() throws Exception {
        PreferencesSetter.set(host, "rotatemap", true);
        // Twenty alternating gravity and magnetic readings give the map enough samples to compute
        // a heading, which ServerClock stores.
        for (int i = 0; i < 20; i++) {
            a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
                    .setValues(new float[]{0f, 9.81f, 0f}).build());
            a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                    .setValues(new float[]{30f, 0f, -40f}).build());
        }
        float heading = ServerClock.getHeading();
        // The heading must differ from 0 by more than 1°, so the bearing check below cannot pass
        // on the default.
        assertNotEquals(0f, heading, 1f);
        // Restoring the map state applies the stored heading as the camera bearing, which must
        // match within 0.01°.
        a.restoreMapState();
        host.settle(100);
        assertEquals(heading, a.getMap().getCameraPosition().bearing, 0.01);
    }
}
