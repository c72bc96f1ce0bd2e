/*
 * Static helpers shared across the app: rhumb-line distance, bearing and offset on Location, a
 * great-circle midpoint, map pixel scaling, text for positions, distances, dates and durations,
 * share intents, package and version queries, preference-backed flags, an HTTPS client with a
 * blocking GET, and push-token registration. Apart from the default SharedPreferences and a few
 * static fields, the methods keep nothing between calls. Token registration has an order:
 * registerFcmTokenIfPossible saves the token and either sends it or raises pendingFcmRegistration,
 * and a later registerFcmTokenIfNeeded clears that flag and sends the saved token. fetch builds
 * its client through createTlsClient.
 */
package com.zallalix.boatwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;

import com.google.android.gms.maps.Projection;

/**
 *
 * Cross-app utils.
 *
 */

public abstract class AppUtils {

	/**
	 * Whitespace-only text counts as not empty; only null and zero length return true.
	 */
	public static boolean isNullOrEmpty(String text)
	{
		if (text == null) {
			return true;
		}
		if (text.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * A fix passes only with in-range coordinates and an accuracy strictly between 0 and 200
	 * metres. A Location without accuracy reports 0, so it fails.
	 */
	public static boolean isValidFix(Location location)
	{
		return location != null &&
				Math.abs(location.getLatitude()) <= 90.0 &&
				Math.abs(location.getLongitude()) <= 180.0 &&
				location.getAccuracy() > 0 &&
				location.getAccuracy() < 200.0;
	}

	/**
	 * Spherical midpoint of the great circle between the two points. Longitudes are measured from
	 * the first point, so the result's longitude is long1 plus an angle from atan2.
	 */
	public static LatLng greatCircleMidpoint(LatLng latLng1, LatLng latLng2) {
		double longitude1 = latLng1.longitude;
		double longitude2 = latLng2.longitude;
		double latitude1 = latLng1.latitude;
		double latitude2 = latLng2.latitude;

		double longDiff = Math.toRadians(longitude2 - longitude1);
		double lat1 = Math.toRadians(latitude1);
		double lat2 = Math.toRadians(latitude2);
		double long1 = Math.toRadians(longitude1);

		double x = Math.cos(lat2) * Math.cos(longDiff);
		double y = Math.cos(lat2) * Math.sin(longDiff);
		// The latitude comes from the summed sines over the horizontal length of the summed
		// vectors. That length is (cos lat1 + x, y).
		double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + x) * (Math.cos(lat1) + x) + y * y));
		double lon3 = long1 + Math.atan2(y, Math.cos(lat1) + x);

		return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
	}

	public static LatLng toLatLng(Location location) {
		if (location == null) {
			return null;
		}
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	public static Location toLocation(LatLng latLng) {
		if (latLng == null) {
			return null;
		}
		// The location has an empty provider and an accuracy of 1, so it passes isValidFix. Its
		// time is the device clock minus the ServerClock offset.
		Location loc = new Location("");
		loc.setLatitude(latLng.latitude);
		loc.setLongitude(latLng.longitude);
		loc.setTime(System.currentTimeMillis() - ServerClock.getClockOffset());
		loc.setAccuracy(1);
		return loc;
	}


    /**
     * Rhumb-line (constant-bearing) distance on a sphere. The latitude change and a
     * latitude-scaled longitude change are combined as a flat right triangle in radians, then
     * multiplied by the mean earth radius.
     */
    public static float distanceMeters(Location point1, Location point2) {
        double lat1 = Math.toRadians(point1.getLatitude());
        double long1 = Math.toRadians(point1.getLongitude());
        double lat2 = Math.toRadians(point2.getLatitude());
        double long2 = Math.toRadians(point2.getLongitude());
        double dLat = lat2 - lat1;
        double dLong = long2 - long1;

        double a, lat_r;
        // The ratio of the latitude change to the stretched Mercator latitude change scales the
        // longitude change. When both latitudes are equal this is 0/0, which gives NaN.
        lat_r = dLat / Math.log(Math.tan((lat2/ 2.0) + (Math.PI / 4.0)) / Math.tan((lat1 / 2.0) + (Math.PI / 4.0)));

        // For an east-west course the scale factor reduces to the cosine of the shared latitude.
        if (Double.isNaN(lat_r) || Double.isInfinite(lat_r)) { // case of lat1 = lat2
            lat_r = Math.cos(lat1);
        }

        // Takes the shorter way across the antimeridian. A change of +350° (6.109 rad) becomes
        // -(2π - 6.109) = -0.175 rad, which is -10°.
        if (Math.abs(dLong) > Math.PI) {
            if (dLong > 0.0) {
                dLong = -(2.0 * Math.PI - dLong);
            }
            else {
                dLong = (2.0 * Math.PI + dLong);
            }
        }

        a = Math.sqrt(dLat * dLat + lat_r * lat_r * dLong * dLong);

        final double mean_radius = 6371009.0; // m
        double ret = a * mean_radius;
        return (float) ret;
	}

	/**
	 * Constant rhumb-line bearing from start to end, in degrees clockwise from north, within [0,
	 * 360).
	 */
	public static float bearingDegrees(Location startPoint, Location endPoint) {
		double lat1 = Math.toRadians(startPoint.getLatitude());
		double lat2 = Math.toRadians(endPoint.getLatitude());
		double long1 = Math.toRadians(startPoint.getLongitude());
		double long2 = Math.toRadians(endPoint.getLongitude());

		// Stretched Mercator latitude difference. It is the north component passed to atan2 below.
		double mpp = Math.log(Math.tan(lat2 / 2 + Math.PI / 4)
				/ Math.tan(lat1 / 2 + Math.PI / 4));

		double dLong = long2 - long1;

		if (Math.abs(dLong) > Math.PI) {
			if (dLong > 0) {
				dLong = -(2 * Math.PI - dLong);
			} else {
				dLong = (2 * Math.PI + dLong);
			}
		}

		// atan2 gives -180..180. Adding 360 and taking the remainder maps it to 0..360. Due west:
		// atan2(negative, 0) = -90, which becomes 270.
		return (float)((Math.toDegrees(Math.atan2(dLong, mpp)) + 360) % 360);
	}


	/**
	 * Plain-text send intent with a fixed subject and body. FLAG_ACTIVITY_NEW_DOCUMENT lets the
	 * receiving activity open as its own document task.
	 */
	static Intent createShareAppIntent() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Boat Watch");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "I'm using Boat Watch, a free app for Android, iOS and Mac, to find and follow ships: http://app.example");
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		return emailIntent;
	}

	/**
	 * ann must not be null. Only its name and mmsi are used.
	 */
	static Intent createShipShareIntent(ShipAnnotation ann) {
		return buildShipShareIntent(ann.shipName, ann.mmsi);
	}
	static Intent buildShipShareIntent(String shipName, String mmsi) {
		String body = "I'm using Boat Watch, a free app for Android, iOS and Mac, to find and follow ships.\n\n";
		// A null or empty name falls back to generic wording.
		if (shipName != null && shipName.length() > 0) {
			body += "Follow " + shipName;
		}
		else
		{
			body += "Follow this ship";
		}
		body += " live with the Boat Watch app: ";
		body += "http://links.example/app";
		body += "\n\n";
		// The web line is added only when an mmsi is present. Otherwise the body ends with the
		// blank line.
		if (mmsi != null && mmsi.length() > 0) {
			body += "Or on the web at http://web.example/see/" + mmsi;
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Boat Watch");
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		return emailIntent;
	}

	/**
	 * The same-day test compares year, month and day from the deprecated Date getters, in the
	 * device's time zone. "h:mmaa" is 12-hour time with an AM/PM marker.
	 */
	static CharSequence formatDate(Date time) {
		if (time == null) {
			return "Unknown date";
		}
		Date now = new Date();
		// Same day: show only the time, otherwise include the date.
		if (now.getYear() == time.getYear() && now.getMonth() == time.getMonth() && now.getDate() == time.getDate()) {
			// Show time
			return android.text.format.DateFormat.format("h:mmaa", time.getTime());
		}
		else {
			// Show the date.
			return android.text.format.DateFormat.format("dd/MM h:mmaa", time.getTime());
		}
	}

	/**
	 * The same same-day rule as formatDate, but older times include a two-digit year. A time from
	 * another year on the same calendar day still gets the long format.
	 */
	static CharSequence formatTime(long time) {
		Date dt = new Date(time);
		Date now = new Date();
		String format = "dd/MM/yy h:mmaa";
		if ((now.getYear() == dt.getYear()) &&
				(now.getMonth() == dt.getMonth()) &&
				(now.getDate() == dt.getDate())) {
			// Same day
			format = "h:mmaa";
		}
		return android.text.format.DateFormat.format(format, time);
	}

	/**
	 * Truncates to whole seconds before splitting. 3,725,000 ms gives 3725 s, which is "1h 2m 5s "
	 * with a trailing space.
	 */
	static CharSequence formatDuration(long durationMs) {
		long durationSec = durationMs / 1000;
		boolean negative = false;
		// Integer division truncates toward zero, so -500 ms becomes 0 s and is not marked
		// negative. -61,000 ms gives "-1m 1s ".
		if (durationSec < 0) {
			negative = true;
			durationSec = -durationSec;
		}

		long sec = durationSec % 60;
		long tempMin = durationSec / 60;
		long min = tempMin % 60;
		long hour = tempMin / 60;

		String ret = "";
		if (negative) {
			ret = "-";
		}

		if (hour > 0) {
			ret += hour + "h ";
		}
		// Lower units are printed once a higher unit is present, even when they are zero: 7200 s
		// gives "2h 0m 0s ". Less than one second gives "".
		if (min > 0 || hour > 0) {
			ret += min + "m ";
		}

		if (sec > 0 || min > 0 || hour > 0) {
			ret += sec + "s ";
		}
		return ret;
	}

  /**
   * Returns a client that shares base's connection manager and parameters, with "https" on port
   * 443 re-registered in that manager's scheme registry. The registry change is therefore visible
   * through base as well. Any setup failure returns null.
   */
  public static HttpClient createTlsClient(HttpClient base) {
    final String protocol = "TLS";

    try {
      // Platform trust store, used to verify the server's certificate chain
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the platform's default trusted certificates. The
      // first X509TrustManager it offers is kept for the server check below.
      tmf.init((KeyStore) null);
      X509TrustManager platformTrust = null;
      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          platformTrust = (X509TrustManager) tm;
          break;
        }
      }
      final X509TrustManager systemTrustManager = platformTrust;

      SSLContext sc = SSLContext.getInstance(protocol);
      sc.init(
		  null,
          // Check for validty
		  new TrustManager[]{new X509TrustManager() {
		      public void checkClientTrusted(X509Certificate[] chain,
                  String authType) {
		        // Yup, we trust them all
		      }
		      public void checkServerTrusted(X509Certificate[] chain,
                  String authType) throws CertificateException {
                // Any failure, from the leaf's validity period or from the platform chain check,
                // is reported as one CertificateException. The handshake then fails.
                try {
                  // Check that the cert is valid *today*
                  chain[0].checkValidity();
                  systemTrustManager.checkServerTrusted(chain, authType);
                } catch (Exception e) {
                  throw new CertificateException("Certificate not valid or trusted.");
                }
		      }
		      public X509Certificate[] getAcceptedIssuers() {
		        return null;
		      }
		    }
		  },
		  null);
      // TlsSocketFactory wraps the configured SSLContext so the client's https connections use the
      // server check above.
      TlsSocketFactory ssf = new TlsSocketFactory(sc);

      ClientConnectionManager ccm = base.getConnectionManager();
      SchemeRegistry sr = ccm.getSchemeRegistry();
      sr.register(new Scheme("https", ssf, 443));
      return new DefaultHttpClient(ccm, base.getParams());
    } catch (Exception ex) {
      return null;
    }
  }

	public static String formatPosition(Location currentLocation) {

    return formatCoordinates(currentLocation, false);
	}
	public static String formatPositionLong(Location currentLocation) {
		return formatCoordinates(currentLocation, true);
	}

	/**
	 * Degrees come from an int cast, which truncates toward zero, and minutes from the absolute
	 * remainder times 60. -33.8568 gives degLat -33 and minutes 51.408, printed as "33° 51.408'
	 * S".
	 */
	static String formatCoordinates(Location currentLocation, boolean longDescr) {
		final double lat = currentLocation.getLatitude();
		final double lon = currentLocation.getLongitude();

		int degLat = (int)currentLocation.getLatitude();
		double minLat = Math.abs((currentLocation.getLatitude() - degLat) * 60);
		String latString = String.format(Locale.US, "%d° %1.3f' N", degLat, minLat);
		// The hemisphere is chosen from the double, not from degLat, so -0.5 still reads "0°
		// 30.000' S".
		if (lat < 0) {
			latString = String.format(Locale.US, "%d° %1.3f' S", -degLat, minLat);
		}
		int degLon = (int)currentLocation.getLongitude();
		double minLon = Math.abs((currentLocation.getLongitude() - degLon) * 60);
		String lonString = String.format(Locale.US, "%d° %1.3f' E", degLon, minLon);
		if (lon < 0) {
			lonString = String.format(Locale.US, "%d° %1.3f' W", -degLon, minLon);
		}
		// true joins latitude and longitude with a space, false with a newline. formatPosition
		// therefore gives two lines and formatPositionLong gives one.
		if (longDescr) {
			return String.format(Locale.US, "%s %s", latString, lonString);
		}
		else {
			return String.format(Locale.US, "%s\n%s", latString, lonString);
		}
	}

	// Metres up to 500, nautical miles above
	public static String formatDistance(float meters) {
		String text = String.format(Locale.US, "%.0fm", meters);
		// Exactly 500 stays in metres. 501 m is 501/1852, which prints as "0.3NM".
		if (meters > 500) {
			return String.format(Locale.US, "%.1fNM", meters / 1852.0f);
		}
		return text;
	}

	/**
	 * Passes only when the named response header exists and its value matches case-insensitively.
	 * A missing header is logged at verbose level and returns false.
	 */
	static boolean isGenuineServer(HttpResponse response) {
		Header headers = response.getFirstHeader("PocketMariner-Server");
		if (headers != null &&
				headers.getValue().compareToIgnoreCase("seanav") == 0) {
			return true;
		}

		AppLog.verbose("com.zallalix.boatwatch.Utils", "Failed cafe check !");

		return false;
	}

	protected static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	/**
	 * input must not be null. The digest is taken over the UTF-8 bytes and rendered as 32
	 * lowercase hex characters.
	 */
	public static String md5Hex(String input) {

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}

		byte[] bytes;
        try {
            bytes = md.digest(input.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException uee) {
				throw new RuntimeException("Huh, UTF-8 should be supported?", uee);
        }
		if (bytes == null) {
			return "";
		}
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff turns the signed byte into 0..255. Values below 0x10 get a leading
			// zero, so byte 0x0A gives "0a" and not "a".
			int i = b & 0xff;
			if (i < 0x10) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(i));
		}
		return hex.toString();
	}

	/**
	 * Moves a copy of loc by meters along a constant bearing in degrees. The copy keeps loc's
	 * other fields, and loc itself is left unchanged.
	 */
	public static Location offsetLocation(Location loc, double meters, double bearing) {
		Location newLocation = new Location(loc);
		double R = 6371000; // radius of earth in m
		double brng = Math.PI * bearing / 180.0;
		double lat1 = Math.PI * newLocation.getLatitude() / 180;   //lat in rads
		double lon1 = Math.PI * newLocation.getLongitude() / 180;  // lon in rads
		double angDist = meters / R;

		// The north component of the angular distance adds straight to latitude. The east
		// component is divided by the same Mercator scale factor used in distanceMeters.
		double dLat = angDist * Math.cos(brng);
		double lat2 = lat1 + dLat;
		double lat_r = dLat / Math.log(Math.tan(lat2 / 2 + Math.PI / 4) / Math.tan(lat1 / 2 + Math.PI / 4));
		// A purely east-west move (bearing 90 or 270) has dLat 0. The ratio is then 0/0 and falls
		// back to the cosine of the latitude.
		if (Double.isNaN(lat_r)) { // Case of lat1 = lat2
			lat_r = Math.cos(lat1);
		}

		double dLon = angDist * Math.sin(brng) / lat_r;
		double lon2 = lon1 + dLon;
		// Maps longitude into [-π, π). Java's % keeps the sign of the dividend, so the extra +2π
		// handles negatives. Longitude 3.3 rad gives -2.983 rad, which is about 189° becoming
		// -171°.
		lon2 = ((lon2 + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;

		// Wrap again
		if (Math.abs(lat2) > Math.PI / 2) {
			if (lat2 > 0) {
				lat2 = Math.PI - lat2;
			} else {
				lat2 = -Math.PI - lat2;
			}
		}

		newLocation.setLatitude(lat2 * 180 / Math.PI);
		newLocation.setLongitude(lon2 * 180 / Math.PI);

		return newLocation;
	}

	/**
	 * Straight-line screen distance in whole pixels between the two points under the map's current
	 * projection.
	 */
	public static int pixelDistance(Projection proj, LatLng p1, LatLng p2) {
		Point po1 = toPoint(p1, proj);
		Point po2 = toPoint(p2, proj);
		return (int)Math.sqrt((po1.x - po2.x) * (po1.x - po2.x) + (po1.y - po2.y) * (po1.y - po2.y));
	}

	/**
	 * Measures how many metres half a degree of longitude spans at loc's latitude, then turns
	 * meters into degrees of longitude. At the equator 0.5° is roughly 55.7 km, so 1000 m is about
	 * 0.009°. The pixel length of that eastward offset is returned.
	 */
	public static int metersToPixels(Projection proj, Location loc, float meters) {
		Location loc2 = new Location("");
		loc2.setLatitude(loc.getLatitude());
		loc2.setLongitude(loc.getLongitude() + 0.5);
		double meters2 = meters * (0.5 / loc.distanceTo(loc2));

		return pixelDistance(proj, new LatLng(loc.getLatitude(), loc.getLongitude()),
						new LatLng(loc.getLatitude(), loc.getLongitude() + meters2)
		);
	}

	public static Point toPoint(LatLng latLng, Projection proj) {
		return proj.toScreenLocation(latLng);
	}

	/**
	 * Edges are inclusive. A box with minLat greater than maxLat matches nothing.
	 */
	public static boolean isWithinBounds(double minLat, double minLong, double maxLat, double maxLong, double latitude, double longitude) {
		if (latitude < minLat || latitude > maxLat) {
			return false;
		}
		if (longitude < minLong || longitude > maxLong) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the default Calendar and time zone. When the target month is shorter, Calendar clamps
	 * the day to that month's last day.
	 */
	public static Date addMonths(Date date, int months) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, months);
		return cal.getTime();
	}

	/**
	 * Returns "" when the package lookup fails, unlike getVersionCode, which throws.
	 */
	public static String getVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ignored) {
			return "";
		}
		return info.versionName;
	}

	public static boolean isFreeApp(Context context)
	{
        // Both edition checks are exact, case-sensitive matches on the running package name.
        return (getPackageName(context).compareTo("com.zallalix.boatwatch") == 0);
	}

	public static boolean isProApp(Context context)
	{
		return (getPackageName(context).compareTo("com.zallalix.boatwatchpro") == 0);
	}

	public static String getPackageName(Context context)
	{
		return context.getPackageName();
	}

	/**
	 * Paid access always returns false. Otherwise the result is true only when the first-install
	 * time is known and earlier than m_releaseDate.
	 */
	public static boolean isInstalledBeforeRelease(Context context)
	{
		if (Prefs.hasPaidAccess(context))
		{
			return false;
		}
		Date firstInstall = getFirstInstallDate(context);
		return firstInstall != null && firstInstall.before(m_releaseDate);
	}

    /**
     * NameNotFoundException is the only signal used, so any package the PackageManager can see
     * counts as installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context){
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null when this package's own info can't be read. Callers such as
     * isInstalledBeforeRelease then get false.
     */
    public static Date getFirstInstallDate(Context context)
	{
		long firstInstallTime = 0;
		try
		{
			firstInstallTime = context.getPackageManager()
					.getPackageInfo(getPackageName(context),0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		return new Date(firstInstallTime);
	}

	public static boolean isStationaryNavStatus(int navStatus)
	{
		// Only the three status codes 1, 5 and 6 count as stationary. Every other value, negatives
		// included, returns false.
		return (navStatus == 1 || navStatus == 5 || navStatus == 6);
	}

	public static boolean hasValidCourse(ShipAnnotation ann)
	{
		// A course counts only inside [0, 360) and above 0.7 of Location.getSpeed, which is in
		// metres per second. A slow ship's course is treated as invalid.
		return ann.courseOverGround < 360 && ann.courseOverGround >= 0 && ann.location.getSpeed() > 0.7;
	}

	public static boolean hasDimensions(ShipAnnotation ann)
	{
		// Rejects a zero or negative length, a zero or negative width, and a shape whose bow
		// equals aft and port equals starboard. Bow 10, aft 10, port 2, starboard 2 is rejected,
		// while bow 50, aft 10, port 5, starboard 5 is accepted.
		if ((ann.dimBow == 0 && ann.dimAft == 0) ||
				(ann.dimBow + ann.dimAft) <= 0 ||
				(ann.dimPort + ann.dimStarboard) <= 0 ||
				(ann.dimBow == ann.dimAft && ann.dimPort == ann.dimStarboard))
		{
			return false;
		}
		return true;
	}

	public static boolean isUnidentifiedWithHeading(ShipAnnotation ann)
	{
		// Here 360 itself is accepted as a heading. hasValidHeading below excludes it.
		if (ann.shipTypeCode == 0 && (ann.heading <= 360 && ann.heading >= 0)) {
			return true;
		}
		return false;
	}

	public static void clearActivityState(Activity activity)
	{
	}


	/**
	 * Shared mutable switch. isTestMode ignores its context and returns this value.
	 */
	public static boolean debugLogging = false;

	public static boolean isTestMode(Context context) {
		return debugLogging;
	}

	public static boolean hasValidHeading(ShipAnnotation ann) {
		return ann.trueHeading >= 0 && ann.trueHeading < 360;
	}

	/**
	 * The server setting: when the preference "server_url" holds a scheme and host, such as
	 * http://127.0.0.1:8080, it replaces the scheme and host of the given URL.
	 */
	public static String serverUrl(Context context, String url) {
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
		if (isNullOrEmpty(server)) {
			return url;
		}
		// Trailing slashes are stripped from the setting. Only the leading scheme-and-host part of
		// url is replaced, so path and query are kept. A url without an http or https prefix is
		// returned unchanged.
		return url.replaceFirst("^https?://[^/]+", server.replaceAll("/+$", ""));
	}

	/** GETs the URL on this thread and hands the reply to the handler. */
	public static void fetch(String url, ResponseHandler<String> handler) throws IOException {
		// Each call builds a new client and shuts its connection manager down in finally.
		// Connections are released even when execute or the handler throws.
		HttpClient httpclient = createTlsClient(new DefaultHttpClient());
		try {
			httpclient.execute(new HttpGet(url), handler);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	public static int counter = 0;

	/**
	 * OK only dismisses the dialog. No other action is attached.
	 */
	public static void showAlert(Context ctrl,
								 String title, String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctrl);
		builder.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
				.show();

	}

	/**
	 * Throws a RuntimeException when the package lookup fails. Callers that must not crash use
	 * getVersionCodeOrZero.
	 */
	public static int getVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		return info.versionCode;
	}

	public static int getVersionCodeOrZero(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        }
        catch (PackageManager.NameNotFoundException nnfe)
		{
            return 0;
        }
    }

	/**
	 * Built as package name, "android", version name and version code joined by dots. A failed
	 * lookup gives an empty name and a code of 0.
	 */
	public static String getUserAgent(Context context)
	{
		return context.getPackageName() + ".android." + getVersionName(context) + "." +
				getVersionCodeOrZero(context);
	}

	public static String getAppLabel(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get application name: " + e);
		}
		return (String)packageManager.getApplicationLabel(applicationInfo);
	}

	private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

	/**
	 * All six setters write one boolean each and use apply, so the write is asynchronous. Each key
	 * defaults to true when read back below.
	 */
	public static void setShowLocationPermissionDeniedDialog( Context context, boolean show)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowLocationPermissionDeniedDialog", show);
		editor.apply();
	}

	public static void setShowNotificationPermissionDeniedDialog( Context context, boolean show)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowNotificationPermissionDeniedDialog", show);
		editor.apply();
	}

	public static void setShowReadExternalStorageForUploadPermissionDeniedDialog( Context context, boolean show)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowReadExternalStorageForUploadPermissionDeniedDialog", show);
		editor.apply();
	}

	public static void setShowReadExternalStoragePermissionDeniedDialog( Context context, boolean show)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowReadExternalStoragePermissionDeniedDialog", show);
		editor.apply();
	}

	public static void setShowWriteExternalStorageForUploadPermissionDeniedDialog( Context context, boolean show)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowWriteExternalStorageForUploadPermissionDeniedDialog", show);
		editor.apply();
	}

	public static void setShowWriteExternalStoragePermissionDeniedDialog( Context context, boolean show)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowWriteExternalStoragePermissionDeniedDialog", show);
		editor.apply();
	}

	public static boolean shouldShowLocationPermissionDeniedDialog( Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("ShowLocationPermissionDeniedDialog", true);
	}

	public static boolean shouldShowNotificationPermissionDeniedDialog( Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("ShowNotificationPermissionDeniedDialog", true);
	}

	public static boolean shouldShowReadExternalStorageForUploadPermissionDeniedDialog(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("ShowReadExternalStorageForUploadPermissionDeniedDialog", true);
	}

	public static boolean shouldShowReadExternalStoragePermissionDeniedDialog(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("ShowReadExternalStoragePermissionDeniedDialog", true);
	}

	/**
	 * Reads the key written by setShowWriteExternalStorageForUploadPermissionDeniedDialog. The
	 * getter below likewise reads the key of setShowWriteExternalStoragePermissionDeniedDialog.
	 */
	public static boolean shouldShowExternalStorageForUploadPermissionDeniedDialog(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("ShowWriteExternalStorageForUploadPermissionDeniedDialog", true);
	}

	public static boolean shouldShowExternalStoragePermissionDeniedDialog(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("ShowWriteExternalStoragePermissionDeniedDialog", true);
	}


	/**
	 * Returns "" when no token is stored, or when the version code saved with it differs from the
	 * current one. The stored value itself is left in place.
	 */
	public static String getStoredRegistrationId(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i("com.zallalix.boatwatch.Utils", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getVersionCode(context);
		if (registeredVersion != currentVersion) {
			Log.i("com.zallalix.boatwatch.Utils", "App version changed.");

			return "";
		}
		return registrationId;
	}

	/**
	 * commit writes synchronously, so the token and version are stored before the caller goes on
	 * to send or defer. registerFcmTokenIfNeeded later reads them back.
	 */
	private static void saveRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getPrefs(context);
		int appVersion = getVersionCode(context);
		Log.i("com.zallalix.boatwatch.Utils", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	private static void sendRegistrationIdToBackend(Context context, String token)
    {
        Log.d("com.zallalix.boatwatch.Utils", String.format(Locale.US, "sendRegistrationIdToBackend sending token %s for BBUID %s", token, Prefs.getBbuid(context)));
        // The backend call runs on a new thread, so this returns at once. The bbuid is read here,
        // at send time.
        Thread thread = new Thread(new RegisterTokenOperation(context, Prefs.getBbuid(context), token));
        thread.start();
    }


	public static void registerFcmToken(Context context, String token) {
		sendRegistrationIdToBackend(context, token);
	}

    /**
     * delta is whole seconds. Zero, one, and any negative value from a future time all give "1 sec
     * ago".
     */
    public static String timeAgo(Date time)
    {
        Date now = new Date();
        long delta = (now.getTime() - time.getTime()) / 1000;
        if (delta < 60.  ) {

            float secondsAgo = delta;
            if (Math.round(secondsAgo) <= 1) {
                return "1 sec ago";
            }

            return String.format("%d secs ago", Math.round(secondsAgo));
        }
        // From 60 s up to 3599 s, minutes are floored: 150 s is 2.5 and gives "2 minutes ago", and
        // 60 to 119 s gives "One minute ago".
        if (delta < 3600.  ) {
            float minutesAgo = (float)(delta / 60.0);
            if (Math.floor(minutesAgo) == 1) {
                return "One minute ago";
            }
            return String.format("%d minutes ago", (int)Math.floor(minutesAgo));
        }

        // Hours
        float hoursAgo = (float)(delta / 60.0 / 60.0);
        // 3600 to 7199 s floors to one hour. 5400 s is therefore "One hour ago", not 90 minutes.
        if (Math.floor(hoursAgo) == 1) {
            return "One hour ago";
        }

        // Show hours if only recently
        if (hoursAgo < 24) {
            return String.format("%d hours ago", (int)Math.floor(hoursAgo));
        }
        // From 24 hours on, the full date and time is shown in the device's default locale format.
        return DateFormat.getDateTimeInstance().format(time);
    }


	/**
	 * Set when a token arrives before a bbuid exists. It is read and cleared in a single atomic
	 * step by registerFcmTokenIfNeeded.
	 */
	public static AtomicBoolean pendingFcmRegistration = new AtomicBoolean(false);

	public static void registerFcmTokenIfPossible(Context context, String token) {
		Log.d("com.zallalix.boatwatch.Utils", "registerFCMTokenIfPossible() with token of " + token);
		saveRegistrationId(context, token);
		// A token is sent only once a bbuid is known. Otherwise sending waits for
		// registerFcmTokenIfNeeded.
		if (Prefs.getBbuid(context).length() > 0) {
			Log.d("com.zallalix.boatwatch.Utils", "registerFCMTokenIfPossible() have a bbuid so will register");
			registerFcmToken(context, token);
		} else {
			Log.d("com.zallalix.boatwatch.Utils", "registerFCMTokenIfPossible() no bbuid so will defer");
			pendingFcmRegistration.set(true);
		}
	}

	public static void registerFcmTokenIfNeeded(Context context) {
		// compareAndSet lets only one caller see true and clear it, so a deferred token is sent at
		// most once per deferral. The token sent may be "" if the app version changed meanwhile.
		if (pendingFcmRegistration.compareAndSet(true, false)) {
			Log.d("com.zallalix.boatwatch.Utils", "registerFCMTokenIfNeeded() needed");
			String token = getStoredRegistrationId(context);
			sendRegistrationIdToBackend(context, token);
		} else {
			Log.d("com.zallalix.boatwatch.Utils", "registerFCMTokenIfNeeded() not needed");
		}
	}

    /**
     * Paid access never expires. The first unpaid call stores an expiry one calendar month ahead,
     * in epoch seconds, and returns false. Later calls compare the current time against that
     * stored value.
     */
    public static boolean isTrialExpired(Context ctx)
    {
		if (Prefs.hasPaidAccess(ctx))
		{
			return false;
		}
		Date installDate = AppUtils.getFirstInstallDate(ctx);
		Date nowDate = new Date();
		if (Prefs.getFreeExpiryDate(ctx) <= 0)
		{
			Date duration = nowDate;
			// Both branches add one calendar month in the default time zone. java.time is used
			// only where the platform provides it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				duration = Date.from(nowDate.toInstant().atZone( ZoneId.systemDefault()).plusMonths(1).toInstant());
			}
			else
			{
				duration = addMonths(nowDate, 1);
			}
			Prefs.setFreeExpiryDate(ctx, duration.getTime() / 1000);
		}
		if (nowDate.after(new Date(Prefs.getFreeExpiryDate(ctx) * 1000)))
		{
			// Trial expired
			return true;
		}
        return false;
    }

	/**
	 * Copies the tail of inputFile. With a file of at most maxStartBytes everything is copied. Any
	 * error is logged and not thrown.
	 */
	public static void copyFile(File inputFile, File outputFile, long maxStartBytes) {
		try (FileOutputStream fos = new FileOutputStream(outputFile);
			FileInputStream fis = new FileInputStream(inputFile)) {
			long bytesToIgnore = inputFile.length() - maxStartBytes;
			if (bytesToIgnore < 0) {
				// We'll read everything
				bytesToIgnore = 0;
			}
			int read = 0;
			byte[] b = new byte[1000];
			// Skipping works in whole reads, and the read that brings the count to zero or below
			// is written in full. With a 2500-byte file and a limit of 1000, 1500 bytes are to be
			// ignored. The first 1000-byte read leaves 500 and is dropped, and the next two reads
			// are written, giving 1500 bytes.
			while (0 < (read = fis.read(b))) {
				bytesToIgnore -= read;
				if (bytesToIgnore <= 0) {
					fos.write(b, 0, read);
				}
			}
		} catch (FileNotFoundException fne) {
			Log.e("com.zallalix.boatwatch.Utils", "File copy exception", fne);
		} catch (Exception fne) {
			Log.e("com.zallalix.boatwatch.Utils", "File copy exception", fne);
		}
	}

	/**
	 * Cutoff used by isInstalledBeforeRelease. The deprecated constructor takes the year minus
	 * 1900 and a zero-based month, in local time.
	 */
	public static final Date m_releaseDate = new Date(2025 - 1900, 9, 23);

	/**
	 * Looks up getExternalFilesDir(String) on the context's runtime class by reflection and calls
	 * it with type. A failed lookup or a failed call returns null.
	 */
	public static File getExternalFilesDirCompat(Context context, String type) {
		Method getExternalFiles = null;
		try {
			getExternalFiles = context.getClass().getMethod("getExternalFilesDir", String.class);
		} catch (SecurityException ignore) {
		} catch (NoSuchMethodException ignore) {
		}
		if (getExternalFiles != null) {
			try {
				return (File) getExternalFiles.invoke(context, type);
			} catch (IllegalArgumentException e) {
				return null;
			} catch (IllegalAccessException ex5) {
				return null;
			} catch (InvocationTargetException ex6) {
				return null;
			}
		}
		return null;
	}

}
