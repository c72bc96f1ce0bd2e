/*
 * Runs the backend classes against the server held by the Host rule and checks what they deliver:
 * the ships fetch, ship and place search, connection failures, a ship's track, the last-port
 * lookup and a photo read back after upload. Each operation's run is called directly on the test
 * thread, so its listener or service update has finished when the asserts run.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/** The app's backend calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * JUnit builds a new test instance for each test method and applies the rule around it, so
     * every test gets a fresh Host and server.
     */
    @Rule
    public final Host host;

    public BackendTest() throws Exception {
        host = new Host();
    }

    /**
     * Builds a map area the way ShipsOperation reads it, with the centre as the position and the
     * spans as the latSpan and longSpan extras; area(51.97, 4.0, 0.1, 0.2) asks for a box 0.1
     * degrees high and 0.2 wide.
     */
    private static Location area(double lat, double lon, double latSpan, double longSpan) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        Bundle spans = new Bundle();
        spans.putDouble("latSpan", latSpan);
        spans.putDouble("longSpan", longSpan);
        location.setExtras(spans);
        return location;
    }

    @Test
    public void shipsFetchDeliversExactlyTheShipsInsideTheArea() {
        // msgFlags 1 with purpose 1 delivers flags 1, the map bit, and the null own position
        // leaves range and bearing out.
        new ShipsOperation(host.service, 1, 1, area(51.97, 4.0, 0.1, 0.2), null, "u1", false).run();
        Map ships = host.service.shipAnnotations;
        // TreeSets compare the keys without regard to the map's order.
        assertEquals(new TreeSet<>(List.of("244650001", "244123456", "245987654")), new TreeSet<>(ships.keySet()));
        ShipAnnotation trader = (ShipAnnotation) ships.get("244650001");
        assertEquals("AMSTEL TRADER", trader.shipName);
        assertEquals(51.98, trader.location.getLatitude(), 1e-9);
        assertEquals(4.05, trader.location.getLongitude(), 1e-9);
        assertEquals(200, CloudService.httpStatus);
    }

    @Test
    public void searchFindsShipsByPartOfTheNameOrMmsiAndPlacesByName() {
        final List<Map<String, ShipAnnotation>> found = new ArrayList<>();
        // The listener runs on the test thread, so found holds the three results in call order.
        ShipSearchTask.SearchListener listener = (results, sortByName, incomplete) -> found.add(results);
        new ShipSearchTask(host.app, listener, "falcon", area(50, -1, 1, 1), false, false, "u1").run();
        new ShipSearchTask(host.app, listener, "244123456", area(50, -1, 1, 1), false, false, "u1").run();
        // Only the third search sets place, so it looks up a place by name rather than a ship.
        new ShipSearchTask(host.app, listener, "rotter", area(50, -1, 1, 1), false, true, "u1").run();
        assertEquals("RED FALCON", found.get(0).get("232004411").shipName);
        assertEquals(Collections.singleton("244123456"), found.get(1).keySet());
        ShipAnnotation place = found.get(2).values().iterator().next();
        assertEquals("Rotterdam", place.shipName);
        assertTrue(Prefs.isPlaceAnnotation(place));
    }

    @Test
    public void aFailingServerEndsInAnHttpErrorWithItsReason() throws Exception {
        // With the server stopped the connection is refused, and the exception's message becomes
        // the reason.
        host.server.stop();
        new ShipsOperation(host.service, 1, 1, area(51.97, 4.0, 0.1, 0.2), null, "u1", false).run();
        assertEquals(900, CloudService.httpStatus);
        assertTrue(CloudService.httpReason, CloudService.httpReason.toLowerCase(Locale.US).contains("refused"));
        final boolean[] incomplete = {false};
        // The flag is set only when the delivery is both marked incomplete and empty, which is
        // what ShipSearchTask sends after a failure.
        new ShipSearchTask(host.app, (results, sortByName, partial) -> incomplete[0] = partial && results.isEmpty(),
                "falcon", area(50, -1, 1, 1), false, false, "u1").run();
        assertTrue(incomplete[0]);
    }

    @Test
    public void trackComesBackOldestFirstAsLatitudeAndLongitude() {
        final List<CachedLocation> track = new ArrayList<>();
        new ShipTrackFetcher(host.app, (id, tracks) -> track.addAll(tracks), "235009802").run();
        // The first and last latitudes differ, so a reversed list fails the later checks.
        assertEquals(3, track.size());
        assertEquals(50.80, track.get(0).latLng.latitude, 1e-9);
        assertEquals(-1.325, track.get(0).latLng.longitude, 1e-9);
        assertEquals(50.78, track.get(2).latLng.latitude, 1e-9);
    }

    /** The device's geocoder, naming a place after its coordinates. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Robolectric calls this in place of Geocoder.getFromLocation in any test that names this
         * class among its shadows.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.UK);
            // %.3f rounds to three decimals, so latitude 50.8971 appears as "50.897" in the name.
            address.setLocality(String.format(Locale.US, "Port at %.3f/%.3f", latitude, longitude));
            address.setCountryName("United Kingdom");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void lastPortIsNamedFromTheReportedPosition() throws Exception {
        final List<String> results = new ArrayList<>();
        new LastPortLookup(host.app, results::add, "235009802").run();
        assertEquals(List.of("Port at 50.897/-1.398, United Kingdom 5 hours ago"), results);
        // a reply with more fields than the position and its time
        results.clear();
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The update time is two hours and one minute in the past, written in UTC, so the reply's
        // age is just over two hours.
        String updated = utc.format(new java.util.Date(System.currentTimeMillis() - 2 * 3600000 - 60000));
        org.apache.http.message.BasicHttpResponse reply = new org.apache.http.message.BasicHttpResponse(org.apache.http.HttpVersion.HTTP_1_1, 200, "OK");
        // Latitude and longitude arrive as strings; 50.9 shows up as "50.900" in the geocoded
        // name.
        reply.setEntity(new org.apache.http.entity.StringEntity("{\"mmsi\":\"235009802\",\"latitude\":\"50.9\",\"longitude\":\"-1.4\",\"updated\":\"" + updated + "\"}"));
        // handleResponse is called directly with a built reply, so no server is involved in this
        // step.
        new LastPortLookup(host.app, results::add, "235009802").handleResponse(reply);
        assertEquals(List.of("Port at 50.900/-1.400, United Kingdom 2 hours ago"), results);
        // an unreachable server is reported as no port, so the page stops searching
        results.clear();
        host.server.stop();
        new LastPortLookup(host.app, results::add, "235009802").run();
        assertEquals(Collections.singletonList(null), results);
    }

    @Test
    public void uploadedPhotoIsServedBack() throws Exception {
        File photo = File.createTempFile("235009802", ".png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 0, 10, 13};
        Files.write(photo.toPath(), bytes);
        // Posts the file as a multipart form together with its mmsi.
        MultipartUtility upload = new MultipartUtility(host.server.getUrl() + "/ais/photoupload/uploadfromapp.php", "UTF-8");
        upload.addFormField("mmsi", "235009802");
        upload.addFilePart("file", photo);
        upload.finish();
        try (InputStream in = new URL(host.server.getUrl() + "/ais/shipimagetrack.php?mmsi=235009802").openStream()) {
            byte[] served = in.readAllBytes();
            // Only the first bytes are compared, so the served body may be longer; a shorter one
            // is padded with zeros by copyOf and fails.
            assertArrayEquals(bytes, java.util.Arrays.copyOf(served, bytes.length));
        }
        // The server's photos map is keyed by mmsi.
        assertNotNull(host.server.photos.get("235009802"));
    }
}
