/*
 * Tests the main map screen through Host, which launches BoatWatchActivity at a saved position and
 * waits for ships from the local BackendServer. The tests then drive taps, camera moves,
 * permission results, purchases and looper time. They check markers, polylines and the info window
 * through MapProbe, along with the status line, dialogs and CloudService.lastContactTime. idleFor
 * advances only the main looper's own clock, while Thread.sleep and Host.settle spend real time so
 * the app's threads can finish.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The main map: ships, selection, tracks, favourites from the info window, refreshes. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {
    /**
     * Built in the constructor so static caches are reset before each test launches the map.
     */
    @Rule
    public final Host host;

    public MapJobTest() throws Exception {
        host = new Host();
    }

    private String status(BoatWatchActivity a) {
        return ((TextView) a.findViewById(R.id.status_line)).getText().toString();
    }

    @Test
    public void firstStartRegistersAndShowsTheShipsOfTheAreaWithNameLabels() throws Exception {
        BoatWatchActivity a = host.launchMap(50.79, -1.25, 10);
        // The uid exists right after start, but the matching id arrives only after the
        // registration round trip. That is why it is awaited and then compared with the server's
        // record of the uid.
        assertFalse(Prefs.getBbuid(a).isEmpty());
        host.runUntil(() -> !Prefs.getBbsi(a).isEmpty());
        assertEquals(host.server.registrations.get(Prefs.getBbuid(a)), Prefs.getBbsi(a));
        // the location permission is asked for; once granted, the map listens for fixes
        assertTrue(java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.ACCESS_FINE_LOCATION"));
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Robolectric shows no permission prompt, so the grant is set on the app and the callback
        // is called by hand. Request code is 1, and 0 is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(1, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{0});
        android.location.LocationManager locations = (android.location.LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(a));
        // At zoom 10 around the Solent the server's data gives six ships. A ship off Rotterdam is
        // outside this view, so it gets no overlay.
        assertEquals(6, a.shipOverlays.size());
        assertNotNull(Host.shipMarker(a, "235009802").getMarkerId());
        assertNull("Rotterdam is not in view", Host.shipMarker(a, "244650001"));
        ShipMarker solent = Host.shipMarker(a, "235009802");
        // A name label is a second marker at the ship's exact position with a different id. It may
        // be added later than the ship marker, so it is awaited.
        boolean labelled = host.runUntil(() -> MapProbe.markers(a.getMap()).stream().anyMatch(marker ->
                !marker.getId().equals(solent.getMarkerId()) && marker.getPosition().equals(solent.getPosition())));
        assertTrue("a name label beside the ship", labelled);
    }

    @Test
    public void zoomedOutTheStatusLineAsksToZoomIn() throws Exception {
        // Zoom 6 is far enough out for the status line to ask the user to zoom in rather than show
        // ships.
        BoatWatchActivity a = host.launchMap(50.79, -1.25, 6);
        host.runUntil(() -> status(a).length() > 0);
        assertEquals("Zoom in to see more coverage", status(a));
    }

    @Test
    public void panningFarRefreshesWithTheShipsOfTheNewArea() throws Exception {
        BoatWatchActivity a = host.launchMap(50.79, -1.25, 10);
        // The Builder copies the current camera and changes only its target, so zoom stays at 10
        // while the view jumps to 51.97, 4.0.
        a.getMap().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
                new com.google.android.gms.maps.model.CameraPosition.Builder(a.getMap().getCameraPosition())
                        .target(new LatLng(51.97, 4.0)).build()));
        // Three seconds of looper time let the delayed refresh after the move begin. The status
        // line shows "Updating ships" before the fetch completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Updating ships", status(a));
        assertTrue(host.runUntil(() -> Host.shipMarker(a, "244650001") != null));
        // The refresh replaces the overlays, so the Solent ship is gone once the Rotterdam one
        // appears.
        assertNull(Host.shipMarker(a, "235009802"));
    }

    @Test
    public void periodicRefreshFetchesForPaidUsersOnly() throws Exception {
        BoatWatchActivity a = host.launchMap(50.79, -1.25, 10);
        // The sleep makes any later contact carry a time that differs from before.
        long before = CloudService.lastContactTime;
        Thread.sleep(5);
        // More than a minute of looper time passes a refresh cycle, and settle gives any fetch
        // real time to finish. For a free user the contact time must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.settle(500);
        assertEquals("free: no periodic fetch", before, CloudService.lastContactTime);
        // Once upgrade is marked bought, the next cycle must fetch.
        Prefs.setSkuPurchased(a, "upgrade", true, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(host.runUntil(() -> CloudService.lastContactTime > before));
        // the cycle starts again when the map comes back
        host.mapScreen.pause().resume();
        host.settle(500);
        Prefs.setSkuPurchased(a, "upgrade", true, null);
        long resumed = CloudService.lastContactTime;
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(host.runUntil(() -> CloudService.lastContactTime > resumed));
    }

    @Test
    public void tappingAShipSelectsItShowsItsWindowAndAPaidUsersTrackAndTappingTheMapClears() throws Exception {
        BoatWatchActivity a = host.launchMap(50.79, -1.25, 10);
        // bought after the store's answer at start, which lists no purchase here
        Prefs.setSkuPurchased(host.app, "upgrade", true, null);
        ShipMarker solent = Host.shipMarker(a, "235009802");
        // A tap at the marker's screen point selects the ship by uid.
        host.tap(a, solent.getPosition());
        assertEquals("235009802", BoatWatchActivity.selectedShipUid);
        View window = MapProbe.infoWindow(a.getMap());
        assertEquals("SOLENT STAR", ((TextView) window.findViewById(0x7f08011d)).getText().toString());
        assertNotNull(window.findViewById(0x7f08007a));
        assertNotNull(window.findViewById(0x7f080095));
        // The track appears only after its fetch, so it is awaited; in this server data it is a
        // three-point polyline.
        assertTrue("track drawn", host.runUntil(() -> MapProbe.polylines(a.getMap()).stream().anyMatch(p -> p.getPoints().size() == 3)));
        // This point has no ship, so the tap clears the selection, the route tracker and the track
        // line.
        host.tap(a, new LatLng(50.70, -1.40));
        assertNull(BoatWatchActivity.selectedShipUid);
        assertNull(a.routeTracker);
        assertFalse(MapProbe.polylines(a.getMap()).stream().anyMatch(p -> p.getPoints().size() == 3));
    }

    /** A press on the window's star, through the wrapper that forwards touches into the window. */
    private void pressStar(BoatWatchActivity a, LatLng ship) throws Exception {
        host.tap(a, ship);
        View window = MapProbe.infoWindow(a.getMap());
        View star = window.findViewById(0x7f08007a);
        View wrapper = a.findViewById(0x7f0800ac);
        android.graphics.Point p = a.getMap().getProjection().toScreenLocation(ship);
        // the window is drawn above the ship's point on the map, which lies below the toolbar in the wrapper
        float x = a.mapView.getLeft() + p.x - window.getWidth() / 2f + star.getLeft() + star.getWidth() / 2f;
        float y = a.mapView.getTop() + p.y - window.getHeight() + star.getTop() + star.getHeight() / 2f;
        // Touches go to the wrapper, not mapView, since only the wrapper passes them into the
        // drawn window.
        Host.touch(wrapper, MotionEvent.ACTION_DOWN, x, y);
        Host.touch(wrapper, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void theStarAddsAFavouriteAsksAFreeUserToUpgradeForASecondAndRemovesOne() throws Exception {
        BoatWatchActivity a = host.launchMap(50.79, -1.25, 10);
        // The first press on an unstarred ship adds it. Tapping water then clears the selection
        // before the next ship.
        pressStar(a, Host.shipMarker(a, "235009802").getPosition());
        assertTrue(Prefs.isFavourite(a, "235009802"));
        host.tap(a, new LatLng(50.70, -1.40));
        pressStar(a, Host.shipMarker(a, "232004411").getPosition());
        // A free user already holding one favourite is not given a second; an upgrade offer
        // appears instead.
        assertEquals(1, Prefs.getFavouriteCount(a));
        android.app.AlertDialog upgrade = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(upgrade).getMessage().toString().startsWith("Upgrade BoatWatch"));
        upgrade.dismiss();
        host.tap(a, new LatLng(50.70, -1.40));
        // Pressing the star of a ship that is already a favourite asks first, and the positive
        // button removes it.
        pressStar(a, Host.shipMarker(a, "235009802").getPosition());
        android.app.AlertDialog remove = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        remove.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.isFavourite(a, "235009802"));
    }

    @Test
    public void theSixMapButtonsShowInPortraitAndLandscapeWhereTheStarIsPressedWithNoToolbar() throws Exception {
        int[] buttons = {R.id.live_view_button, R.id.recenter_map_button, R.id.share_button, R.id.ruler_button,
                R.id.button_favourite, R.id.button_search};
        BoatWatchActivity portrait = host.launchMap(50.79, -1.25, 10);
        for (int id : buttons) {
            assertTrue("portrait " + id, portrait.findViewById(id).isShown());
        }
        // Adds the landscape qualifier to the current configuration, so the second launch builds a
        // new map screen in landscape and host.mapScreen now points to it.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        BoatWatchActivity landscape = host.launchMap(50.79, -1.25, 10);
        for (int id : buttons) {
            assertTrue("landscape " + id, landscape.findViewById(id).isShown());
        }
        // With no toolbar above the map, mapView starts at the wrapper's top. pressStar's y then
        // reduces to the point's y minus the window height plus the star's centre.
        assertEquals(0, landscape.mapView.getTop());
        pressStar(landscape, Host.shipMarker(landscape, "235009802").getPosition());
        assertTrue(Prefs.isFavourite(landscape, "235009802"));
    }

    @Test
    public void aDeviceClockOffByMoreThanAMinuteIsReported() throws Exception {
        BoatWatchActivity a = host.launchMap(50.79, -1.25, 10);
        // An offset of 120 s is 2 minutes, over the one-minute limit, so the message reads
        // "incorrect by 2m". The ships callback is invoked directly with that server status.
        ServerClock.setClockOffset(120);
        a.onShipsReceived(1, new java.util.HashMap(), new ServerStatus(120));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getMessage().toString().startsWith("The time on your device is incorrect by 2m"));
    }

    @Test
    public void gridIsDrawnWhenSet() throws Exception {
        // Set before launch so the new map draws the latitude and longitude grid. No ship is
        // selected, so any polyline present comes from the grid.
        PreferencesSetter.set(host, "latlongrid", true);
        BoatWatchActivity a = host.launchMap(50.79, -1.25, 10);
        assertTrue(MapProbe.polylines(a.getMap()).size() > 0);
    }
}
