/*
 * Holds one vessel or marker report: a Location with position, speed, bearing, accuracy and fix
 * time, plus identity and voyage fields. From these it derives icon choice, tint and scale, type,
 * status and age text, detail rows, an HTML header fragment, and dead-reckoned positions. Every
 * time-dependent method uses the same "now": system time minus ServerClock's offset in seconds
 * times 1000. extrapolate does the dead reckoning; predictedLocation and locationForDisplay cap
 * how far it projects, and closestApproach and bearingAndRange compare two projected annotations.
 * The object round-trips through a Parcel, so writeToParcel and readFromParcel must keep one field
 * order.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.maps.Projection;

public class ShipAnnotation implements Parcelable {

    /**
     * Tint colours returned by colorForType and applied with a MULTIPLY filter in createIcon;
     * COLOR_DEFAULT is simply orange.
     */
    final static int COLOR_ORANGE = Color.rgb(255,127,0);
    final static int COLOR_DARK_ORANGE = Color.rgb(153,76,0);
    final static int COLOR_CYAN = Color.rgb(0,245,255);
    final static int COLOR_DEFAULT = COLOR_ORANGE;
    final static int COLOR_PINK = Color.rgb(255,191,204);

    /**
     * Most methods dereference this without a null check, so it must be set before calling
     * describeAge, isStale, buildDetailRows, createIcon and the like; only isSpeedInvalid treats
     * null as a case.
     */
    public Location location;

    /**
     * Starts empty rather than null, so sameKey and isSavedSelection can use it directly on this
     * side.
     */
    public String shipKey = "";
    public String shipName;
    public String countryCode;
    public String mmsi;
    /**
     * Cached results of isAircraftMmsi and isSartMmsi; setMmsi keeps them in step, while assigning
     * mmsi directly leaves them as they were.
     */
    public boolean aircraftMmsi = false;
    public boolean sartMmsi = false;
    public String bbsiId;
    public Date reportDate;
    public long reportTimeMillis;
    public boolean historic;

    public int shipTypeCode;
    public double courseOverGround;
    public double rateOfTurn = -128.0;
    public double speed;
    public double accuracyMetres;
    public String destination;
    public String callSign;
    public String imo;
    public int navStatus;
    public int personsOnBoard;
    public double trueHeading;
    /**
     * Whole metres as shown by buildDetailRows; a length under 1 makes isTrackable false, and zero
     * values fall back to defaults in the sizing methods.
     */
    public int length;
    public int width;
    public int dimPort;
    public int dimStarboard;
    public int dimAft;
    public int dimBow;
    /**
     * Stored in tenths of a metre: buildDetailRows divides by 10 before display.
     */
    public double draught;
    public Date eta;
    public Date firstSeen;
    public String region = "";
    public String group = "";

    /**
     * Sorted on by RANGE_COMPARATOR; closestApproach gives up when shipB's value exceeds 100000.
     */
    public double range;
    public float heading;
    public long timestamp;
    public double rateOfTurnAverage;
    /**
     * Formatted by formatLongitude on a 0–360 scale, separately from location's own longitude.
     */
    public double longitude;

    public ShipAnnotation() {
    }

    /**
     * Returns false for every item, so nothing is suppressed.
     */
    public static boolean isSuppressed(Context context, ShipAnnotation item) {
        return false;
    }

    /**
     * Codes 1, 5 and 6 are the ones statusText shows as At anchor, Moored and Aground; any other
     * code counts as moving, which affects iconResId.
     */
    public static boolean isStationaryStatus(int navStatus) {
        switch (navStatus) {
            case 1:
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Returns an empty string when mmsi is missing or is the Anchor or MOB marker. Otherwise it
     * builds a page whose script loads a header into the element with id header, passing the
     * URI-encoded imo and mmsi, the user id and a paid flag of "0" or "1". Stale reports get a
     * yellow banner inserted before that element.
     */
    public String buildInfoHtml(Context context) {
        if (mmsi == null || mmsi.length() == 0 || mmsi.compareToIgnoreCase("MOB") == 0 || mmsi.compareToIgnoreCase("Anchor") == 0) {
            return "";
        }

        // Stays empty for fresh reports, so the %s slot before the header adds nothing.
        String warnString = "";
        String paidString = "0";
        if (Prefs.hasPaidAccess(context))
            paidString = "1";

        // A report that isStale rejects returns here with no banner; the stale branch below uses
        // the same template.
        if (!isStale())
            return String.format("<head><script src='https://ajax.googleapis.com/ajax/libs/jquery/2.0.3/jquery.min.js'></script></head><script type='text/javascript'>$(document).ready(function(){$('#header').load('" + AppUtils.serverUrl(context, "https://ship-header.example") + "/ais/shipheaderfetch.php?width=210&height=150&androidUserSubmit=1&imo=%s&mmsi=%s&user=%s&reg=%s');});</script>%s<div id='header'><i>Loading Picture...</i><br/>&nbsp;</br/></div>", Uri.encode(imo), Uri.encode(mmsi), Prefs.getBbuid(context), paidString, warnString);

        // The banner wording depends on movement: a stationary nav status per AppUtils or a fix
        // speed under 1.0 m/s picks "not transmitting"; otherwise the vessel is described as out
        // of receiver range.
        boolean atAnchor = AppUtils.isStationaryNavStatus(navStatus);
        String staleMessage = "is currently sailing beyond the range of our network of shore-based AIS receiver stations.<br/>Please check back later for an updated location.";
        if (atAnchor || location.getSpeed() < 1.0)
            staleMessage = "is not currently transmitting her location via AIS, but was last seen at this location.<br/>Please check back later for an updated location.";

        // The name comes from received data, so escape it before placing it in the page
        String safeName = shipName == null ? null : TextUtils.htmlEncode(shipName);
        warnString = "<div style='width=100%%;text-align:center;background-color: #ffff99;font-family:\"Helvetica Neue\";font-weight:light;font-size:small'>" + safeName + " " + staleMessage + "</div><div>&nbsp;</br></div>";

        return String.format("<head><script src='https://ajax.googleapis.com/ajax/libs/jquery/2.0.3/jquery.min.js'></script></head><script type='text/javascript'>$(document).ready(function(){$('#header').load('" + AppUtils.serverUrl(context, "https://ship-header.example") + "/ais/shipheaderfetch.php?width=210&height=150&androidUserSubmit=1&imo=%s&mmsi=%s&user=%s&reg=%s');});</script>%s<div id='header'><i>Loading Picture...</i><br/>&nbsp;</br/></div>", Uri.encode(imo), Uri.encode(mmsi), Prefs.getBbuid(context), paidString, warnString);
    }


    /**
     * Projects a position forward by the seconds since its fix, capped at maxAge. For example, a
     * fix 300 s old with maxAge 122 is extrapolated by 122 s, while a fix 60 s old is extrapolated
     * by the full 60 s.
     */
    static Location predictedLocation(long maxAge, ShipAnnotation annotation) {
        Location loc = annotation.location;
        // The clock offset is in seconds, hence the multiplication by 1000 before subtracting from
        // milliseconds.
        long now = System.currentTimeMillis() - ServerClock.getClockOffset() * 1000L;
        long age = -(loc.getTime() - now) / 1000L;

        if (age > maxAge)
            age = maxAge;

        return extrapolate(age, annotation);
    }

    /**
     * Compares a map scale figure from distanceKm against a threshold set by the icon scale
     * preference. With the minimum scale of 1.2: easeScale = log10(100)×1.3 = 2.6, scale = 1.6,
     * iconScale = 38.4, threshold = 1.6×38.4/512 = 0.12. widths is distanceKm×100/512×2.5 ≈
     * 0.488×distanceKm, so the result is true once distanceKm exceeds about 0.246.
     */
    public static boolean isInRange(Context context, Projection projection, Location location) {
        float baseSize = 32.0f;
        float maxScale = 100.0f;
        float easeScale = (float) Math.log10(maxScale) * 1.3f;
        float scale = easeScale / 2.0f + 0.3f;
        float dp = Math.max(Prefs.getIconScale(context), 1.2f);
        float iconScale = dp * baseSize;
        float size0 = 512.0f;
        float size1 = 100.0f;
        float threshold = scale * (iconScale / size0);
        float distanceKM = ShipAnnotation.distanceKm(projection, location);
        double widths = distanceKM * size1 / size0 * 2.5;
        if (widths > threshold)
            return true;
        return false;
    }

    /**
     * Returns false for every item, so nothing is ignored.
     */
    static boolean isIgnored(Context context, ShipAnnotation item) {
        return false;
    }

    /**
     * Returns how many seconds of travel to project, not the raw age. An invalid speed or a speed
     * field below 0.07 gives 0, so the marker stays put. The cap depends on the speed field, not
     * the Location's speed. For example, a report 600 s old at 1.0 m/s gives 242, at 5 m/s gives
     * 122, and one 60 s old gives 60 either way.
     */
    static long ageSeconds(long imageDate, ShipAnnotation item) {

        if (item.isSpeedInvalid())
            return 0L;

        long age = System.currentTimeMillis() - ServerClock.getClockOffset() * 1000L - imageDate;
        age /= 1000L;
        double speed = item.speed;
        long displayAge = age;

        // Below 0.07 m/s, treat as stationary
        if (speed < 0.07)
            return 0L;

        // If speed is under three knots (slow), look back at most 242 seconds
        if (speed <= 1.5432 && displayAge > 242)
            displayAge = 242;

        // If speed is over three knots (fast)
        // Look back around ~ 2 mins
        if (speed > 1.5432 && displayAge > 122)
            displayAge = 122;

        return displayAge;
    }

    /**
     * Requires a valid MMSI per ShipDetails.isValidMmsi and then a "111" prefix.
     */
    static boolean isAircraftMmsi(String mmsi) {
        if (!ShipDetails.isValidMmsi(mmsi))
            return false;

        return mmsi.startsWith("111");
    }

    /**
     * Raw Comparator that sorts by ascending range; equal ranges compare as 0.
     */
    public static Comparator RANGE_COMPARATOR = new Comparator<ShipAnnotation>() {
        public int compare(ShipAnnotation ship1, ShipAnnotation ship2) {

            //ascending order
            if (ship1.range < ship2.range)
                return -1;

            if (ship1.range == ship2.range)
                return 0;

            return 1;
        }
    };

    /**
     * A null or empty name on either side compares as equal to anything; otherwise it uses
     * case-sensitive String.compareTo.
     */
    public static Comparator NAME_COMPARATOR = new Comparator<ShipAnnotation>() {
        public int compare(ShipAnnotation ship1, ShipAnnotation ship2) {
            if (AppUtils.isNullOrEmpty(ship1.shipName) || AppUtils.isNullOrEmpty(ship2.shipName))
                return 0;

            return ship1.shipName.compareTo(ship2.shipName);
        }
    };

    /**
     * Raw Comparator that sorts by ascending length in whole metres.
     */
    public static Comparator LENGTH_COMPARATOR = new Comparator<ShipAnnotation>() {
        public int compare(ShipAnnotation ship1, ShipAnnotation ship2) {

            //ascending order
            if (ship1.length < ship2.length)
                return -1;

            if (ship1.length == ship2.length)
                return 0;

            return 1;
        }
    };

    /**
     * Needs exactly nine characters and a prefix of 970, 972 or 974. For example, "970123456"
     * passes and "97012345" fails on length.
     */
    static boolean isSartMmsi(String mmsi) {
        if (AppUtils.isNullOrEmpty(mmsi))
            return false;

        if (mmsi.length() != 9)
            return false;

        if (mmsi.startsWith("970") || mmsi.startsWith("972") || mmsi.startsWith("974"))
            return true;

        return false;
    }

    /**
     * Takes what AppUtils.metersToPixels returns for 1000 m at this location and divides it by
     * 1000; scaleFactor computes the same value for an instance's own location.
     */
    static float distanceKm(Projection projection, Location location) {
        float distance = AppUtils.metersToPixels(projection, location, 1000.0f);
        float distanceP = distance * 0.001f;
        return distanceP;
    }

    /**
     * Must read in exactly the order writeToParcel writes. Dates were written as 0 when null, so a
     * stored value of 0 or less leaves the field null. rateOfTurn comes last, after longitude.
     */
    private void readFromParcel(Parcel in) {
        shipKey = in.readString();
        location = in.readParcelable(Location.class.getClassLoader());
        shipName = in.readString();
        countryCode = in.readString();
        mmsi = in.readString();
        aircraftMmsi = in.readByte() != 0;
        sartMmsi = in.readByte() != 0;
        bbsiId = in.readString();
        long reportMillis = in.readLong();
        if (reportMillis > 0)
            reportDate = new Date(reportMillis);

        reportTimeMillis = in.readLong();
        historic = in.readByte() != 0;
        shipTypeCode = in.readInt();
        courseOverGround = in.readDouble();
        speed = in.readDouble();
        accuracyMetres = in.readDouble();
        destination = in.readString();
        callSign = in.readString();
        imo = in.readString();
        navStatus = in.readInt();
        personsOnBoard = in.readInt();
        trueHeading = in.readDouble();
        length = in.readInt();
        width = in.readInt();
        dimPort = in.readInt();
        dimStarboard = in.readInt();
        dimAft = in.readInt();
        dimBow = in.readInt();
        draught = in.readDouble();
        long etaMillis = in.readLong();
        if (etaMillis > 0)
            eta = new Date(etaMillis);

        long seenMillis = in.readLong();
        if (seenMillis > 0)
            firstSeen = new Date(seenMillis);

        region = in.readString();
        group = in.readString();
        range = in.readDouble();
        heading = in.readFloat();
        timestamp = in.readLong();
        rateOfTurnAverage = in.readDouble();
        longitude = in.readDouble();
        rateOfTurn = in.readDouble();
    }

    /**
     * Dead reckoning along a rhumb line on a sphere of radius 6.371e6 m. Distance is seconds ×
     * Location speed, and its angle is split into north (cos bearing) and east (sin bearing)
     * parts. The east part is divided by q, the ratio of latitude change to Mercator-stretched
     * latitude change. For example, 120 s at 5 m/s is 600 m, or delta ≈ 9.42e-5 rad (about
     * 0.0054°); heading north, that all goes into latitude. The copy's time is reset to the
     * server-aligned now.
     */
    static Location extrapolate(long seconds, ShipAnnotation annotation)
    {
        // Extrapolate our location based on last known location and course/speed.
        Location source = annotation.location;
        // An implausible speed gives an unmoved copy that keeps its original fix time.
        if (annotation.isSpeedInvalid())
            return new Location(source);

        double earthR = 6.371E6;
        double lat0 = source.getLatitude() *Math.PI/180F;
        double lon0 = source.getLongitude() *Math.PI/180F;

        double metersMoved = seconds * source.getSpeed();
        double delta = metersMoved / earthR;
        double phi0 = source.getBearing() * Math.PI/180F;
        double dlat = delta * Math.cos(phi0);
        double lat = lat0 + dlat;

        double dphi = Math.log(Math.tan(lat/2 + Math.PI/4) / Math.tan(lat0/2 + Math.PI/4));
        // On an exact east or west course dlat and dphi are both 0, and 0/0 is NaN; the next step
        // then uses cos(lat0), the limit of the ratio.
        double q = dlat / dphi;

        if (Double.isNaN(q)) {
            q = Math.cos(lat0);
        }

        double dlon = delta * Math.sin(phi0) / q;
        double lon = lon0 + dlon;

        if (Math.abs(lat) > Math.PI/2) {
            // Latitude carried past the north pole is reflected back, e.g. 1.6 rad becomes π − 1.6
            // ≈ 1.54 rad.
            if (lat > 0) {
                lat = Math.PI - lat;
            }
            else {
                lat = -(Math.PI - lat);
            }
        }

        // Longitudes just past ±π come back around, e.g. 3.3 rad becomes about -2.98 rad and -3.3
        // rad about 2.98 rad.
        lon = ((lon + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;

        Location location = new Location(source);

        location.setLatitude(180F*lat/Math.PI);
        location.setLongitude(180F*lon/Math.PI);
        // The result is stamped with the time it was projected to, so later age checks measure
        // from now.
        long currentTime = (long) (System.currentTimeMillis() - ServerClock.getClockOffset() * 1000.0);
        location.setTime(currentTime);

        return location;
    }

    /**
     * The argument is handed to extrapolate as a number of seconds of travel from the current fix.
     */
    public Location extrapolateTo(long time) {
        return ShipAnnotation.extrapolate(time, this);
    }

    /**
     * Milliseconds between the server-aligned now and the fix time, formatted by
     * AppUtils.formatDuration.
     */
    public String describeAge() {
        long now = System.currentTimeMillis() - ServerClock.getClockOffset() * 1000L;
        long age = now - location.getTime();
        return AppUtils.formatDuration(age).toString();
    }

    /**
     * True only when AppUtils reports neither an unidentified target with a heading nor a valid
     * course, and isTrackable holds.
     */
    public boolean isTargetValid()
    {
        return !AppUtils.isUnidentifiedWithHeading(this) && !AppUtils.hasValidCourse(this) && isTrackable();
    }

    boolean isAircraft() { return aircraftMmsi; }
    public boolean isSart() { return sartMmsi; }

    /** A search hit from the server's history rather than a live report. */
    public boolean isHistoric() { return historic; }

    /**
     * Favourites are keyed by Prefs.getAnnotationId, while saved selections below are keyed by
     * shipKey.
     */
    public boolean isFavourite(Context context) {
        return Prefs.isFavourite(context, Prefs.getAnnotationId(this));
    }

    public boolean isSavedSelection(Context context) {
        return Prefs.getSavedSelections(context).containsKey(shipKey);
    }

    /**
     * A report is stale at two days old whatever its speed, or at one hour when the fix speed
     * exceeds 0.3 m/s. For example, a report three hours old at 0.2 m/s is fresh, but at 2 m/s it
     * is stale. The product 86400000 × 2 = 172,800,000 still fits in an int before widening to
     * long.
     */
    public boolean isStale() {
        long now = System.currentTimeMillis() - ServerClock.getClockOffset() * 1000L;
        long age = now - location.getTime();

        long maxAge = 86400000 * 2;
        if (age >= maxAge)
            return true;

        long ifAgeOver = DateUtils.HOUR_IN_MILLIS;
        if (age >= ifAgeOver && location.getSpeed() > 0.3f)
            return true;

        return false;
    }

    /**
     * Feeds sizeByRange; same calculation as distanceKm applied to this annotation's location.
     */
    float scaleFactor(Projection projection) {

        float distance = AppUtils.metersToPixels(projection, location, 1000.0f);
        float distanceP = distance * 0.001f; // Distance in km
        return distanceP;
    }

    String formatPosition(boolean useMinutes) {
        return AppUtils.formatCoordinates(location, useMinutes);
    }

    /**
     * Delegates to canShowOn, which returns false.
     */
    public boolean canShowFor(Context context) {
        return canShowOn(context);
    }

    /**
     * Builds the label/value rows in a fixed order; each ShipInfo gets its label from the
     * constructor and its value in name. Unit conversions: knots = m/s ÷ 0.514444 and mph = 1.151
     * × knots, so 5 m/s shows 9.7KT or 11.2mph. Imperial lengths multiply whole metres by 3, so
     * 200 m shows 600ft. Draught is in tenths, so 85 shows 8.5m or 27.9ft.
     */
    List buildDetailRows(Context context) {
        List detailParts = new ArrayList<ShipInfo>();
        ShipInfo row;

        row = new ShipInfo("Name");
        row.name = shipName;
        detailParts.add(row);

        row = new ShipInfo("Type");
        row.name = typeText();
        detailParts.add(row);

        row = new ShipInfo("Status");
        row.name = statusText();
        detailParts.add(row);

        row = new ShipInfo("Sailed From");
        // A placeholder element with id lastport rather than data held by this object.
        row.name = "<div id='lastport'>Searching...</div>";
        detailParts.add(row);

        row = new ShipInfo("Destination");
        row.name = destination;
        detailParts.add(row);

        row = new ShipInfo("ETA");
        if (eta == null)
            row.name = "Unknown";
        else
            row.name = (String) AppUtils.formatDate(eta);
        detailParts.add(row);


        row = new ShipInfo("Last Update");
        row.name = describeAge();
        detailParts.add(row);

        row = new ShipInfo("Speed");
        if (isSpeedInvalid())
            row.name = "Unavailable";
        else if (!Prefs.isImperial(context))
            row.name = String.format("%.1fKT",location.getSpeed()/0.514444f);
        else
            row.name = String.format("%.1fmph",1.151 * location.getSpeed()/0.5144439935684204);

        detailParts.add(row);

        row = new ShipInfo("Course");
        // At an exact speed of 0 the row's mmsi field is set to "Heading"; a bearing of 360 or
        // more shows Unavailable.
        if (location.getSpeed() == 0.0f)
            row.mmsi = "Heading";
        if (location.getBearing() >= 360.0f)
            row.name = "Unavailable";
        else
            row.name = String.format("%.0f°T",location.getBearing());
        detailParts.add(row);

        row = new ShipInfo("MMSI");
        row.name = mmsi;
        // Anchor markers blank the MMSI value, and the branch below swaps Length and Width for a
        // Radius row taken from the anchor rode preference.
        if (isAnchor())
            row.name = "";
        detailParts.add(row);

        if (isAnchor()) {

            row = new ShipInfo("Radius");
            if (!Prefs.isImperial(context))
                row.name = String.format("%dm", Prefs.getAnchorRodeLength(context));
            else
                row.name = String.format("%dft", Prefs.getAnchorRodeLength(context) * 3);

            detailParts.add(row);
        } else {
            row = new ShipInfo("Length");
            if (!Prefs.isImperial(context))
                row.name = String.format("%dm", length);
            else
                row.name = String.format("%dft", length * 3);

            detailParts.add(row);

            row = new ShipInfo("Width");
            if (!Prefs.isImperial(context))
                row.name = String.format("%dm",width);
            else
                row.name = String.format("%dft",width*3);

            detailParts.add(row);
        }

        row = new ShipInfo("Draught");
        if (!Prefs.isImperial(context))
            row.name = String.format("%.1fm",draught/10.0);
        else
            row.name = String.format("%.1fft",3.28 * draught/10.0);

        detailParts.add(row);

        row = new ShipInfo("Last Location");
        row.name = AppUtils.formatPositionLong(location);
        detailParts.add(row);

        // The row appears only for nonzero counts; a negative count shows as Unknown.
        if (personsOnBoard != 0) {
            row = new ShipInfo("Persons on Board");
            String personsOnBoardText = String.format("%d", personsOnBoard);
            if (personsOnBoard > 0)
                row.name = personsOnBoardText;
            else
                row.name = "Unknown";
            detailParts.add(row);
        }

        if (bbsiId != null && bbsiId.length() > 0) {
            row = new ShipInfo("BBSI");
            row.name = String.format("BB%s", bbsiId);
            detailParts.add(row);
        }

        if (group != null && group.length() > 0) {
            row = new ShipInfo("Group");
            row.name = group;
            detailParts.add(row);
        }

        return detailParts;
    }

    /**
     * Shifts location by half the vector between the bow/aft and starboard/port dimension
     * differences, turned by course over ground, or true heading as a fallback. Example: bow 150,
     * aft 50, port 10, starboard 20 gives a range of 0.5×√(100²+10²) ≈ 50.25 m and bearingOffset =
     * atan2(50, 5) ≈ 1.471 rad. At course 90° that is 0.0997 rad, reversed to about 185.7°. Each
     * call moves location again, so calling it twice doubles the shift.
     */
    public void applyOffset() {
        if (!AppUtils.hasDimensions(this))
            return;

        double latOffset = dimBow - dimAft;
        double lonOffset = dimStarboard - dimPort;

        double rangeOffset = 0.5 * Math.sqrt(Math.pow(latOffset, 2) + Math.pow(lonOffset, 2));

        double sternToBowM = 0.5 * (dimBow - dimAft);
        double portToStarboardM = 0.5 * (dimStarboard - dimPort);

        double bearingOffset = Math.atan2(sternToBowM, portToStarboardM);

        // With neither a valid course nor a heading this stays 0, so the reversed bearing below is
        // 180°.
        double bearingRads = 0.0;

        if (AppUtils.hasValidCourse(this)) {
            double headingRads = courseOverGround * Math.PI / 180.0;
            bearingRads = headingRads - bearingOffset;
            if (bearingRads < 0)
                bearingRads += 2 * Math.PI;
        }
        else if (AppUtils.isUnidentifiedWithHeading(this)) {
            double headingRads = trueHeading * Math.PI / 180.0;
            bearingRads = headingRads - bearingOffset;
            if (bearingRads < 0)
                bearingRads += 2 * Math.PI;
        }

        double bearingReverse = bearingRads - Math.PI;
        if (bearingReverse < 0)
            bearingReverse += 2 * Math.PI;

        double bearingDegs = bearingReverse * 180.0 / Math.PI;


        location = AppUtils.offsetLocation(location, rangeOffset, bearingDegs);
    }

    /**
     * Passes the argument as shipA and this annotation as shipB.
     */
    public GeoResult closestApproachTo(ShipAnnotation ship0) {
        return ShipAnnotation.closestApproach(ship0, this);
    }

    int defaultColor() {
        return Color.DKGRAY;
    }

    /**
     * Closest point of approach between two moving targets. Each rejected case returns the default
     * of 10000 m, -1 s and bearing 0: a null ship, implausible speed, accuracy ≤ 0 or > 400, or
     * shipB.range over 100000. Both positions are projected by their ageSeconds caps. r is B
     * relative to A (x north, y east) and v is B's velocity minus A's; time to closest approach is
     * −(r·v)/|v|² and miss distance is |r|·sin of the angle between them.
     */
    public static GeoResult closestApproach(ShipAnnotation shipA, ShipAnnotation shipB) {
        GeoResult result = new GeoResult(10000.0, -1L, 0.0);

        long secondsPrevious = 0L;
        long secondsPresent = 0L;

        if (shipA == null || shipB == null)
            return result;

        if (shipA.isSpeedInvalid()) {
            return result;
        }

        if (shipA.location.getAccuracy() <= 0.0f || shipB.location.getAccuracy() <= 0.0f) {
            return result;
        }

        if (shipA.location.getAccuracy() > 400.0f || shipB.location.getAccuracy() > 400.0f) {
            return result;
        }

        if (shipB.isSpeedInvalid()) {
            return result;
        }

        if (shipB.range > 100000) {
            return result;
        }

        secondsPresent = ShipAnnotation.ageSeconds(shipB.location.getTime(),shipB);
        secondsPrevious = ShipAnnotation.ageSeconds(shipA.location.getTime(),shipA);

        Location b1 = ShipAnnotation.predictedLocation(secondsPresent, shipB);
        Location b0 = ShipAnnotation.predictedLocation(secondsPrevious, shipA);

        float rangeDifference = AppUtils.distanceMeters(b0,b1);
        // Positions under 1 m apart count as already at the closest point: zero seconds and zero
        // distance.
        if (rangeDifference < 1.0) {
            result.secondsToClosest = 0L;
            result.distanceMetres = 0.0;
            return result;
        }

        float angleDifference = AppUtils.bearingDegrees(b0,b1);

        double x0 = rangeDifference * Math.cos(Math.PI*angleDifference/(180.0));
        double y0 = rangeDifference * Math.sin(Math.PI*angleDifference/(180.0));
        double z0 = 0.0;

        double vs0 = shipA.location.getSpeed();
        double vs1 = shipB.location.getSpeed();

        double sog0x = vs0 * Math.cos(Math.PI*shipA.location.getBearing()/(180.0));
        double sog0y = vs0 * Math.sin(Math.PI*shipA.location.getBearing()/(180.0));
        double sog0z = 0.0;

        double sog1x = vs1 * Math.cos(Math.PI*shipB.location.getBearing()/(180.0));
        double sog1y = vs1 * Math.sin(Math.PI*shipB.location.getBearing()/(180.0));
        double sog1z = 0.0;

        double rdx = sog1x - sog0x;
        double rdy = sog1y - sog0y;
        double rdz = sog1z - sog0z;

        double absX = Math.sqrt(Math.pow(x0,2) + Math.pow(y0,2) + Math.pow(z0,2));
        double absSog = Math.sqrt(Math.pow(rdx,2) + Math.pow(rdy,2) + Math.pow(rdz,2));
        // With no relative motion the distance never changes, so no approach lies ahead.
        if (absSog == 0.0) {
            result.distanceMetres = absX;
            return result;
        }

        double sogAngleH = Math.acos((x0*rdx + y0*rdy + z0*rdz)/(absX*absSog));
        // Worked case: B 1000 m due east gives r = (0, 1000); A at 5 m/s heading 90° with B still
        // gives v = (0, −5). r·v = −5000 and |v|² = 25, so t = 200 s; the angle is acos(−1) = π
        // and the miss distance is 0. A negative t means the closest point is in the past.
        long secondsToClosest = -Math.round((x0*rdx + y0*rdy + z0*rdz)/Math.pow(absSog,2));

        result.distanceMetres =  absX*Math.sin(sogAngleH);
        result.secondsToClosest = secondsToClosest;

        result.relativeBearing = 0.0;
        // Relative bearing is only computed for a future approach: the bearing from A to B at that
        // moment minus A's course, wrapped into 0–360.
        if (result.secondsToClosest >= 0) {
            Location at0 = ShipAnnotation.extrapolate(result.secondsToClosest, shipA);
            Location at1 = ShipAnnotation.extrapolate(result.secondsToClosest, shipB);
            float from0 = at0.bearingTo(at1);
            float from1 = shipA.location.getBearing();
            float relativeBearing = from0 - from1;
            if (relativeBearing < 0.0f) {
                relativeBearing = (float) (relativeBearing + 360.0);
            }
            result.relativeBearing = relativeBearing > 360.0 ? (float) (relativeBearing - 360.0) : relativeBearing;
        }

        return result;
    }

    /**
     * Same projection as closestApproach, with no validity checks; returns the bearing from A to B
     * in degrees and the distance in metres.
     */
    public static BearingRange bearingAndRange(ShipAnnotation shipA, ShipAnnotation shipB) {
        Location b1 = ShipAnnotation.predictedLocation(ShipAnnotation.ageSeconds(shipB.location.getTime(), shipB), shipB);
        Location b0 = ShipAnnotation.predictedLocation(ShipAnnotation.ageSeconds(shipA.location.getTime(), shipA), shipA);
        float rangeDifference = AppUtils.distanceMeters(b0, b1);
        float angleDifference = AppUtils.bearingDegrees(b0, b1);
        return new BearingRange(angleDifference, rangeDifference);
    }

    /**
     * Turns tinting off for type codes 30 and 51, SARTs, and the Anchor, MOB, 99, 00 and 111
     * markers. The last three match the whole string here, whereas isTrackable and iconResId match
     * them as prefixes. colorForType returns 0 for codes 30 and 51, and a MULTIPLY filter with
     * colour 0 zeroes every channel, alpha included.
     */
    boolean shouldTint() {
        int shipType = shipTypeCode;
        String mmsi = this.mmsi;

        boolean result = true;

        if (shipType == 30)//fishing
            result = false;
        if (shipType == 51)//s&r
            result = false;

        if (isSart())
            result = false;

        if (!AppUtils.isNullOrEmpty(mmsi)) {
            if (mmsi.equalsIgnoreCase("Anchor"))
                result = false;
            if (mmsi.equalsIgnoreCase("MOB"))
                result = false;
            if (mmsi.equalsIgnoreCase("99"))
                result = false;
            if (mmsi.equalsIgnoreCase("00"))
                result = false;
            if (mmsi.equalsIgnoreCase("111"))
                return false;
        }

        return result;
    }

    /**
     * The Anchor marker wins over the type code. Specific codes 30–37 and 51 come next, then
     * ranges checked in rising order. For example, 35 gives dark gray, 38 light gray, 45 yellow,
     * 70 green, 84 red, and 95 or any negative code light gray.
     */
    int colorForType() {
        int shipType = shipTypeCode;

        if (mmsi != null && mmsi.compareToIgnoreCase("Anchor")==0) {
            return Color.GREEN;
        }


        switch(shipType)
        {
            case 30://fishing
                return 0;
            case 31:
            case 32:
                return COLOR_ORANGE;//towing
            case 33://dredging
                return COLOR_DARK_ORANGE;
            case 34://diving ops
                return COLOR_CYAN;
            case 35://military ops
                return Color.DKGRAY;
            case 36://sailing
                return Color.WHITE;
            case 37://pleasure craft
                return Color.MAGENTA;
            case 51://s&r
                return 0;
        }

        if (shipType <= 19)
            return Color.LTGRAY;//reserved
        if (shipType <= 29)
            return Color.LTGRAY;//wig
        if (shipType <= 39)
            return Color.LTGRAY;//reserved
        if (shipType <= 49)
            return Color.YELLOW;//hsc
        if (shipType <= 59)
            return COLOR_ORANGE;//not used, specials
        if (shipType <= 69)
            return Color.BLUE;//passenger
        if (shipType <= 79)
            return Color.GREEN;//cargo
        if (shipType <= 89)
            return Color.RED;//tanker
        return Color.LTGRAY; //rest are "no extra"
    }

    /**
     * Case-insensitive comparison; other and its shipKey must be non-null.
     */
    public boolean sameKey(ShipAnnotation other)
    {
        return shipKey.compareToIgnoreCase(other.shipKey) == 0;
    }

    /**
     * The only place in this class that recomputes the aircraft and SART flags from a new MMSI.
     */
    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
        aircraftMmsi = isAircraftMmsi(this.mmsi);
        sartMmsi = isSartMmsi(this.mmsi);
    }

    /**
     * Returns false in every case.
     */
    boolean canShowOn(Context context) {

        return false;
    }

    /**
     * Passes rateOfTurnAverage as a float to AppUtils.formatDistance.
     */
    public String formatRateOfTurn() {
        return AppUtils.formatDistance((float)rateOfTurnAverage);
    }

    /**
     * Reads longitude on a 0–360 scale. Values strictly between 0 and 180 get an S suffix, e.g. 90
     * becomes "90°S". Values strictly between 180 and 360 are shown as 360 minus the value with a
     * P suffix, e.g. 270 becomes "90°P". Exactly 0 or 180, negatives, and values of 360 or more
     * get no suffix. Locale.US fixes the digit format.
     */
    public String formatLongitude() {

        String longitudeText = String.format(Locale.US,"%.0f°",(float)longitude);
        if (this.longitude > 0.0 && this.longitude < 180.0) {

            longitudeText = String.format(Locale.US,"%.0f°S",(float)this.longitude);
        }
        else if (this.longitude > 180.0 && this.longitude < 360.0) {

            longitudeText = String.format(Locale.US,"%.0f°P",360.0-(float)this.longitude);
        }
        return longitudeText;
    }

    /**
     * True only for the codes "mt" or "ca", in any letter case.
     */
    public boolean isSpecialCountry() {
        if (AppUtils.isNullOrEmpty(countryCode))
            return false;
        if (countryCode.compareToIgnoreCase("mt") == 0 || countryCode.compareToIgnoreCase("ca") == 0)	{
            return true;
        }
        return false;
    }

    public boolean isAnchor() {
        if (mmsi != null)
            return mmsi.equalsIgnoreCase("Anchor");
        return false;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which calls readFromParcel.
     */
    public static final Creator<ShipAnnotation> CREATOR = new Creator<ShipAnnotation>() {
        @Override
        public ShipAnnotation createFromParcel(Parcel in) {
            return new ShipAnnotation(in);
        }

        @Override
        public ShipAnnotation[] newArray(int size) {
            return new ShipAnnotation[size];
        }
    };

    float defaultScale()
    {
        return 1.0f;
    }

    /**
     * A null location counts as invalid. Otherwise a Location speed strictly above 526 m/s for
     * aircraft, or 52.6 m/s for others, is rejected. For example, 60 m/s is invalid for a ship but
     * valid for an aircraft.
     */
    public boolean isSpeedInvalid() {
        if (location == null) {
            return true;
        }
        if (isAircraft()) {
            return location.getSpeed() > 526.0f;
        }
        return location.getSpeed() > 52.6f;
    }

    /**
     * Width and height scale factors produced by the sizing methods; it is an inner class, so
     * instances come from methods of an annotation.
     */
    public class ImageSize {
        float width;
        float height;
    }

    /**
     * With paid access or live view on, this returns a projected copy: elapsed seconds capped by
     * ageSeconds, so slow or invalid-speed targets get a cap of 0. Zero seconds still gives a
     * fresh copy stamped with now, unless the speed is invalid. Otherwise the stored location
     * object itself is returned, not a copy.
     */
    public Location locationForDisplay(Context context) {
        Location loc;
        if (Prefs.hasPaidAccess(context) || Prefs.isLiveViewEnabled(context)) {
            long maxAge;
		    loc = location;
		    long now = System.currentTimeMillis() - ServerClock.getClockOffset() * 1000L;
		    long age = -(loc.getTime() - now) / 1000L;
            maxAge = ageSeconds(loc.getTime(), this);

		    if (age > maxAge) {
		    	age = maxAge;
		    }
            loc = extrapolate(age, this);
        } else {
            loc = location;
        }
        return loc;
    }

    /**
     * Whole days are checked first, then whole hours, both floored. For example, 30 h gives "Last
     * update 1 day ago", 90 min gives "1 hour ago", and anything under an hour gives "Last update
     * 0 hours ago".
     */
    public String describeLastUpdate()
    {

        long now = System.currentTimeMillis() - ServerClock.getClockOffset() * 1000L;
        long age = now - location.getTime();

        long secMillis = age / 1000;
        float minutesF = secMillis/60.0f;
        float hoursF = minutesF/60.0f;
        float daysF = hoursF/24.0f;

        int days = (int) Math.floor(daysF);

        if (days == 1)
            return "Last update 1 day ago";

        if (days > 1)
            return "Last update " + days + " days ago";

        int hours = (int) Math.floor(hoursF);

        if (hours == 1)
            return "Last update 1 hour ago";

        if (hours <= 24)
            return "Last update " + hours + " hours ago";

        return "";
    }

    /**
     * With no projection or an untrackable target, the size is fixed. A bitmap wider than 128 px
     * is scaled to 32 dp × the icon size preference ÷ its width; a narrower one uses the
     * preference as is. Otherwise zoom-based sizing applies, and premium users get the range-based
     * size when it is larger in either dimension.
     */
    public ImageSize computeIconSize(Context context, Bitmap bitmap, Projection projection) {

        float baseSize = 32;
        float iconScale = Prefs.getScaledIconSize(context);

        ImageSize zoomIconSize, rangeIconSize;

        ImageSize iconSize = new ImageSize();
        iconSize.width = 1.0f;
        iconSize.height = 1.0f;//same as width

        if (projection == null || !isTrackable())
        {
            if (bitmap.getWidth() > 128)
            {

               zoomIconSize = new ImageSize();
               zoomIconSize.width = baseSize * iconScale * context.getResources().getDisplayMetrics().density / bitmap.getWidth();
               zoomIconSize.height = zoomIconSize.width;//same as width

               return zoomIconSize;
            }
             iconSize.width = iconScale;
             iconSize.height = iconScale;//same as width
             return iconSize;
         }

        zoomIconSize = sizeByZoom(context, bitmap);

        if (!Prefs.isPremium(context))
            return zoomIconSize;

        rangeIconSize = sizeByRange(context, bitmap, projection);

        if (rangeIconSize.width > zoomIconSize.width || rangeIconSize.height > zoomIconSize.height)
            return rangeIconSize;

        return zoomIconSize;
    }

    /**
     * Sizes the icon from the ship's real dimensions times scaleFactor, divided by the bitmap's
     * pixel size. A length under 1 becomes 100, and 1–4 becomes 5. A missing beam follows the
     * bitmap's aspect ratio, then is held to at least length/5 and at least 2. Example: length 0,
     * width 0, bitmap 64×32 gives length 100 and beam 50.
     */
    ImageSize sizeByRange(Context context, Bitmap bitmap, Projection projection) {
        float width;
        float height;

        float sizeMin = scaleFactor(projection);

        float bmWidth = bitmap.getWidth();
        float bmHeight = bitmap.getHeight();

        float bmShipWidth = length;
        float bmShipHeight = this.width;

        if (bmShipWidth < 1.0f)
            bmShipWidth = 100.0f;

        if (bmShipWidth < 5.0f)
            bmShipWidth = 5.0f;

        if (bmShipHeight < 1.0f) {
            bmShipHeight = bmShipWidth * bmHeight / bmWidth;
        }

        float length0 = bmShipWidth / 5.0f;

        if (bmShipHeight < length0)
            bmShipHeight = length0;

        if (bmShipHeight < 2.0f)
            bmShipHeight = 2.0f;

        width = bmShipWidth;
        height = bmShipHeight;

        width *= sizeMin;
        width /= bmWidth;

        height *= sizeMin;
        height /= bmHeight;

        ImageSize iconSize = new ImageSize();
        iconSize.width = width;
        iconSize.height = height;
        return iconSize;
    }

    /**
     * Same dimension fallbacks as sizeByRange, but width grows with log10 of length: length 100
     * gives scale 2.6/2 + 0.3 = 1.6, length 10 gives 0.95. Height keeps the beam/length ratio,
     * then is multiplied by the bitmap's width/height so the factor applies along the bitmap's
     * height axis. Example: length 200 and width 32 lift the beam to 40, giving heightTo = 0.2 ×
     * widthTo.
     */
    ImageSize sizeByZoom(Context context, Bitmap bitmap) {
        float width;
        float height;

        float bmWidth = bitmap.getWidth();
        float bmHeight = bitmap.getHeight();

        float bmShipWidth = length;
        float bmShipHeight = this.width;

        if (bmShipWidth < 1.0f)
            bmShipWidth = 100.0f;

        if (bmShipWidth < 5.0f)
            bmShipWidth = 5.0f;

        if (bmShipHeight < 1.0f) {
            bmShipHeight = bmShipWidth * bmHeight / bmWidth;
        }

        float length0 = bmShipWidth / 5.0f;

        if (bmShipHeight < length0)
            bmShipHeight = length0;

        if (bmShipHeight < 2.0f)
            bmShipHeight = 2.0f;

        float baseSize = 32;
        float easeScale = (float) Math.log10(bmShipWidth) * 1.3f;
        float scale = easeScale / 2.0f + 0.3f;
        float xScale = (baseSize * Prefs.getIconScale(context) * context.getResources().getDisplayMetrics().density / bitmap.getWidth());
        float widthTo = scale * xScale;
        float heightTo = widthTo * (bmShipHeight / bmShipWidth);

        float scalex = widthTo;
        float scaley = heightTo * ((float) bitmap.getWidth() / bitmap.getHeight());

        width = scalex;
        height = scaley;

        ImageSize iconSize = new ImageSize();
        iconSize.width = width;
        iconSize.height = height;
        return iconSize;
    }

    /**
     * Marker MMSIs are never trackable: Anchor, MOB, SART, and the prefixes 99, 00 and 111. Any
     * other target, including one with no MMSI, is trackable when its length is at least 1.
     */
    public boolean isTrackable() {
		String mmsi = this.mmsi;
        int navStatus = this.navStatus;

		boolean status = !isStationaryStatus(navStatus);

        if (!AppUtils.isNullOrEmpty(this.mmsi)) {

            boolean isAnchor = mmsi.equalsIgnoreCase("Anchor");
            if (isAnchor)
                return false;

            boolean isMob = mmsi.equalsIgnoreCase("MOB");
            if (isMob)
                return false;

            if (isSart())
                return false;

            boolean isBeacon = mmsi.startsWith("99");
            if (isBeacon)
                return false;

            boolean isPosition = mmsi.startsWith("00");
            if (isPosition)
                return false;

            boolean isSar = mmsi.startsWith("111");
            if (isSar)
                return false;
		}

		boolean tooShort = length < 1.0;
		return !tooShort;
	}

    /**
     * MMSI prefixes and SART override the type code. Code 51 is caught by the first switch before
     * the 50–59 block. Unlisted codes get range text, e.g. 38 gives "Reserved 38" and 57 gives
     * "Local Vessel"; codes of 100 or more, and 19 or below, give an empty string.
     */
    public String typeText() {

        if (!AppUtils.isNullOrEmpty(mmsi)) {
            if (mmsi.startsWith("99"))
                return "Navigation aid";

            if (mmsi.startsWith("00"))
                return "Shore Station";
            if (mmsi.startsWith("111"))
                return "SAR Aircraft";
            if (isSart())
                return "SART Alarm";
        }

        int shipType = shipTypeCode;
        switch (shipType) {
            case 30:
                return "Fishing";
            case 31:
            case 32:
                return "Towing";
            case 33:
                return "Dredging";
            case 34:
                return "Diving ops";
            case 35:
                return "Military ops";
            case 36:
                return "Sail";
            case 37:
                return "Pleasure Craft";
            case 51:
                return "Search & Rescue";
        }

        if (shipType <= 19)
            return "";//reserved
        if (shipType <= 29)
            return "Wing in ground";//wig
        if (shipType <= 39)
            return String.format("Reserved %d", shipType);//reserved
        if (shipType <= 49)
            return "High Speed Craft";//hsc
        if (shipType <= 59) {
            switch (shipType) {
                case 50:
                    return "Pilot Vessel";
                case 52:
                    return "Tug";
                case 53:
                    return "Port Tender";
                case 54:
                    return "Anti-pollution";
                case 55:
                    return "Law Enforcement";
                case 56:
                case 57:
                    return "Local Vessel";
                case 58:
                    return "Medical Transport";
                case 59:
                    return "Noncombatant ship";
            }
            return String.format("Undefined %d", shipType);//not used, specials
        }
        if (shipType <= 69)
            return "Passenger/Cruise";//passenger
        if (shipType <= 79)
            return "Cargo";//cargo
        if (shipType <= 89)
            return "Tanker";//tanker
        if (shipType <= 99)
            return "Other type";
        return ""; //rest are "no extra"
    }

    public String statusText() {
        int navStatus = this.navStatus;

        // Codes 14 and 15 read as SART ACTIVE or SART TEST only for SART MMSIs; codes 9–13 and
        // anything else not listed read Unknown.
        switch(navStatus) {
            case 0:
                return "Under way using engine";
            case 1:
                return "At anchor";
            case 2:
                return "Not under command";
            case 3:
                return "Restricted manoeuverability";
            case 4:
                return "Constrained by her draught";
            case 5:
                return "Moored";
            case 6:
                return "Aground";
            case 7:
                return "Engaged in Fishing";
            case 8:
                return "Under way sailing";
            case 14:
                if (this.isSart())
                    return "SART ACTIVE";
                return "Not defined";
            case 15:
                if (this.isSart())
                    return "SART TEST";
                return "Not defined";
			default:
				return "Unknown";
        }
	}

    /**
     * Draws the chosen drawable centred on a square transparent canvas whose side is the bitmap's
     * width. It is rotated about the centre by course over ground plus 90° and tinted only when
     * shouldTint allows. For example, course 300 gives 390, which wraps to 30°.
     */
    Drawable createIcon(Context context) {
		
		// Rotate the icon to the course over ground plus 90 degrees
		
		int resId = iconResId();

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		int max = bitmap.getWidth();

		Bitmap bmp = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0);

		Canvas canvas = new Canvas(bmp);
		
		Matrix m = new Matrix();
        double heading = courseOverGround + 90.0;
        if (heading > 360.0)
            heading -= 360.0;
		m.setRotate((float)heading, canvas.getWidth()/2, canvas.getHeight()/2);
		canvas.setMatrix(m);
		
	    Paint paint = new Paint();
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(colorForType(), PorterDuff.Mode.MULTIPLY);
		if (shouldTint())
			paint.setColorFilter(colorFilter);
		canvas.setMatrix(m);
	    canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth())/2, (canvas.getHeight() - bitmap.getHeight())/2, paint);

		return new BitmapDrawable(bmp);
	}

    /**
     * Marker MMSIs are checked first, in priority order. Then type 51 uses the tug shape and type
     * 30 the fishing shape. Stationary status, status 15 or an implausible speed fall back to the
     * small circle, and the ship shape is left for moving targets only.
     */
    public int iconResId() {

        int navStatus = this.navStatus;
        String mmsi = this.mmsi;
        int shipType = this.shipTypeCode;
        boolean isStill = isStationaryStatus(navStatus);

        if (!AppUtils.isNullOrEmpty(this.mmsi)) {
            boolean isAnchor = mmsi.equalsIgnoreCase("Anchor");
            if (isAnchor)
                return R.drawable.ic_auto_shape_beacon;

            boolean isMob = mmsi.equalsIgnoreCase("MOB");
            if (isMob)
                return R.drawable.ic_auto_shape_mob;

            if (isSart())
                return R.drawable.ic_auto_shape_breadcrumb;

            boolean isBeacon = mmsi.startsWith("99");
            if (isBeacon)
                return R.drawable.ic_auto_shape_navigation;
            boolean isPosition = mmsi.startsWith("00");
            if (isPosition)
                return R.drawable.ic_auto_shape_land_station;
            boolean isSar = mmsi.startsWith("111");
            if (isSar)
                return R.drawable.ic_auto_shape_sar;
        }

        int resId = R.drawable.ic_auto_shape_small_circle;
        if (shipType == 51) {//s&r
            resId = R.drawable.ic_auto_shape_tug;
        }
        else if (shipType == 30) {//fishing
            resId = R.drawable.ic_auto_shape_fishing;
        }
        else if (isStill) {
            resId = R.drawable.ic_auto_shape_small_circle;
        }
        else if ( navStatus == 15 ) {
            resId = R.drawable.ic_auto_shape_small_circle;
        }
        else if ( isSpeedInvalid()) {
            resId = R.drawable.ic_auto_shape_small_circle;
        }
        else {
            resId = R.drawable.ic_auto_shape_ship;//boat
        }

        return resId;
    }

    /**
     * Writes fields in the order readFromParcel reads them; a new field must be added at the same
     * position in both. Null dates are written as 0 and come back as null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(shipKey);
        out.writeParcelable(location,flags);
        out.writeString(shipName);
        out.writeString(countryCode);
        out.writeString(mmsi);
        out.writeByte((byte)(aircraftMmsi ? 1 : 0));
        out.writeByte((byte)(sartMmsi ? 1 : 0));
        out.writeString(bbsiId);
        if (reportDate != null)
            out.writeLong(reportDate.getTime());
        else
            out.writeLong(0L);
        out.writeLong(reportTimeMillis);
        out.writeByte((byte)(historic ? 1 : 0));
        out.writeInt(shipTypeCode);
        out.writeDouble(courseOverGround);
        out.writeDouble(speed);
        out.writeDouble(accuracyMetres);
        out.writeString(destination);
        out.writeString(callSign);
        out.writeString(imo);
        out.writeInt(navStatus);
        out.writeInt(personsOnBoard);
        out.writeDouble(trueHeading);
        out.writeInt(length);
        out.writeInt(width);
        out.writeInt(dimPort);
        out.writeInt(dimStarboard);
        out.writeInt(dimAft);
        out.writeInt(dimBow);
        out.writeDouble(draught);
        if (eta != null)
            out.writeLong(eta.getTime());
        else
            out.writeLong(0L);
        if (firstSeen != null)
            out.writeLong(firstSeen.getTime());
        else
            out.writeLong(0L);
        out.writeString(region);
        out.writeString(group);
        out.writeDouble(range);
        out.writeFloat(heading);
        out.writeLong(timestamp);
        out.writeDouble(rateOfTurnAverage);
        out.writeDouble(longitude);
        out.writeDouble(rateOfTurn);
    }

    /**
     * Used by CREATOR; the field defaults above apply first and are then overwritten from the
     * parcel.
     */
    public ShipAnnotation(Parcel in) {
        readFromParcel(in);
    }
}
