/*
 * Builds a ships query from mapLocation's centre and its latSpan and longSpan extras, fetches it
 * with itself as the handler, and in handleResponse parses the reply through readReply into a
 * fresh map. A good reply sets the global clock offset and passes the map to the service with
 * msgFlags and purpose combined; a non-200 status, a bad body or a failed connection end in
 * service.setHttpError. An interrupt stops parsing, drops the parsed batch and silences the
 * connection-error report. readReply is also used by ShipSearchTask.
 */
package com.zallalix.boatwatch;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Fetches the ships inside the map area from the server and hands them to the service, keyed by
 * shipKey. The reply is {"time": server time in s, "ships": [ship, ...]}; readShip reads one ship.
 */
public class ShipsOperation extends org.apache.http.impl.client.BasicResponseHandler implements Runnable {
    private final CloudService service;
    /**
     * Combined with purpose by OR on delivery: msgFlags 0x10 with purpose 1 gives 0x11, which
     * RequestFlags.describe names "map|ship-update".
     */
    private final int msgFlags;
    private final int purpose;
    private final Location mapLocation;
    /**
     * Origin for each ship's range and bearing; null leaves those fields as readShip left them.
     */
    private final Location ownLocation;
    private final String bbuid;
    private final boolean liveView;

    public ShipsOperation(CloudService service, int msgFlags, int purpose, Location mapLocation, Location ownLocation,
                          String bbuid, boolean liveView) {
        this.service = service;
        this.msgFlags = msgFlags;
        this.purpose = purpose;
        this.mapLocation = mapLocation;
        this.ownLocation = ownLocation;
        this.bbuid = bbuid;
        this.liveView = liveView;
    }

    public int getMsgFlags() {
        return msgFlags;
    }

    @Override
    public void run() {
        // the periodic refresh reuses the last map position, which is unknown until the map reports one
        if (mapLocation == null) {
            return;
        }
        try {
            Bundle extras = mapLocation.getExtras();
            // Each span defaults to 1.0 degree when the location has no extras or lacks that key.
            double latSpan = extras != null ? extras.getDouble("latSpan", 1.0) : 1.0;
            double longSpan = extras != null ? extras.getDouble("longSpan", 1.0) : 1.0;
            AppUtils.fetch(String.format(Locale.US, "%s/ais/ships.php?lat=%f&lon=%f&latspan=%f&lonspan=%f&user=%s&live=%d",
                    AppUtils.serverUrl(service, "https://ships.example"), mapLocation.getLatitude(), mapLocation.getLongitude(),
                    latSpan, longSpan, Uri.encode(bbuid), liveView ? 1 : 0), this);
        } catch (IOException e) {
            AppLog.errorWithCause("ShipsOperation", "Exception in ShipsOperation:", e);
            // An interrupted fetch reports no connection error.
            if (!Thread.currentThread().isInterrupted()) {
                service.setHttpError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    /**
     * A status other than 200 is reported to the service as an HTTP error with its reason. A
     * reply that arrives after the thread was interrupted is dropped.
     */
    @Override
    public String handleResponse(HttpResponse response) {
        int code = response.getStatusLine().getStatusCode();
        if (code != 200) {
            // The status is reported here and null returned without throwing, so run's catch block
            // is not reached and the error is not reported twice.
            service.setHttpError("HTTP " + code + " " + response.getStatusLine().getReasonPhrase());
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(response.getEntity().getContent())));
            reader.setLenient(true);
            Map<String, ShipAnnotation> ships = new HashMap<String, ShipAnnotation>();
            // Parsing into a fresh local map means a failed parse never hands the service part of
            // a batch.
            long serverTime = readReply(reader, ships, ownLocation);
            reader.close();
            // readReply may stop early on an interrupt; this check keeps that shortened map from
            // reaching the service.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            // Offset is device seconds minus server seconds: a device at 1000 and a server at 990
            // give 10, and a reply without time gives 0 rather than the whole device clock.
            long offset = serverTime > 0 ? System.currentTimeMillis() / 1000 - serverTime : 0;
            ServerClock.setClockOffset(offset);
            // bit 1 (the map purpose) makes the activity show the batch
            service.setShipAnnotations(msgFlags | purpose, ships, new ServerStatus(offset));
        } catch (Exception e) {
            // The catch covers any exception, not only IOException, so for example a field of the
            // wrong type becomes "Bad reply from server".
            AppLog.errorWithCause("ShipsOperation", "Exception in handleResponse:", e);
            service.setHttpError("Bad reply from server");
        }
        return null;
    }

    /**
     * Reads {"time": s, "ships": [...]} into ships, keyed by shipKey, with each ship's range and
     * bearing from the given position when there is one. Returns the server time, 0 if absent.
     */
    static long readReply(JsonReader reader, Map<String, ShipAnnotation> ships, Location from) throws IOException {
        // The reader must stand before the reply's opening brace; top-level keys may come in any
        // order, and unknown ones are skipped whole.
        long serverTime = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("time")) {
                serverTime = reader.nextLong();
            } else if (name.equals("ships")) {
                reader.beginArray();
                // Checking the interrupt between ships lets a cancelled thread stop in the middle
                // of a long list.
                while (reader.hasNext() && !Thread.currentThread().isInterrupted()) {
                    ShipAnnotation ship = readShip(reader);
                    if (from != null) {
                        // heading here holds the bearing from the given position to the ship, not
                        // the ship's own heading, which readShip puts in trueHeading.
                        ship.range = AppUtils.distanceMeters(from, ship.location);
                        ship.heading = AppUtils.bearingDegrees(from, ship.location);
                    }
                    // A later ship with the same key replaces the earlier one.
                    ships.put(ship.shipKey, ship);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return serverTime;
    }

    /**
     * Reads one ship object from its opening brace and builds a new Location from its lat, lon,
     * time, accuracy, sog and cog.
     */
    static ShipAnnotation readShip(JsonReader reader) throws IOException {
        ShipAnnotation ship = new ShipAnnotation();
        Location location = new Location("EP server");
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null is skipped before the switch, so that field keeps its default instead of
            // making nextString or nextDouble throw.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "key": ship.shipKey = reader.nextString(); break;
                case "name": ship.shipName = reader.nextString(); break;
                case "mmsi": ship.setMmsi(reader.nextString()); break;
                case "bbsi": ship.bbsiId = reader.nextString(); break;
                case "country": ship.countryCode = reader.nextString(); break;
                case "lat": location.setLatitude(reader.nextDouble()); break;
                case "lon": location.setLongitude(reader.nextDouble()); break;
                // Location.setTime takes milliseconds, so a ship's time is in ms, unlike the
                // reply's top-level time in seconds.
                case "time": location.setTime(reader.nextLong()); break;
                case "accuracy": location.setAccuracy((float) reader.nextDouble()); break;
                // Speed and course go both to the ship and, as floats, to the Location, so code
                // that works from the Location sees them too.
                case "sog": ship.speed = reader.nextDouble(); location.setSpeed((float) ship.speed); break;
                case "cog": ship.courseOverGround = reader.nextDouble(); location.setBearing((float) ship.courseOverGround); break;
                case "heading": ship.trueHeading = reader.nextDouble(); break;
                case "type": ship.shipTypeCode = reader.nextInt(); break;
                case "status": ship.navStatus = reader.nextInt(); break;
                case "destination": ship.destination = reader.nextString(); break;
                case "callsign": ship.callSign = reader.nextString(); break;
                case "imo": ship.imo = reader.nextString(); break;
                case "length": ship.length = reader.nextInt(); break;
                case "width": ship.width = reader.nextInt(); break;
                case "bow": ship.dimBow = reader.nextInt(); break;
                case "aft": ship.dimAft = reader.nextInt(); break;
                case "port": ship.dimPort = reader.nextInt(); break;
                case "starboard": ship.dimStarboard = reader.nextInt(); break;
                case "draught": ship.draught = reader.nextDouble(); break;
                case "eta": ship.eta = new Date(reader.nextLong()); break;
                case "pob": ship.personsOnBoard = reader.nextInt(); break;
                case "region": ship.region = reader.nextString(); break;
                case "group": ship.group = reader.nextString(); break;
                case "historic": ship.historic = reader.nextBoolean(); break;
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();
        // Fields missing from the reply keep the new Location's zero values; without a time,
        // reportDate is the epoch.
        ship.location = location;
        ship.reportDate = new Date(location.getTime());
        ship.reportTimeMillis = location.getTime();
        return ship;
    }
}
