/*
 * Static helpers that read and write app settings in the default SharedPreferences: display flags,
 * the saved map view, ruler points, purchase records and a few legacy single-favourite keys. Most
 * setters open an editor, write one or more keys and commit at once. Favourite ships and recent
 * selections (ships and places) are held in static caches. Each cache is loaded lazily from a Gson
 * JSON list, changed in memory and written back whole on every change. Each write rebuilds the
 * sorted lists that index-based getters read. hasPaidAccess decides whether free-user limits trim
 * these collections to one entry.
 */
package com.zallalix.boatwatch;

import com.google.gson.Gson;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class manages various settings for the application by saving preferences
 * in Shared Preferences.
 * 
 */
public abstract class Prefs {

	private static String logTag="Prefs";

	public static boolean isImperial(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("imperial", false);
	}

	/**
	 * Writes false for the flag that isFirstRunAfterInstall reads with a default of true, so the
	 * first-run state lasts until this is called.
	 */
	public static void clearFirstRun( Context c)
	{
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putBoolean("firstrunafterinstall", false);
		editor.commit();
	}

	/**
	 * Returns 0 when no nag time has been stored.
	 */
	public static long getLastNagTime(Context c)
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		return preferences.getLong("last_nag_time", 0);
	}

	/**
	 * Stores a Gson JSON snapshot of the whole ship, not a reference, so later changes to the
	 * object are not seen by getFollowedFavourite. Passing null removes the key, and the getter
	 * then returns null.
	 */
	public static void setFollowedFavourite(Context c, FavouriteShip fav) {
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		if (fav != null) {
			Gson json = new Gson();

			editor.putString("followedFavourite", json.toJson(fav));
		} else {
			editor.remove("followedFavourite");
		}

		editor.commit();
	}

	/**
	 * Coordinates are stored as integer microdegrees. 360000000 is 360 degrees, outside any valid
	 * latitude, so it marks the point as never set. Only the latitude is checked. For example, a
	 * stored 51500000 comes back as 51.5.
	 */
	public static LatLng getRulerEnd(Context c) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		int latInt = pref.getInt("rulerEndLat", 360000000);
		int longInt = pref.getInt("rulerEndLong", 360000000);
		if (latInt == 360000000) {
			return null;
		}
		LatLng latLng = new LatLng((double) latInt / 1E6,
		        (double) longInt / 1E6);
		return latLng;
	}

	/**
	 * The Long is unboxed by putLong, so a null value throws NullPointerException.
	 */
	public static void setFreeExpiryDate(Context c, Long value) {
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putLong("freeexpirydate", value);
		editor.commit();
	}

	/**
	 * Same decoding as getRulerEnd: an unset latitude key gives null, otherwise both ints are
	 * divided by 1E6.
	 */
	public static LatLng getRulerStart(Context c) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		int latInt = pref.getInt("rulerStartLat", 360000000);
		int longInt = pref.getInt("rulerStartLong", 360000000);
		if (latInt == 360000000) {
			return null;
		}
		LatLng latLng = new LatLng((double) latInt / 1E6,
		        (double) longInt / 1E6);
		return latLng;
	}

	public static void setHideLiveViewUpsellPrompt(Context c, boolean hide) {
		Prefs.setBooleanPref(c, "hideLiveViewUpsellPrompt", hide);
	}

	public static boolean isLatLongGrid(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("latlongrid", false);
	}

	/**
	 * Rewrites each listed key with its current value, or its default when absent, so the keys
	 * exist explicitly after the call. It then applies free-user limits and clamps the live view
	 * interval.
	 */
	public static void migratePreferences(Context context) {
		//Migrate the favourite from the original version if necessary.
		moveLegacyFavourite(context);
		// Reads go through this instance while writes go through a separate editor, so every get
		// below still sees the values from before this method's commit.
		final SharedPreferences preferences = PreferenceManager
		        .getDefaultSharedPreferences(context);

		final Editor editor = PreferenceManager
		        .getDefaultSharedPreferences(context)
		        .edit();

		editor.putBoolean("rotatemap",
		        preferences.getBoolean("rotatemap", false));
		editor.putBoolean("showcompass",
		        preferences.getBoolean("showcompass", false));
		// The default for this key comes from a DeviceUtils device check, so it differs by device
		// only when the key was never set.
		editor.putBoolean("GreyMapSquares", preferences.getBoolean(
		        "GreyMapSquares", DeviceUtils.isLargeSamsungTablet(context)));
		editor.putBoolean("useInternetAIS", preferences.getBoolean(
		        "useInternetAIS", true));
		editor.putString("savedShipSearch",
		        preferences.getString("savedShipSearch", ""));
		boolean isLaunchAlerts = preferences.getBoolean("launch_alerts", false);
		// Free users lose the alert ship, with a status change sent, and are trimmed to one
		// favourite and one selection. Launch alerts are forced off whatever was stored. The
		// helpers commit their own editors, which touch none of the keys this editor writes.
		if (!hasPaidAccess(context)) {
			FavouriteShip ship = getAlertShip(context);
			if (ship != null) {
				Prefs.setAlertShip(context, null, true);
			}
			Prefs.trimFavourites(context);
			Prefs.trimSelections(context);

			isLaunchAlerts = false;
		}
		editor.putBoolean("launch_alerts", isLaunchAlerts);

		editor.putBoolean("latlongrid",
		        preferences.getBoolean("latlongrid", false));
		editor.putString("iconscale",
		        preferences.getString("iconscale", "0"));
		editor.putString("liveviewtime",
		        preferences.getString("liveviewtime", "2"));

		// fix liveview time interval
		String liveViewIntervalStr = preferences.getString("liveviewinterval",
		        "1");
		// Trace: "0" and "1" are written back as they are, "3" parses above 1 and becomes "1". An
		// unparseable string sets the index to 1, which is not above 1, so that same string is
		// written back.
		int liveViewIndex = 0;
		try {
			liveViewIndex = Integer.parseInt(liveViewIntervalStr);
		} catch (final NumberFormatException e) {
			System.out.println("Could not parse " + e);
			liveViewIndex = 1;
		}
		String defaultLiveViewInterval = "1";
		if (liveViewIndex > 1) {
			defaultLiveViewInterval = "1";
		} else {
			defaultLiveViewInterval = liveViewIntervalStr;
		}
		editor.putString("liveviewinterval",
		        defaultLiveViewInterval);

		editor.commit();

	}

	/**
	 * Returns the stored alert ship's id only while that id is still in the favourites map;
	 * otherwise it returns the literal "OFF", which setAlertShip sends to CloudService.
	 */
	public static String getAlertShipId(Context c) {
		FavouriteShip ship = getAlertShip(c);
		if (ship != null && isFavourite(c, ship.mId)) {
			return ship.mId;
		}

		return "OFF";
	}

	public static void setLastNagTime(Context c, long value)
	{
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putLong("last_nag_time", value);
		editor.commit();
	}

	public static boolean isLaunchAlerts(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("launch_alerts", false);
	}

	/**
	 * Each coordinate is multiplied by 1E6 and truncated toward zero, so 51.5000009 is stored as
	 * 51500000. Latitudes up to ±90 and longitudes up to ±180 fit easily in an int. A null start
	 * or end throws NullPointerException.
	 */
	public static void setRulerPoints(Context c, LatLng start, LatLng end) {
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putInt("rulerStartLat", (int) (start.latitude * 1E6));
		editor.putInt("rulerStartLong", (int) (start.longitude * 1E6));
		editor.putInt("rulerEndLat", (int) (end.latitude * 1E6));
		editor.putInt("rulerEndLong", (int) (end.longitude * 1E6));

		editor.commit();
	}

	/**
	 * Maps the stored index to a refresh period: 0 gives 30000 ms and any other value gives 60000
	 * ms. An index above 1 is written back as "1" and treated as 1. An unparseable string counts
	 * as 0 (30000 ms), and a negative one falls through to 60000 ms.
	 */
	public static int getLiveViewIntervalMillis(Context c) {
		// fix liveview time interval
		final String liveViewIntervalStr = PreferenceManager
		        .getDefaultSharedPreferences(c)
		        .getString("liveviewinterval", "1");
		int liveViewIndex = 0;
		try {
			liveViewIndex = Integer.parseInt(liveViewIntervalStr);
		} catch (final NumberFormatException e) {
			System.out.println("Could not parse " + e);
			liveViewIndex = 0;
		}
		if (liveViewIndex > 1) {
			Prefs.setStringPref(c, "liveviewinterval", "1");
			liveViewIndex = 1;
		}

		return (liveViewIndex == 0) ? 30000 : 60000;
	}

	/**
	 * Spans travel in the Location extras under "latSpan" and "longSpan", the same keys
	 * getSavedMapLocation writes. With no extras both spans are 1. An extras bundle lacking a key
	 * yields 0.0 from getDouble. Values are narrowed to float before storing.
	 */
	public static void saveMapLocation(Context c, Location location) {
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		final float lat = (float) location.getLatitude();
		final float lon = (float) location.getLongitude();

		float latSpan = 1;
		float longSpan = 1;
		final Bundle bundle = location.getExtras();
		if (bundle == null) {
			latSpan = 1;
			longSpan = 1;
		} else {
			latSpan = (float) bundle.getDouble("latSpan");
			longSpan = (float) bundle.getDouble("longSpan");
		}
		editor.putFloat("savedlatitude", lat);
		editor.putFloat("savedlongitude", lon);
		editor.putFloat("savedlatspan", latSpan);
		editor.putFloat("savedlongspan", longSpan);
		editor.commit();
	}

	public static boolean isRotateMap(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("rotatemap", false);
	}

	public static void setSavedShipSearch(Context c, String value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putString("savedShipSearch", value);
		editor.commit();
	}

	public static boolean isSatellite(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("satellite", false);
	}

	public static void setSavedZoom(Context c, float zoom) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putFloat("savedZoom", zoom);
		editor.commit();
	}

	/**
	 * Builds a Location with an empty provider name from the four saved floats, using fixed
	 * defaults when nothing has been saved. It puts the spans back into extras so the result
	 * round-trips through saveMapLocation.
	 */
	public static Location getSavedMapLocation(Context c) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		final Location location = new Location("");
		final float lat = pref.getFloat("savedlatitude", 30.297f);
		final float lon = pref.getFloat("savedlongitude", -44.645f);

		final float latSpan = pref.getFloat("savedlatspan", 136.682f);
		final float longSpan = pref.getFloat("savedlongspan", 205.313f);

		location.setLatitude(lat);
		location.setLongitude(lon);
		// you can put bundle info to pass spans etc around.
		final Bundle bundle = new Bundle();

		bundle.putDouble("latSpan", latSpan);
		bundle.putDouble("longSpan", longSpan);
		location.setExtras(bundle);

		return location;
	}

	public static void setSearchLocal(Context c, boolean value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putBoolean("searchlocal", value);
		editor.commit();
	}

	/**
	 * Index 0 is the newest selection, because the list is sorted by descending timestamp. The
	 * element's key is looked up in the map, so the map's entry is returned. An index outside the
	 * list throws IndexOutOfBoundsException.
	 */
	public static Object getSelectionAt(Context c, int index) {
		HashMap placeSelections = getSavedSelections(c);
		return(placeSelections.get(getSelectionKey(selectionsByTimeDesc.get(index))));
	}

	public static void setSearchPlace(Context c, boolean value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putBoolean("searchplace", value);
		editor.commit();
	}

	/**
	 * Returns the shared cached map itself. Changes made by a caller are visible to every other
	 * caller at once, but they persist only after saveSelections.
	 */
	public static HashMap getSavedSelections(Context c)
	{
		if (Prefs.savedSelections == null) {
			loadSavedSelections(c);
		}
		return Prefs.savedSelections;
	}

	public static void setShowCompass(Context c, boolean value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putBoolean("showcompass", value);
		editor.commit();
	}

	public static String getSavedShipSearch(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString("savedShipSearch", "");
	}

	/**
	 * Keys are built by prefixing the SKU, so "upgrade" is stored as "SKUupgrade" and its price as
	 * "SKUPriceupgrade". A null price leaves any earlier price in place.
	 */
	public static void setSkuPurchased(Context c, String sku, boolean value, String price) {
		Prefs.setBooleanPref(c, "SKU" + sku, value);
		if (price != null) {
			Prefs.setStringPref(c, "SKUPrice" + sku, price);
		}
	}

	/**
	 * getFloat throws ClassCastException when the key holds an int. In that case the int is read
	 * and rewritten as a float, so the next call takes the normal path.
	 */
	public static float getSavedZoom(Context c) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		try {
			return pref.getFloat("savedZoom", 4);
		} catch (ClassCastException e) {
			float zoom = pref.getInt("savedZoom", 4);
			setSavedZoom(c, zoom);
			return zoom;
		}
	}

	public static void setStringPref(Context c, String key, String value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static boolean isSearchLocal(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("searchlocal", false);
	}

	public static boolean isSearchPlace(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("searchplace", false);
	}
	public static boolean isShowCompass(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("showcompass", false);
	}
	/**
	 * False when the SKU was never recorded, because getBooleanPref defaults to false.
	 */
	public static boolean isSkuPurchased(Context c, String sku) {
		return Prefs.getBooleanPref(c, "SKU" + sku);

	}

	public static boolean isLiveViewUnlocked(Context c)
	{
		// While AppUtils.debugLogging is set, live view is reported unlocked regardless of
		// purchases.
		if (AppUtils.debugLogging) {
			return true;
		}
		return isSkuPurchased(c, "boat_watch_live_view");
	}

	public static String getLiveViewPrice(Context c)
	{
		return getSkuPrice(c, "boat_watch_live_view");
	}

	/**
	 * premiumValue is filled only by isPremium on first use or by refreshPremiumCache. Nothing
	 * else here resets premiumCached, so purchases recorded later do not change isPremium until
	 * refreshPremiumCache runs.
	 */
	private static boolean premiumValue = false;
	private static boolean premiumCached = false;

	public static String getSkuPrice(Context c, String sku) {
		return Prefs.getStringPref(c, "SKUPrice" + sku);
	}

	/**
	 * Paid access comes from either of two SKUs, and the debug flag short-circuits it to true.
	 */
	public static boolean hasUpgradeSku(Context c)
	{
		if (AppUtils.debugLogging) {
			return true;
		}

		boolean oldStyleUpgrade = isSkuPurchased(c, "upgrade");
		boolean yearlyUpgrade = isSkuPurchased(c, "boat_watch_upgrade_yearly");

		boolean hasPaidAccess = (oldStyleUpgrade || yearlyUpgrade);

		if (hasPaidAccess) {
			AppLog.debug(logTag, "getSkuUpgrade() got true");
		} else {
			AppLog.debug(logTag, "getSkuUpgrade() got false");
		}
		return hasPaidAccess;
	}

	public static String getUpgradePrice(Context c) {
		return getSkuPrice(c, "upgrade");
	}

	public static FavouriteShip getFirstFavourite(Context c) {
		return getFavouriteAt(c, 0);
	}

	/**
	 * Returns an empty string for an absent key, so getSkuPrice gives "" for a SKU with no stored
	 * price.
	 */
	public static String getStringPref(Context c, String key) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getString(key, "");
	}

	/**
	 * An id already in the map is left as is and nothing is saved. The matching saved selection is
	 * removed in every case, so a ship never sits in both lists.
	 */
	public static void addFavourite(Context c, FavouriteShip newFav) {
		HashMap favs = getFavourites(c);
		if (!favs.containsKey(newFav.mId)) {
			favs.put(newFav.mId, newFav);
			saveFavourites(c, favs);
		}
		//remove the saved version of the favourite
		removeSavedShipSelection(c, newFav);
	}

	public static boolean isTracking(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("track", false);
	}

	/**
	 * Computed once, then served from the static cache for as long as the class stays loaded.
	 */
	public static boolean isPremium(Context context) {
		if (!premiumCached) {
			premiumValue = hasPaidAccess(context) || isLiveViewEnabled(context) || AppUtils.isProApp(context);
			premiumCached = true;
		}

		return premiumValue;
	}

	public static boolean isLiveViewEnabled(Context c)
	{
		return isLiveViewUnlocked(c);
	}

	/**
	 * Clears the followed ship and the alert ship when they match this id, ignoring case, then
	 * drops the map entry. removeFavouriteEntry alone skips those two steps.
	 */
	public static void removeFavourite(Context c, FavouriteShip oldFav)
	{
		if (isFollowedShip(c, oldFav.mId)) {
			setFollowedFavourite(c, null);
		}
		FavouriteShip ship = getAlertShip(c);
		if (ship != null) {
			if (ship.mId.equalsIgnoreCase(oldFav.mId)) {
				setAlertShip(c, null, true);
			}
		}
		removeFavouriteEntry(c, oldFav);
	}

	public static boolean hasPaidAccess(Context c)
	{
		//note pro app users always win.
		if (AppUtils.isProApp(c)) {
			return true;
		}
		return hasUpgradeSku(c);
	}

	/**
	 * Requires favouriteShips to be non-null. The same list object is cleared and refilled, so it
	 * is not replaced, then sorted ascending by sortableString.
	 */
	private static void refreshSortedFavourites()
	{
		if (sortedFavourites == null) {
			sortedFavourites = new ArrayList();
		}
		sortedFavourites.clear();
		Iterator it = favouriteShips.values()
		        .iterator();
		while (it.hasNext()) {
			sortedFavourites.add((FavouriteShip) it.next());
		}
		Collections.sort(sortedFavourites, new Comparator() {

			public int compare(Object a, Object b)
			{
				FavouriteShip sa = (FavouriteShip) a;
				FavouriteShip sb = (FavouriteShip) b;
				return (sa.sortableString().compareTo(sb.sortableString()));
			}

		});

	}

	public static boolean isHideLiveViewUpsellPrompt(Context c) {
		return Prefs.getBooleanPref(c, "hideLiveViewUpsellPrompt");
	}

	/**
	 * Both lists hold the same selection objects in opposite timestamp orders. The comparators
	 * test with < and == instead of subtracting, so large long timestamps cannot overflow the
	 * result. Collections.sort is stable, so equal timestamps keep the map's iteration order.
	 */
	private static void refreshSortedSelections() {

		if (selectionsByTimeAsc == null) {
			selectionsByTimeAsc = new ArrayList();
		}
		selectionsByTimeAsc.clear();
		if (selectionsByTimeDesc == null) {
			selectionsByTimeDesc = new ArrayList();
		}
		selectionsByTimeDesc.clear();

		Iterator it = savedSelections.values().iterator();
		while (it.hasNext()) {
			Object sel = it.next();
			selectionsByTimeAsc.add(sel);
			selectionsByTimeDesc.add(sel);
		}
		Collections.sort(selectionsByTimeAsc, new Comparator() {

			public int compare(Object x, Object y)
			{
				if ((getSelectionTimestamp(x)) < getSelectionTimestamp(y)) {
					return -1;
				} else if ((getSelectionTimestamp(x) == getSelectionTimestamp(y))) {
					return 0;
				} else {
					return 1;
				}
			}

		});
		Collections.sort(selectionsByTimeDesc, new Comparator() {

			@Override
			public int compare(Object x, Object y) {
				if ((getSelectionTimestamp(x)) < getSelectionTimestamp(y)) {
					return 1;
				} else if ((getSelectionTimestamp(x) == getSelectionTimestamp(y))) {
					return 0;
				} else {
					return -1;
				}
			}

		});
	}

	/**
	 * Runs only when the legacy id key is non-empty. It turns the five legacy keys into one
	 * FavouriteShip stamped with the current time, then removes them, so a second call finds
	 * nothing to move. The alert is restored without a status change.
	 */
	private static void moveLegacyFavourite(Context c)
	{
		//verify if there is a legacy boat
		String shipId = getFavouriteShipId(c);
		if (shipId.length() > 0) {
			String name = getFavouriteShipName(c);
			String uid = getFavouriteUid(c);
			String mmsi = getFavouriteMmsi(c);
			String bbsi = getFavouriteBbsi(c);
			//add as favourite with current datestamp
			FavouriteShip fav = new FavouriteShip(shipId, name, uid, mmsi, bbsi, new Date().getTime(), false);
			addFavourite(c, fav);

			final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();

			editor.remove("favourite_ship_id");
			editor.remove("favourite_ship_name");
			editor.remove("favourite_ship_uid");
			editor.remove("favourite_ship_mmsi");
			editor.remove("favourite_ship_bbsi");

			editor.commit();

			if (Prefs.isLaunchAlerts(c) && hasPaidAccess(c))
			{
				// set alert active if it used to be
				Prefs.setAlertShip(c, fav, false);
			}

		}
	}

	public static int getFavouriteCount(Context c)
	{
		HashMap favs = getFavourites(c);
		return favs.size();
	}

	public static boolean isFavourite(Context c, String id)
	{
		HashMap favs = getFavourites(c);
		return favs.containsKey(id);
	}

	/**
	 * Deserializes a new object on every call; it is not the instance held in the favourites map.
	 * Returns null when no alert ship is stored.
	 */
	public static FavouriteShip getAlertShip(Context c) {
		Gson json = new Gson();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		String ship = pref.getString("alertShip", null);
		if (ship != null) {
			return (FavouriteShip) json.fromJson(ship,
			        new TypeToken<FavouriteShip>() { }.getType());

		}
		return null;

	}

	/**
	 * Compares ids ignoring case, while the favourites map keys compare exactly.
	 */
	public static boolean isFollowedShip(Context c, String shipId)
	{
		FavouriteShip ship = getFollowedFavourite(c);
		if (ship != null) {
			return ship.mId.equalsIgnoreCase(shipId);
		}
		return false;
	}

	/**
	 * Returns 50 when the value was never set.
	 */
	public static int getAnchorRodeLength(Context c)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getInt("anchor-rhode", 50);
	}

	/**
	 * Replaces the cache with a fresh map keyed by mId. A missing key leaves it empty, and for
	 * duplicate ids in the JSON the later entry wins. The sorted list is rebuilt from the result.
	 */
	private static void loadFavourites(Context c)
	{
		//load the string from prefs and create the object
		favouriteShips = new HashMap<String, FavouriteShip>();
		Gson json = new Gson();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);

		String ships = pref.getString("favourite_ships", null);
		if (ships != null) {
			ArrayList<FavouriteShip> shipList = (ArrayList<FavouriteShip>) json.fromJson(ships,
			        new TypeToken<ArrayList<FavouriteShip>>() { }
			        .getType());
			Iterator<FavouriteShip> it = shipList.iterator();
			while (it.hasNext()) {
				FavouriteShip nextShip = it.next();
				favouriteShips.put(nextShip.mId, nextShip);
			}
		}
		refreshSortedFavourites();
	}

	public static String getBbsi(Context c)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getString("shipprefs_bbsi", "");
	}

	/**
	 * Places are added first, then ships, into one map keyed by getSelectionKey. A ship whose key
	 * equals a place's key overwrites that place.
	 */
	private static void loadSavedSelections(Context c) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);

		savedSelections = new HashMap();

		Gson json = new Gson();
		String placeSelections = pref.getString("saved_place_selections", null);
		if (placeSelections != null) {
			ArrayList<SavedPlace> placeSelectionList = (ArrayList<SavedPlace>) json
			        .fromJson(placeSelections,
			                new TypeToken<ArrayList<SavedPlace>>() { }
			                .getType());
			Iterator<SavedPlace> it = placeSelectionList.iterator();
			while (it.hasNext()) {
				SavedPlace nextSel = it.next();
				savedSelections.put(getSelectionKey(nextSel), nextSel);
			}
		}

		json = new Gson();
		String selections = pref.getString("saved_ship_selections", null);
		if (selections != null) {
			ArrayList<FavouriteShip> shipSelectionList = (ArrayList<FavouriteShip>) json
			        .fromJson(selections,
			                new TypeToken<ArrayList<FavouriteShip>>() { }
			                .getType());
			Iterator<FavouriteShip> it = shipSelectionList.iterator();
			while (it.hasNext()) {
				FavouriteShip nextShip = it.next();
				savedSelections.put(getSelectionKey(nextShip), nextShip);
			}
		}
		refreshSortedSelections();
	}
	public static String getBbuid(Context c)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getString("bbuid", "");
	}

	/**
	 * A place is marked by an mmsi exactly two characters long. A null mmsi throws
	 * NullPointerException here, whereas getAnnotationId checks for null.
	 */
	public static boolean isPlaceAnnotation(ShipAnnotation annotation)
	{

		return annotation.mmsi.length() == 2;

	}
	public static boolean getBooleanPref(Context c, String key)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getBoolean(key, false);
	}

	/**
	 * Each pass removes the last favourite in sortableString order and saves, which re-sorts the
	 * list. This continues until one remains, so with A, B, C it removes C, then B, and keeps A.
	 * Followed and alert settings are not touched.
	 */
	public static void trimFavourites(Context c) {
		if (!hasPaidAccess(c)) {
			while (getFavouriteCount(c) > 1)
			{
				//remove the last member
				removeFavouriteEntry(c, getFavouriteAt(c, getFavouriteCount(c) - 1));
			}
		}
	}

	/**
	 * Example: an empty mmsi with bbsiId "123" gives "BB123", while "BB123" is returned unchanged.
	 */
	public static String getAnnotationId(ShipAnnotation annotation)
	{
		// returns the uid associated with the annotation
		// return mmsi if not empty
		// else return bbsi if not empty and starts with BB
		// else return BB + bbsi if not empty
		// else return an empty string.

		String mmsi = annotation.mmsi;
		if (mmsi != null && mmsi.length() > 0) {
			return annotation.mmsi;
		} else if (annotation.bbsiId != null && annotation.bbsiId.length() > 0) {
			if (annotation.bbsiId.startsWith("BB")) {
				return annotation.bbsiId;
			} else {
				return ("BB" + annotation.bbsiId);
			}
		}
		return "";
	}

	public static void trimSelections(Context c)
	{
		//trim selections when selected for non premium use
		if (!hasPaidAccess(c)) {
			// The last index of the newest-first list is the oldest selection. With timestamps 1,
			// 2, 3 it removes 1, then 2, and keeps 3.
			while (getSavedSelectionCount(c) > 1)
			{
				removeSavedSelection(c, getSelectionAt(c, getSavedSelectionCount(c) - 1));
			}
		}

	}

	public static String getFavouriteBbsi(Context c)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getString("favourite_ship_bbsi", "");
	}

	/**
	 * Recomputes and marks the cache valid unconditionally; call this after purchase state changes
	 * so isPremium sees them.
	 */
	public static void refreshPremiumCache(Context c) {
		premiumValue = hasPaidAccess(c) || isLiveViewEnabled(c) || AppUtils.isProApp(c);
		premiumCached = true;
	}

	/**
	 * Reads sortedFavourites directly without loading, so the favourites must already have been
	 * loaded through getFavourites, as getFavouriteCount does in trimFavourites.
	 */
	public static FavouriteShip getFavouriteAt(Context c, int index) {
		return (FavouriteShip) sortedFavourites.get(index);
	}

	public static void removeFavouriteEntry(Context c, FavouriteShip oldFav)
	{
		HashMap favs = getFavourites(c);
		if (favs.containsKey(oldFav.mId)) {
			favs.remove(oldFav.mId);
			saveFavourites(c, favs);
		}
	}

	public static String getFavouriteShipId(Context c)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getString("favourite_ship_id", "");
	}

	/**
	 * Uses the ship's own savedSelectionKey. Saving, and the re-sort it triggers, happens only
	 * when the key was present.
	 */
	public static void removeSavedShipSelection(Context c, FavouriteShip oldSel)
	{
		HashMap selections = getSavedSelections(c);
		if (selections.containsKey(oldSel.savedSelectionKey())) {
			selections.remove(oldSel.savedSelectionKey());
			saveSelections(c, selections);
		}
	}

	public static String getFavouriteMmsi(Context c)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getString("favourite_ship_mmsi", "");
	}

	/**
	 * Works for either selection type, because getSelectionKey dispatches on SavedPlace versus
	 * FavouriteShip.
	 */
	public static void removeSavedSelection(Context c, Object oldSel)
	{
		HashMap selections = getSavedSelections(c);
		if (selections.containsKey(getSelectionKey(oldSel))) {
			selections.remove(getSelectionKey(oldSel));
			saveSelections(c, selections);
		}
	}

	public static String getFavouriteShipName(Context c) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		String name = pref.getString("favourite_ship_name", "");

		// An empty stored name is reported as "Unknown" to callers such as moveLegacyFavourite.
		if (name.length() == 0) {
			name = "Unknown";
		}

		Log.d(logTag, "getFavouriteShipName() - " + name);
		return name;
	}

	/**
	 * Adopts the given map as the cache, which is usually the same object getFavourites returned.
	 * It rebuilds the sorted list and stores that list, not the map, as JSON. loadFavourites later
	 * re-keys it by mId.
	 */
	private static void saveFavourites(Context c, HashMap favs)
	{
		//save the preferences back to shared prefs
		favouriteShips = favs;
		refreshSortedFavourites();
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();

		Gson json = new Gson();
		String data = json.toJson(sortedFavourites);
		editor.putString("favourite_ships", data);

		editor.commit();
	}

	public static String getFavouriteUid(Context c)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		return pref.getString("favourite_ship_uid", "");
	}

	/**
	 * Splits the cache by type, writing oldest-first lists. Anything that is not a FavouriteShip
	 * is cast to SavedPlace. Both keys are always written, with "[]" for an empty list.
	 */
	private static void saveSelections(Context c, HashMap sels) {
		//save the preferences back to shared prefs
		savedSelections = sels;
		refreshSortedSelections();
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();

		ArrayList<FavouriteShip> shipSelections = new ArrayList<FavouriteShip>();
		ArrayList<SavedPlace> placeSelections = new ArrayList<SavedPlace>();

		Iterator<Object> it = selectionsByTimeAsc.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof FavouriteShip) {
				shipSelections.add((FavouriteShip) obj);
			} else {
				placeSelections.add((SavedPlace) obj);
			}

		}

		Gson json = new Gson();
		String data = json.toJson(shipSelections);
		editor.putString("saved_ship_selections", data);

		json = new Gson();
		data = json.toJson(placeSelections);
		editor.putString("saved_place_selections", data);

		editor.commit();
	}

	public static FavouriteShip getFavouriteById(Context c, String id)
	{
		HashMap map = getFavourites(c);
		if (map.containsKey(id)) {
			return (FavouriteShip) map.get(id);
		}
		return null;
	}

	/**
	 * A two-character mmsi makes a SavedPlace. A ship whose annotation id is already a favourite
	 * adds nothing. Free users have the map cleared first, so they keep only the new entry. Paid
	 * users keep up to five: with five stored (timestamps 10 to 50), the one at 10 is evicted
	 * before adding. An existing key is left as is, timestamp included.
	 */
	public static void addSavedSelection(Context c, ShipAnnotation annotation)
	{
		Object placeSelection = null;

		boolean isPlace = Prefs.isPlaceAnnotation(annotation);
		boolean hasObject = true;
		if (isPlace) {
			placeSelection = new SavedPlace(annotation);
		} else {
			if (isFavourite(c, Prefs.getAnnotationId(annotation))) {
				hasObject = false;
			} else {
				placeSelection = new FavouriteShip(annotation);
			}
		}

		// After a free-user clear the map is empty, so the stale ascending list is never read by
		// the eviction step below.
		HashMap selections = getSavedSelections(c);
		if (!hasPaidAccess(c) && hasObject) {
			selections.clear();
		}

		if (hasObject && !selections.containsKey(getSelectionKey(placeSelection))) {
			// keep 5 items max
			if (selections.size() == 5) {
				// remove the oldest selection
				selections.remove(getSelectionKey(selectionsByTimeAsc.get(0)));
			}
			selections.put(getSelectionKey(placeSelection), placeSelection);
			saveSelections(c, selections);
		}
	}

	//load favourites from preferences if not loaded yet
	private static HashMap getFavourites(Context c)
	{
		// Loads on first use; every favourites read and write in this class goes through here.
		if (favouriteShips == null) {
			loadFavourites(c);
		}
		return favouriteShips;
	}

	/**
	 * Anything that is not a SavedPlace is cast to FavouriteShip, so any other type throws
	 * ClassCastException.
	 */
	private static String getSelectionKey(Object selection)
	{

		if (selection instanceof SavedPlace) {
			return ((SavedPlace) selection).savedSelectionKey();
		} else {
			return ((FavouriteShip) selection).savedSelectionKey();
		}
	}

	public static boolean isFirstRunAfterInstall(Context c)
	{
		//check the preferences
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);

		// Defaults to true, so a fresh install reports first run until clearFirstRun writes false.
		return pref.getBoolean("firstrunafterinstall", true);
	}

	public static long getSelectionTimestamp(Object selection) {
		if (selection instanceof SavedPlace) {
			return ((SavedPlace) selection).mTimestamp;
		} else {
			return ((FavouriteShip) selection).mTimestamp;
		}
	}

	/**
	 * Returns a new deserialized snapshot each call, or null when nothing is followed.
	 */
	public static FavouriteShip getFollowedFavourite(Context c)
	{
		Gson json = new Gson();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		String fav = pref.getString("followedFavourite", null);
		if (fav != null) {
			return (FavouriteShip) json.fromJson(fav, new TypeToken<FavouriteShip>() { }
			        .getType());
		}
		return null;

	}

	public static int getSavedSelectionCount( Context c)
	{
		return getSavedSelections(c).size();
	}

	public static Long getFreeExpiryDate(Context c)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		// Returns -1 when no expiry date has been stored.
		return pref.getLong("freeexpirydate", -1);
	}

	/**
	 * Commits before notifying, because getAlertShipId reads back the committed value. Clearing
	 * the ship, or storing one that is not a favourite, therefore sends "OFF".
	 */
	public static void setAlertShip(Context c, FavouriteShip ship, boolean sendStatusChange)
	{
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		if (ship != null) {
			Gson json = new Gson();

			editor.putString("alertShip", json.toJson(ship));
		} else {
			editor.remove("alertShip");
		}

		editor.commit();

		if (sendStatusChange) {
			CloudService.triggerFavouriteStart(c, 64, getAlertShipId(c));
		}
	}

	public static boolean isHideBoatNames(Context c)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("hideBoatNames", false);
	}

	public static boolean areRouteMarkersEnabled(Context c)
	{
		return getBooleanPref(c, "route_markers");
	}

	/** No ship is kept from free users by name: the free-view limit alone applies. */
	public static boolean isRestricted(Context c, String shipId)
	{
		return false;
	}

	/** Free users get no free detail views; details need the upgrade. */
	public static int getRemainingFreeViews(Context c)
	{
		return 0;
	}

	public static void setBbsi(Context c, String bbsi)
	{
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putString("shipprefs_bbsi", bbsi);
		AppLog.debug(logTag, String.format("setBBSI to %s", bbsi));
		editor.commit();
	}

	/**
	 * Stored index to scale: -2 gives 0.3, -1 gives 0.45, 0 gives 0.66 and 1 gives 1.0. Every
	 * other integer, including 5 or -3, gives 1.33. An unparseable string counts as 0.
	 */
	public static float getIconScale(Context c)
	{
		String strIndex = PreferenceManager.getDefaultSharedPreferences(c)
		        .getString("iconscale", "0");
		int index = 0;
		try {
			index = Integer.parseInt(strIndex.toString());
		} catch (final NumberFormatException e) {
			System.out.println("Could not parse " + e);
			index = 0;
		}
		switch (index) {
		case -2:
			return 0.3f;
		case -1:
			return 0.45f;
		case 0:
			return 0.66f;
		case 1:
			return 1.0f;
		default:
			return 1.33f;
		}
	}

	/**
	 * The Boolean is unboxed by putBoolean, so null throws NullPointerException.
	 */
	public static void setBooleanPref(Context c, String key, Boolean value)
	{
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static float getScaledIconSize(Context c) {
		// Divides by 1.5, so at density 1.5 the result equals the scale. For index 0 at density
		// 3.0: 0.66 × 3.0 / 1.5 = 1.32.
		return getIconScale(c) * c.getResources().getDisplayMetrics().density / 1.5f;
	}

	public static void setEulaAccepted(Context c, boolean accepted)
	{
		Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putBoolean("eulaaccepted", accepted);
		editor.commit();
	}

	/**
	 * Favourites in ascending sortableString order, rebuilt from favouriteShips after every load
	 * or save; getFavouriteAt indexes into it.
	 */
	private static ArrayList<FavouriteShip> sortedFavourites;
	/**
	 * Newest-first view of savedSelections, used by getSelectionAt and trimSelections.
	 */
	private static ArrayList selectionsByTimeDesc;
	/**
	 * Oldest-first view of the same objects, used to pick the eviction victim and the order that
	 * saveSelections writes.
	 */
	private static ArrayList selectionsByTimeAsc;
	/**
	 * Favourite id (mId) to FavouriteShip; null until getFavourites first loads it.
	 */
	private static HashMap favouriteShips;
	/**
	 * Selection key to SavedPlace or FavouriteShip; null until getSavedSelections first loads it.
	 */
	private static HashMap savedSelections;

}
