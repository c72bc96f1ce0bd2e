/*
 * Runs the main map screen. It shows ships on a map, follows the device's position and compass
 * heading, and works with a bound CloudService that fetches ship data. Ship batches arrive through
 * onShipsReceived and deliverResults, and ShowNewShipsTask turns them into markers in shipOverlays
 * and annotations in the static shipAnnotations map, both keyed by shipKey. A refresh loop on
 * refreshHandler calls CloudService.triggerStart every refreshIntervalMs, and camera moves restart
 * that loop after a two-second debounce. onCreate builds the views and requests the map,
 * onMapReady wires the map and calls refreshOnResume, and onPause saves the camera and stops
 * timers, sensors, location updates and the service binding.
 */
package com.zallalix.boatwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import androidx.core.content.ContextCompat;

/**
 * The activity itself receives every callback it registers for: sensor readings, location fixes,
 * camera changes, marker and map taps, search and track replies, permission dialogs and billing
 * updates. That lets all of them share the fields below without passing state around.
 */
public class BoatWatchActivity extends androidx.appcompat.app.AppCompatActivity implements SensorEventListener, LocationListener,
        GoogleMap.OnCameraChangeListener, ShipSearchTask.SearchListener, ShipTrackFetcher.ShipTrackListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback,
        PermissionHelper.PermissionCallback, com.android.billingclient.api.PurchasesUpdatedListener {

    /**
     * Scale between degrees and the integer microdegree values used by getLatSpan, getLngSpan and
     * the saved ruler state. For example, 51.5 degrees becomes 51500000 and comes back by
     * dividing.
     */
    static double MICRODEGREES = 1E06;
    /**
     * Last location the camera was sent to, set by setLastLocation on every move or animation.
     * When tracking is on, the own-boat marker is drawn here.
     */
    static Location lastLocation;
    /**
     * Smaller of the display width and height in pixels, filled once in onCreate by
     * computeScreenSize and read through getScreenSize.
     */
    private static int screenSize;
    /**
     * Static shipKey of the ship whose info window is open. onPause, onMapClick and a "No" answer
     * in dialog 602 clear it, and showSearchShip, onMarkerClick and the share menu read it.
     */
    public static String selectedShipUid;
    /**
     * Static map from shipKey to ShipAnnotation. It stays null until the first publishShips call,
     * so readers check for null, and it is replaced rather than merged when a batch is shown with
     * deleteOthers.
     */
    public static Map shipAnnotations;
    /**
     * Camera centre recorded at the last accepted move. onMapChanged measures the new centre
     * against it to ignore small drifts.
     */
    private static LatLng lastMapCenter;
    /**
     * Zoom paired with lastMapCenter. Any change of it counts as a real move in onMapChanged,
     * whatever the pixel distance.
     */
    private static float lastMapZoom;
    /**
     * Number of zoom levels to zoom out after the next ship display. requestZoomAdjustment keeps
     * the largest value asked for.
     */
    private static int pendingZoomLevel;
    /**
     * Set by requestZoomAdjustment. applyPendingZoom acts only while it is true, then clears it.
     */
    private static boolean zoomPending;
    /**
     * Time the location-services dialog was last shown. checkLocationServices uses it to limit
     * that prompt to once per ten minutes.
     */
    private static long lastPermissionPromptTime;
    /**
     * Time of the last clock-offset warning. onShipsReceived uses it to limit that dialog to once
     * per ten minutes.
     */
    private static long lastClockWarningTime;
    /**
     * Latest device fix accepted by updateLocation. Recentring and the compass reset read it, and
     * it stays null until the first fix arrives.
     */
    private static Location currentLocation;
    /**
     * Wall-clock start of the current fetch. progressTask counts the elapsed seconds from it.
     */
    private static long refreshStartTime;
    // Salt placeholder
    private static final byte[] byteTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Created in onCreate. It carries refreshTask and progressTask, and cancelRefreshCallbacks
     * removes both together.
     */
    private Handler refreshHandler;
    /**
     * Held in a field so the listener stays reachable, because SharedPreferences keeps registered
     * change listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Ship to make a favourite once the existing favourite is removed. Dialog 600's "Later" button
     * uses it through removeFavourite.
     */
    private String pendingFavouriteUid;
    /**
     * Copied from preferences in refreshOnResume and passed to name markers so labels can suit the
     * satellite background.
     */
    public boolean mapTypeSatellite;
    MapView mapView;
    GoogleMap googleMap;
    /**
     * Non-null only while the ruler is on screen. clearRuler saves its end points and sets it back
     * to null.
     */
    private RulerController rulerTool;
    /**
     * Chosen in onCreate from the two sender ids below, depending on AppUtils.isProApp.
     */
    String activeSenderId;
    private ViewGroup infoWindowView;
    private TextView infoTitleView;
    private TextView infoSubtitleView;
    private ImageButton leftInfoButton;
    private ImageButton rightInfoButton;
    /**
     * Touch handlers for the two info-window buttons. getInfoContents gives each one the marker
     * being shown, so a repeat action knows which ship it applies to.
     */
    private RepeatTouchListener leftTouchHandler;
    private RepeatTouchListener rightTouchHandler;
    /**
     * False from the moment triggerRefresh asks for data until onShipsReceived runs. progressTask
     * stops and resets the bar once it turns true.
     */
    boolean dataReceived;
    /**
     * Location passed in the launching intent's "search_location" extra. addSearchShip also sends
     * it to the service when a live search ship is added.
     */
    Location searchLocation;
    /**
     * Key of a search result to select. showSearchShip keeps it until the ship appears in
     * shipAnnotations, so a later publishShips call can finish the selection.
     */
    String searchUid;
    /**
     * Annotation from the intent, held until the service connects, because addSearchShip does
     * nothing while cloudService is null.
     */
    ShipAnnotation pendingAnnotation;
    TextView topLineView;
    TextView middleLineView;
    TextView bottomLineView;
    private ProgressBar refreshProgress;
    private TextView statusText;
    private ImageButton shareButton;
    /**
     * Tracks whether bindService was called, so unbindCloudService unbinds only once per bind.
     */
    private boolean serviceBound;
    CloudService cloudService;
    /**
     * Ruler start restored from saved state. It is applied in refreshOnResume once the map exists.
     */
    LatLng rulerStart;
    LatLng rulerEnd;
    /**
     * Guards startLocationUpdates against registering the same listener twice. stopLocationUpdates
     * clears it.
     */
    boolean locationUpdatesActive = false;
    private final Semaphore updateLock = null;
    private long lastSensorTime = 0L;
    BillingManager billingHelper = null;
    boolean resumed = false;
    boolean created = false;
    Handler nagHandler = new Handler();
    Handler inactiveShipHandler = new Handler();
    Handler statusHandler = new Handler();
    /**
     * Non-null while a name layout runs. refreshShipNames drops new requests until onNamesUpdated
     * clears it.
     */
    private RefreshShipNamesTask nameRefreshTask = null;
    /**
     * Draws the device's own position. Camera moves update it when tracking is on, and onDestroy
     * releases its bitmap.
     */
    private BoatMarkerOverlay ownBoatMarker = null;
    /**
     * Latitude/longitude grid overlay. It is redrawn on every camera change and whenever
     * refreshOnResume picks a saved or fallback location.
     */
    MapGrid mapGrid = null;
    Location lastMoveLocation = null;
    /**
     * Count of camera moves in progress. Each increment is paired with a decrement, and
     * decrementCameraAnimations never lets it go below zero.
     */
    int pendingCameraAnimations = 0;
    /**
     * Bearing at the last marker update. onMapChanged records a new value only when the bearing
     * moves more than 2 degrees or the tilt more than 5.
     */
    float lastMapBearing = 0.0F;
    float lastMapTilt = 0.0F;
    /**
     * Map from shipKey to ShipMarker. Background tasks read it and some writers lock on it, so
     * code that adds or removes entries should hold its monitor.
     */
    Map shipOverlays = new HashMap<>();
    /**
     * At most one of the two ship tasks runs at a time. executeShowNewShips and refreshShips each
     * refuse to start while either field is non-null.
     */
    private ShowNewShipsTask showNewShipsTask = null;
    private RefreshShipsTask refreshShipsTask = null;
    /**
     * True while a ship track is being fetched. addSelectedShipMarker waits on it so a single
     * point is not drawn before the full track arrives.
     */
    boolean favouriteLoading = false;
    /**
     * shipKey whose track was last requested, so a repeat tap does not fetch again. A map tap or
     * an empty or null track resets it so the same ship can be fetched again.
     */
    String lastLoadedUid = null;
    /**
     * Track line for the selected ship. It is created on the first non-null track reply and
     * cleared on map taps or empty replies.
     */
    RouteTracker routeTracker = null;
    /**
     * Uid the latest track request was made for. onTracksReceived ignores replies for any other
     * uid, so a slow reply for an earlier ship cannot overwrite the current one.
     */
    String pendingUid = null;
    Handler uiHandler = new Handler();
    /**
     * True between onResume and onPause. Refreshes and live view run only while it is set.
     */
    public boolean mActivityVisible = false;
    /**
     * Set by onPause so the next onResume reruns refreshOnResume. On the very first start,
     * onMapReady runs it instead.
     */
    public boolean needsRefresh = false;
    /**
     * Set from saved state when a ruler was showing. refreshOnResume rebuilds the ruler and clears
     * the flag.
     */
    boolean rulerRestorePending = false;
    /**
     * Low-pass-filtered gravity reading. onSensorChanged updates it in place and crosses it with
     * the magnetometer values.
     */
    private float[] gravityValues = new float[3];
    /**
     * Low-pass-filtered magnetometer reading, kept in step with gravityValues for the heading
     * calculation.
     */
    private float[] magnetometerValues = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] orientationValues = new float[3];
    private float[] lastSensorValues = new float[3];
    /**
     * Heading in degrees at the last compass update. A new heading must differ from it by more
     * than 0.5 to trigger updateCompassTarget.
     */
    private double lastAzimuth = 0.0;
    private SensorManager mSensorManager = null;
    private List sensorList = null;
    private Sensor gravitySensor = null;
    private Sensor magnetometer = null;
    private LocationManager mLocationManager = null;
    /**
     * Built from each accepted fix in updateLocation. onSensorChanged adds its declination so the
     * heading refers to true north instead of magnetic north.
     */
    private GeomagneticField geomagneticField = null;
    /**
     * Delay between scheduled refreshes. It is 60000 ms normally and the live-view interval from
     * preferences when live view is active; triggerRefresh recomputes it on every call.
     */
    private int refreshIntervalMs = 60000;
    private Handler timerHandler = new Handler();
    /**
     * While true, triggerRefresh skips the server call so an inactive, historic or place result
     * stays on screen. It is cleared after 30 s, on a map tap, on a real camera move or on pause.
     */
    public boolean inactiveShipShown = false;
    AtomicInteger nextMessageId = new AtomicInteger();
    /**
     * Sender ids for push messaging. onCreate copies one of them into activeSenderId.
     */
    String pushSenderId = "YOUR_SENDER_ID";
    String pushSenderIdAlt = "YOUR_ALT_SENDER_ID";
    /**
     * Last projection read from the map. getProjection keeps returning it when the map is null.
     */
    Projection projection = null;
    /**
     * Marker whose info window is open. A second tap on the same marker closes it, and a map tap
     * forgets it.
     */
    Marker selectedMarker = null;
    private Runnable nagTask = new NagTask(this);
    /**
     * Fires 30 s after an inactive search ship is shown. It ends that mode, clears the status line
     * and starts a normal refresh.
     */
    private Runnable inactiveShipTask = new Runnable() {
        @Override
        public void run() {
            inactiveShipShown = false;
            hideStatusText("inactiveShipShownTask()");
            onRefreshClicked();
        }
    };
    /**
     * Posted 5 s after an auto-hiding status message. cancelStatusTimer removes it when a message
     * should stay.
     */
    private Runnable hideStatusTask = new Runnable() {
        @Override
        public void run() {
            hideStatusText("hideStatusTask()");
        }
    };
    /**
     * Ticks once a second until data arrives. It reposts itself before drawing, so it keeps
     * running until dataReceived is set or cancelRefreshCallbacks removes it. Progress is the
     * whole seconds since refreshStartTime and wraps to 0 at the interval: with 60000 ms the bar's
     * maximum is 60, 59 s shows 59, and 61 s shows 0.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (dataReceived) {
                refreshProgress.setProgress(0);
                return;
            }
            refreshHandler.postDelayed(BoatWatchActivity.this.progressTask, 1000L);
            int elapsed = (int) ((System.currentTimeMillis() - refreshStartTime) / 1000L);
            int progress = elapsed < refreshIntervalMs / 1000 ? elapsed : 0;
            refreshProgress.setProgress(progress);
        }
    };
    /**
     * The scheduled tick. Code 512 lacks bit 1, so triggerRefresh asks the server only when live
     * view is enabled or the user has paid access, though it always schedules the next tick.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            triggerRefresh(512);
        }
    };
    private Handler mapMoveHandler = new Handler();
    /**
     * Runs 2 s after the last real camera move. It resets the refresh loop, asks for an immediate
     * fetch if the screen is visible, and records the camera as the new baseline.
     */
    private Runnable mapMoveTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("TCMV", "mMapMoveTimeTask running");
            cancelRefreshCallbacks();
            triggerRefreshIfVisible();
            lastMapCenter = getMapCenter();
            lastMapZoom = getMapZoom();
        }
    };
    Map cachedShips = null;
    ArrayList cachedShipList = null;
    /**
     * Connects the activity to CloudService. Once connected, the service can push ship batches
     * back through setActivity and registerActivity.
     */
    private ServiceConnection cloudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLog.debug("BoatWatchActivity", "onServiceConnected");
            cloudService = ((CloudService.ServiceBinder) binder).getService();
            cloudService.setActivity(BoatWatchActivity.this);
            CloudService.registerActivity(BoatWatchActivity.this);
            // An intent annotation that arrived before the service connected is shown now and then
            // forgotten, so it is not added twice.
            ShipAnnotation annotation = pendingAnnotation;
            if (annotation != null) {
                addSearchShip(annotation);
                pendingAnnotation = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cloudService = null;
        }
    };

    private void setupClearRulerButton() {
        ((ImageButton) findViewById(R.id.clear_ruler_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRuler();
            }
        });
    }

    private void shareFavouriteShip(FavouriteShip ship) {
        startIntentSafely(AppUtils.buildShipShareIntent(ship.mShipName, ship.mId));
    }

    /**
     * Shares only when the selected ship is still in shipAnnotations; otherwise it does nothing.
     */
    private void shareSelectedShip() {
        if (selectedShipUid != null) {
            ShipAnnotation ship = (ShipAnnotation) shipAnnotations.get(selectedShipUid);
            if (ship != null) {
                startIntentSafely(AppUtils.createShipShareIntent(ship));
            }
        }
    }

    /**
     * Merges a new fix into currentLocation. A fix within 5 m of the current one whose accuracy is
     * no worse only refreshes the time and accuracy: with the old accuracy at 20 m and a new 10 m
     * fix 3 m away, the position stays and the accuracy becomes 10. Any other fix replaces
     * currentLocation and is passed on to the service.
     */
    private void updateLocation(Location location) {
        if (location != null && googleMap != null) {
            Location workingLocation = CloudService.asLocation(location);
            if (workingLocation != null) {
                if (currentLocation != null && currentLocation.distanceTo(workingLocation) < 5.0F
                        && currentLocation.getAccuracy() >= workingLocation.getAccuracy()) {
                    currentLocation.setTime(workingLocation.getTime());
                    currentLocation.setAccuracy(workingLocation.getAccuracy());
                    return;
                }
            }
            currentLocation = workingLocation;
            // The spans are stored in degrees, since getLatSpan and getLngSpan return
            // microdegrees; this matches the extras that getCurrentViewLocation builds.
            Bundle extras = new Bundle();
            if (mapView != null) {
                extras.putDouble("latSpan", getLatSpan() / MICRODEGREES);
                extras.putDouble("longSpan", getLngSpan() / MICRODEGREES);
            }
            currentLocation.setExtras(extras);
            geomagneticField = new GeomagneticField((float) currentLocation.getLatitude(),
                    (float) currentLocation.getLongitude(), (float) currentLocation.getAltitude(),
                    currentLocation.getTime());
            // Only on the first run after install, and only with a fresh fix, does the map jump to
            // the user once; the flag is cleared first so this never repeats.
            if (Prefs.isFirstRunAfterInstall(this) && isLocationFresh(currentLocation)) {
                Prefs.clearFirstRun(this);
                centerOnFirstLocation();
            }
            onLocationUpdated(currentLocation);
            notifyCloudLocationChanged(currentLocation);
        }
    }

    /**
     * Indices follow the order populateShareMenu builds. With a ship selected, the list is [ship,
     * app]. Otherwise it is [app, favourite 0, favourite 1, ...], so index 2 shares favourite 1.
     */
    private void onShareOptionSelected(int index) {
        if ((selectedShipUid != null ? shipAnnotations.get(selectedShipUid) : null) != null) {
            if (index == 0) {
                shareSelectedShip();
                return;
            }
            startIntentSafely(AppUtils.createShareAppIntent());
            return;
        }
        if (index == 0) {
            startIntentSafely(AppUtils.createShareAppIntent());
            return;
        }
        shareFavouriteShip(Prefs.getFavouriteAt(this, index - 1));
    }

    private void hideRulerPanel() {
        View panel = findViewById(2131231009);
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 1 matches the location request. A dismissed location rationale does not close
     * the app, because onRationaleDismissed closes it only for code 2.
     */
    private void showLocationRationaleDialog() {
        FragmentManager fm = getFragmentManager();
        PermissionHelper.PermissionSettingsDialog.newInstance(1, true, this).show(fm, "dialog");
    }

    /**
     * Request code 4 matches the read-storage request in requestReadStorage.
     */
    private void showStorageRationaleDialog() {
        FragmentManager fm = getFragmentManager();
        PermissionHelper.PermissionSettingsDialog.newInstance(4, false, this).show(fm, "dialog");
    }

    /**
     * The end points are saved to preferences before the ruler is cleared, so startRuler can put
     * it back in the same place if that spot is still visible next time.
     */
    private void clearRuler() {
        RulerController ruler = rulerTool;
        if (ruler != null) {
            Prefs.setRulerPoints(this, ruler.getStartPoint(), rulerTool.getEndPoint());
            ((LinearLayout) findViewById(R.id.ruler_ll)).setVisibility(View.GONE);
            rulerTool.clear(getMap());
            rulerTool = null;
            View panel = findViewById(2131231009);
            if (panel != null) {
                panel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Request code 2 matches the write-storage request. Dismissing this rationale or its settings
     * dialog closes the app.
     */
    private void showWriteStorageRationaleDialog() {
        FragmentManager fm = getFragmentManager();
        PermissionHelper.PermissionSettingsDialog.newInstance(2, false, this).show(fm, "dialog");
    }

    /**
     * The context must be this activity, because it is cast to show the message on the status
     * line.
     */
    private static void announceFavourite(Context ctx, FavouriteShip ship) {
        String message = "Setting " + ship.sortableString() + " as a favourite";
        ((BoatWatchActivity) ctx).setStatusText(message, true);
    }

    private void incrementCameraAnimations() {
        pendingCameraAnimations++;
    }

    /**
     * AsyncTask must be started on the main thread, so this hops there first. Batches from here
     * always replace the current markers, since deleteOthers is true.
     */
    private void showNewShips(final Collection ships, final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeShowNewShips(ships, true, reason);
            }
        });
    }

    /**
     * Only one ship task may run at a time. A batch that arrives while one runs is dropped and
     * only logged; the next scheduled refresh brings fresh data.
     */
    private void executeShowNewShips(Collection ships, boolean deleteOthers, String reason) {
        if (showNewShipsTask == null && refreshShipsTask == null) {
            (showNewShipsTask = new ShowNewShipsTask(ships, deleteOthers, reason)).execute();
            return;
        }
        AppLog.verbose("BoatWatchActivity", "showNewShipsOnUIThread - can't run two at once! New is " + reason + " - "
                + ships.size() + " ships, deleteOthers = " + deleteOthers);
        if (showNewShipsTask != null) {
            AppLog.verbose("BoatWatchActivity", "    old is " + showNewShipsTask.reason + " - "
                    + showNewShipsTask.ships.size() + " ships, deleteOthers = " + showNewShipsTask.deleteOthers);
            return;
        }
        AppLog.verbose("BoatWatchActivity", "    old is refresShipsTask");
    }

    /**
     * Describes currentLocation with its age, coordinates and provider; a provider other than
     * network or gps is reported as unknown.
     */
    public static String describeLocation() {
        if (currentLocation == null) {
            return "No location";
        }
        String location = "Location "
                + AppUtils.formatDuration(System.currentTimeMillis() - currentLocation.getTime()) + " ago - ";
        location = location + "at " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude();
        if (currentLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            return location + " (network)";
        }
        if (currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            return location + " (gps)";
        }
        return location + " (unknown)";
    }

    /**
     * Rebuilds the ruler at its saved points if a start point exists and either end is on screen.
     * Otherwise it draws a default line along the vertical middle of the view: the start lies
     * halfway between the bottom-edge midpoint and the centre, and the end halfway between the
     * centre and the top-edge midpoint.
     */
    private void startRuler() {
        if (rulerTool == null) {
            LatLng maybeStart = Prefs.getRulerStart(this);
            LatLng maybeEnd = Prefs.getRulerEnd(this);
            boolean placeAtDefault = !(maybeStart != null
                    && (isInsideVisibleRegion(maybeStart) || isInsideVisibleRegion(maybeEnd)));
            if (placeAtDefault) {
                LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
                LatLng center = getMap().getCameraPosition().target;
                // Combines the north-east latitude with the south-west longitude to get the
                // north-west corner; the next line does the same for the south-east corner and
                // pairs it with the south-west one.
                LatLng northWest = new LatLng(bounds.northeast.latitude, bounds.southwest.longitude);
                LatLng bottomMid = AppUtils.greatCircleMidpoint(new LatLng(bounds.southwest.latitude, bounds.northeast.longitude), bounds.southwest);
                LatLng topMid = AppUtils.greatCircleMidpoint(northWest, bounds.northeast);
                maybeStart = AppUtils.greatCircleMidpoint(bottomMid, center);
                maybeEnd = AppUtils.greatCircleMidpoint(center, topMid);
            }
            startRulerAt(maybeStart, maybeEnd);
        }
    }

    /**
     * The callback runs before the counter drops, and the counter falls in both onFinish and
     * onCancel, so an interrupted animation is still counted as finished.
     */
    private void animateCameraToLocation(Location location, CameraUpdate update, final CameraAnimationCallback callback,
            String from) {
        setLastLocation(location);
        if (Prefs.isTracking(this)) {
            ownBoatMarker.postMarkerUpdate(this, getMap(), AppUtils.toLatLng(lastLocation));
        }
        GoogleMap.CancelableCallback animationListener = new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
                decrementCameraAnimations();
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
                decrementCameraAnimations();
            }
        };
        incrementCameraAnimations();
        lastMoveLocation = location;
        Log.d("BoatWatchActivity", "MapMove - manageCameraAnimation() starting animation to " + location.getLatitude()
                + "/" + location.getLongitude() + " for " + from);
        getMap().animateCamera(update, animationListener);
    }

    /**
     * The ruler panel is hidden and the ruler layout shown before a new RulerController is
     * created, so only one ruler exists at a time.
     */
    private void startRulerAt(LatLng start, LatLng end) {
        hideRulerPanel();
        showRulerPanel();
        (rulerTool = new RulerController(this)).startRuler(start, end);
    }

    private void addShareItem(ArrayAdapter adapter, String title) {
        adapter.add("Share " + title + " Position");
    }

    /**
     * moveCamera completes immediately, so the counter goes up and down around it. This keeps the
     * count balanced with the animated path.
     */
    private void moveCameraToLocation(Location location, CameraUpdate update, String from) {
        setLastLocation(location);
        if (Prefs.isTracking(this)) {
            ownBoatMarker.postMarkerUpdate(this, getMap(), AppUtils.toLatLng(lastLocation));
        }
        Log.d("BoatWatchActivity", "MapMove - manageCameraMove() starting move to " + location.getLatitude() + "/"
                + location.getLongitude() + " for " + from);
        incrementCameraAnimations();
        lastMoveLocation = location;
        getMap().moveCamera(update);
        decrementCameraAnimations();
        LatLng mapCenter = getMapCenter();
        Log.d("BoatWatchActivity", "MapMove - manageCameraMove() finished now at " + mapCenter.latitude + "/" + mapCenter.longitude);
    }

    private void showRulerPanel() {
        View rulerLayout = findViewById(R.id.ruler_ll);
        rulerLayout.setVisibility(View.VISIBLE);
        rulerLayout.bringToFront();
    }

    /**
     * A ship counts as inactive when it is historic, stale, or has an mmsi shorter than 9
     * characters. Such a ship is shown and live fetching pauses for 30 s. An active ship instead
     * triggers a fetch with code 128 at searchLocation. Nothing happens at all until the service
     * is bound.
     */
    private void addSearchShip(ShipAnnotation annotation) {
        Map annotations = new HashMap<>();
        annotations.put(annotation.shipKey, annotation);
        if (cloudService != null) {
            if (annotation.isHistoric() || annotation.mmsi.length() < 9 || annotation.isStale()) {
                AppLog.debug("BoatWatchActivity", "addSearchShip() setting inactive ship shown");
                inactiveShipShown = true;
                startInactiveShipTimer();
            }
            cloudService.setShipAnnotations(4, annotations, null);
            if (!annotation.isHistoric() && annotation.mmsi.length() >= 9 && !annotation.isStale()) {
                AppLog.debug("BoatWatchActivity", "addSearchShip() calling cs.triggerStart for new search location");
                CloudService.triggerStart(this, 128, searchLocation, isLiveViewActive());
            }
        }
    }

    /**
     * A pending searchUid takes priority. If that ship is not yet loaded the uid stays set so a
     * later publishShips retries; once found it becomes the selection. Without a search, it
     * reopens the info window of the selected ship. Live results show no label, place results show
     * "Place Search Result", and historic or stale ones show "Historic Search Result".
     */
    private void showSearchShip(String from) {
        Log.d("BoatWatchActivity", "showSearchShip() from - " + from);
        if (searchUid != null && shipAnnotations != null) {
            ShipAnnotation annotation = (ShipAnnotation) shipAnnotations.get(searchUid);
            Log.d("BoatWatchActivity", "Search ship " + searchUid);
            if (annotation == null) {
                Log.d("BoatWatchActivity", "  Not found");
                return;
            }
            // With tracking on, the compass display is turned off so the ship the user looked for
            // stays in view.
            if (Prefs.isTracking(this)) {
                Prefs.setShowCompass(this, false);
            }
            try {
                ShipMarker marker = (ShipMarker) shipOverlays.get(searchUid);
                if (marker != null) {
                    marker.showInfoWindow();
                    fetchShipDetails(annotation);
                }
            } catch (Exception e) {
                Log.e("BoatWatchActivity", "Exception from myItemizedoverlay.onTap 1 in showSearchShip", e);
            }
            Log.d("BoatWatchActivity", "  Found, setting mSelectedShipUid");
            selectedShipUid = searchUid;
            searchUid = null;
            if (!annotation.isHistoric() && !annotation.isStale()) {
                if (annotation.mmsi.length() < 9) {
                    setStatusText("Place Search Result", false);
                }
                return;
            }
            setStatusText("Historic Search Result", false);
            return;
        }
        if (selectedShipUid != null && shipAnnotations != null) {
            ShipAnnotation annotation = (ShipAnnotation) shipAnnotations.get(selectedShipUid);
            if (annotation != null) {
                if (Prefs.isTracking(this)) {
                    Prefs.setShowCompass(this, false);
                }
                try {
                    ShipMarker marker = (ShipMarker) shipOverlays.get(selectedShipUid);
                    if (marker != null) {
                        marker.showInfoWindow();
                        fetchShipDetails(annotation);
                    }
                } catch (Exception e) {
                    Log.e("BoatWatchActivity", "Exception from myItemizedoverlay.onTap 2 in showSearchShip", e);
                }
            }
        }
    }

    /**
     * Dialog 3 is refilled with the current clock offset in onPrepareDialog each time it is shown.
     */
    private void showTimeWarning() {
        showDialog(3);
    }

    /**
     * Uses the saved zoom so the first jump keeps the user's preferred scale.
     */
    private void centerOnFirstLocation() {
        if (currentLocation != null) {
            moveToLocationAndZoom(currentLocation, Prefs.getSavedZoom(this), "animateToFirstLocation");
        }
    }

    /**
     * Inactive search ships stay on screen for 30000 ms before live refreshing resumes.
     */
    private void startInactiveShipTimer() {
        inactiveShipHandler.postDelayed(inactiveShipTask, 30000L);
    }

    final void startPurchaseUpgrade() {
        Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
        purchaseIntent.putExtra("purchase_activity_for_upgrade_yearly", true);
        startActivity(purchaseIntent);
    }

    void showUpgradeOffer() {
        startPurchaseUpgrade();
    }

    /**
     * Opens the details screen for one ship, passing its shipKey as the "shipUid" extra.
     */
    void showFreeDetails(String shipKey) {
        Intent intent = new Intent(this, ShipBWDetailsActivity.class);
        intent.putExtra("shipUid", shipKey);
        startActivity(intent);
    }

    void showRestrictedMessage() {
        setStatusText("Details of this ship are not available", true);
    }

    /**
     * Debounces camera movement: each call removes the pending mapMoveTask and posts it again, so
     * continuous panning yields one refresh 2 s after the last change. A real move also ends
     * inactive-ship mode.
     */
    private void startMapMoveTimer() {
        if (inactiveShipShown) {
            AppLog.debug("BoatWatchActivity", "startMapMoveTimer() clearing inactiveShipsSHown");
            inactiveShipShown = false;
            cancelInactiveShipTimer();
            hideStatusText("mapMoveTimer()");
        }
        mapMoveHandler.removeCallbacks(mapMoveTask);
        mapMoveHandler.postDelayed(mapMoveTask, 2000L);
    }

    private void startUpgradeFromDialog(boolean forLaunchAlerts) {
        startPurchaseUpgrade();
    }

    /**
     * Only users without paid access are nagged, after 20 s normally or after 5 s in test mode or
     * once the trial has expired.
     */
    final void startNagTimer() {
        if (!Prefs.hasPaidAccess(this)) {
            AppLog.debug("BoatWatchActivity", "startNagTimer - will nag in 20s 0r 5s for policy or trial period exceeded");
            nagHandler.postDelayed(nagTask,
                    !AppUtils.isTestMode(this) && !AppUtils.isTrialExpired(this) ? 20000L : 5000L);
        }
    }

    private void cancelInactiveShipTimer() {
        inactiveShipHandler.removeCallbacks(inactiveShipTask);
    }

    /**
     * Schedules the nag when isNagDue says enough time has passed, or always in test mode.
     */
    private void startNagTimerConditionally() {
        if (!isNagDue() && !AppUtils.isTestMode(this)) {
            AppLog.debug("BoatWatchActivity", "startNagTimerConditionally nagged within the last 30 minutes");
            return;
        }
        AppLog.debug("BoatWatchActivity", "startNagTimerConditionally calling startNagTimer");
        startNagTimer();
    }

    private void cancelStatusTimer() {
        AppLog.debug("BoatWatchActivity", "cancelStatusTimer()");
        statusHandler.removeCallbacks(hideStatusTask);
    }

    /**
     * Keeps the current bearing. Passing force=true ignores the tracking preference, and a null
     * currentLocation leaves the map where it is.
     */
    private void animateToCurrentLocation(boolean force) {
        centerOnLocation(currentLocation, getMap().getCameraPosition().bearing, force, true, null, "centering location");
    }

    private boolean isInsideVisibleRegion(LatLng point) {
        return getProjection().getVisibleRegion().latLngBounds.contains(point);
    }

    /**
     * Each auto-hiding message is cleared 5000 ms after it is shown.
     */
    private void startStatusTimer() {
        AppLog.debug("BoatWatchActivity", "startStatusTimer()");
        statusHandler.postDelayed(hideStatusTask, 5000L);
    }

    /**
     * Centres only when the map view exists and the caller forces it or tracking is on. Otherwise
     * the callback's onFinish runs at once so callers chained on it still continue. Tilt and zoom
     * are taken from the camera, so only the target and bearing change.
     */
    private void centerOnLocation(final Location location, final float bearing, boolean force, final boolean animate,
            final CameraAnimationCallback callback, final String from) {
        if (mapView != null && (force || Prefs.isTracking(this))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (location != null) {
                        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(AppUtils.toLatLng(location)).bearing(bearing)
                                .tilt(getMap().getCameraPosition().tilt).zoom(getMap().getCameraPosition().zoom).build());
                        if (animate) {
                            animateCameraToLocation(location, update, callback, from);
                            return;
                        }
                        moveCameraToLocation(location, update, from);
                    }
                }
            });
            return;
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Uses the shorter screen side so the value is the same in portrait and landscape.
     */
    private void computeScreenSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Replaces the first favourite with the ship stored in pendingFavouriteUid. Dialogs 600
     * ("Later") and 601 ("Yes") both lead here. If that ship is no longer loaded, the old
     * favourite is removed and nothing replaces it.
     */
    private void removeFavourite() {
        FavouriteShip ship = Prefs.getFirstFavourite(this);
        setStatusText(ship.sortableString() + " is no longer a favourite boat.", true);
        removeFavouriteShip(this, ship);
        ShipAnnotation annotation = (ShipAnnotation) shipAnnotations.get(pendingFavouriteUid);
        if (annotation != null) {
            makeFavourite(annotation);
        }
    }

    /**
     * Builds the list in the order onShareOptionSelected expects: the selected ship and then the
     * app, or the app followed by every favourite when no ship is selected.
     */
    private void populateShareMenu(ArrayAdapter adapter) {
        adapter.clear();
        ShipAnnotation annotation;
        boolean shipShown;
        if (selectedShipUid != null && (annotation = (ShipAnnotation) shipAnnotations.get(selectedShipUid)) != null) {
            addShareItem(adapter, annotation.shipName);
            shipShown = true;
        } else {
            shipShown = false;
        }
        adapter.add("Share " + AppUtils.getAppLabel(this) + " App");
        if (!shipShown) {
            for (int i = 0; i < Prefs.getFavouriteCount(this); i++) {
                addShareItem(adapter, Prefs.getFavouriteAt(this, i).sortableString());
            }
        }
    }

    /**
     * A missing but fixable Play services install shows the library's error dialog with request
     * code 9000. An unsupported device closes the activity, and both failures return false.
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                Log.i("BoatWatchActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers GPS with no time or distance limit and the network provider at most every 60 s or
     * 10 m. Each registration has its own try so one failing provider does not block the other.
     */
    private void startLocationUpdates() {
        if (!locationUpdatesActive) {
            locationUpdatesActive = true;
            try {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0F, this);
            } catch (Exception e) {
                Log.e("BoatWatchActivity", "Exception registering for GPS_PROVIDER", e);
            }
            try {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10.0F, this);
            } catch (Exception e) {
                Log.e("BoatWatchActivity", "Exception registering for NETWORK_PROVIDER", e);
            }
        }
    }

    /**
     * Starts updates only if fine location is already granted; unlike requestLocationPermission,
     * it never prompts.
     */
    private void ensureLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    /**
     * Floors the count at zero, so an extra finish or cancel cannot make it negative.
     */
    private void decrementCameraAnimations() {
        if (pendingCameraAnimations > 0) {
            pendingCameraAnimations--;
        }
    }

    private void notifyCloudLocationChanged(Location location) {
        CloudService service = cloudService;
        if (service != null) {
            service.onLocationChanged(location);
        }
    }

    /**
     * Static so other screens can call it, but the context must be this activity because of the
     * cast below. It does nothing for a ship that is not a favourite, and it redraws the ship's
     * marker only when the favourite carries a non-empty uid.
     */
    public static void removeFavouriteShip(Context context, FavouriteShip ship) {
        if (Prefs.isFavourite(context, ship.mId)) {
            Prefs.removeFavourite(context, ship);
            String uid = ship.mUid;
            BoatWatchActivity activity = (BoatWatchActivity) context;
            activity.onFavouritesUpdated();
            if (uid != null && uid.length() > 0) {
                activity.refreshShipMarker(uid);
            }
        }
    }

    /**
     * Wording depends on the favourite count and the alert ship. With one favourite that is also
     * the alert ship, it reads "Are you sure you no longer want X as your favourite boat? You are
     * currently receiving launch alerts for it".
     */
    private String buildRemoveFavouriteMessage(FavouriteShip ship) {
        FavouriteShip alertShip = Prefs.getAlertShip(this);
        String suffix;
        if (Prefs.getFavouriteCount(this) == 1) {
            suffix = " as your favourite boat?";
        } else {
            suffix = " as a favourite boat?";
        }
        if (alertShip != null && alertShip.mId.equals(ship.mId)) {
            return "Are you sure you no longer want " + ship.sortableString() + suffix
                    + " You are currently receiving launch alerts for it";
        }
        return "Are you sure you no longer want " + ship.sortableString() + suffix;
    }

    /**
     * Runs on the UI thread so the AsyncTask can start; a request made while a layout is already
     * running is dropped.
     */
    private void refreshShipNames(final Collection ships) {
        if (mapView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nameRefreshTask != null) {
                        AppLog.verbose("BoatWatchActivity", "refreshShipNamesOnUIThread - can't run two at once!");
                        return;
                    }
                    nameRefreshTask = new RefreshShipNamesTask(ships);
                    nameRefreshTask.execute();
                }
            });
        }
    }

    /**
     * Adds the selected ship's current position to its track. findSelectedAnnotation returns null
     * without a routeTracker, so this only extends a track that already exists, and it waits while
     * a track fetch is in progress.
     */
    private void addSelectedShipMarker() {
        if (!favouriteLoading) {
            final ShipAnnotation selectedAnnotation = findSelectedAnnotation();
            if (selectedAnnotation != null && AppUtils.isValidFix(selectedAnnotation.location)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList cachedPoints = new ArrayList<>();
                        cachedPoints.add(new CachedLocation(selectedAnnotation.location));
                        routeTracker.update(cachedPoints, false);
                    }
                });
            }
        }
    }

    /**
     * Refuses to start while either ship task is running, for the same reason as
     * executeShowNewShips.
     */
    private void refreshShips() {
        if (refreshShipsTask == null && showNewShipsTask == null) {
            (refreshShipsTask = new RefreshShipsTask()).execute();
            return;
        }
        AppLog.verbose("BoatWatchActivity", "refreshShipsOnUIThread - can't run two at once!");
        if (showNewShipsTask != null) {
            AppLog.verbose("BoatWatchActivity", "    old is " + showNewShipsTask.reason + " - "
                    + showNewShipsTask.ships.size() + " ships, deleteOthers = " + showNewShipsTask.deleteOthers);
            return;
        }
        AppLog.verbose("BoatWatchActivity", "    old is also RefreshShipsTask");
    }

    /**
     * Zooms out by the pending number of levels: from zoom 10 with 3 pending, it animates to zoom
     * 7, then resets the request.
     */
    private void applyPendingZoom() {
        if (zoomPending) {
            float newZoom = getMap().getCameraPosition().zoom - pendingZoomLevel;
            getMap().animateCamera(CameraUpdateFactory.zoomTo(newZoom));
            zoomPending = false;
            pendingZoomLevel = 0;
        }
    }

    /**
     * Starts the RegisterOperation on its own thread, passing the stored installation id.
     */
    private void startCloudFetch() {
        new Thread(new RegisterOperation(this, Prefs.getBbuid(this))).start();
    }

    /**
     * Keeps the largest request until it is applied: calls with 2 and then 1 leave 2 pending.
     */
    public static void requestZoomAdjustment(int coverageZoom) {
        zoomPending = true;
        if (coverageZoom > pendingZoomLevel) {
            pendingZoomLevel = coverageZoom;
        }
    }

    /**
     * Scans the markers under the shipOverlays lock for one whose map marker id matches; it
     * returns null for markers that belong to no ship, such as ruler or own-boat markers.
     */
    private ShipMarker findShipForMarker(Marker marker) {
        ShipMarker item;
        synchronized (shipOverlays) {
            Iterator iterator = shipOverlays.values().iterator();
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                item = (ShipMarker) iterator.next();
            } while (item.getMarkerId() == null || !item.getMarkerId().equals(marker.getId()));
        }
        return item;
    }

    /**
     * Clears the guard first so a later startLocationUpdates registers again even if removal
     * throws.
     */
    private void stopLocationUpdates() {
        locationUpdatesActive = false;
        try {
            mLocationManager.removeUpdates(this);
        } catch (Exception e) {
            Log.e("BoatWatchActivity", "Exception from removeUpdates", e);
        }
    }

    /**
     * Height of the visible region in microdegrees: a view from 50.0 to 51.5 degrees north gives
     * 1500000.
     */
    private double getLatSpan() {
        LatLngBounds bounds = getVisibleRegion().latLngBounds;
        LatLng southwest = bounds.southwest;
        return (bounds.northeast.latitude - southwest.latitude) * MICRODEGREES;
    }

    /**
     * Starts updates at once when fine location is already granted; otherwise the result arrives
     * in onRequestPermissionsResult with request code 1.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, 1, "android.permission.ACCESS_FINE_LOCATION", this);
            return;
        }
        startLocationUpdates();
    }

    /**
     * Width of the visible region in microdegrees, measured from the south-west to the north-east
     * longitude.
     */
    private double getLngSpan() {
        LatLngBounds bounds = getVisibleRegion().latLngBounds;
        LatLng southwest = bounds.southwest;
        return (bounds.northeast.longitude - southwest.longitude) * MICRODEGREES;
    }

    /**
     * Without a stored id, API 33 and later create it directly and then ask for location; older
     * versions go through write storage, then read storage, then create the id, and then ask for
     * location. With an id already stored, registration starts immediately.
     */
    private void ensureInstallationId() {
        if (Prefs.getBbuid(this).length() == 0) {
            if (Build.VERSION.SDK_INT >= 33) {
                setupInstallationId();
                requestLocationPermission();
                return;
            }
            requestWriteStorage();
            return;
        }
        startCloudFetch();
        requestLocationPermission();
    }

    /**
     * Request code 4. If the permission is granted here or later, the flow continues with
     * setupInstallationId and the location request.
     */
    private void requestReadStorage() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, 4, "android.permission.READ_EXTERNAL_STORAGE", this);
            return;
        }
        setupInstallationId();
        requestLocationPermission();
    }

    /**
     * Takes the first sensor of each type. Both listeners use SENSOR_DELAY_UI, and passing false
     * unregisters the same two sensors.
     */
    private void registerSensors(boolean enable) {
        if (enable) {
            if ((sensorList = mSensorManager.getSensorList(Sensor.TYPE_GRAVITY)).size() > 0) {
                gravitySensor = (Sensor) sensorList.get(0);
            }
            if ((sensorList = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)).size() > 0) {
                magnetometer = (Sensor) sensorList.get(0);
            }
            mSensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            return;
        }
        mSensorManager.unregisterListener(this, gravitySensor);
        mSensorManager.unregisterListener(this, magnetometer);
    }

    /**
     * Request code 2. If granted, the chain moves on to the read-storage step.
     */
    private void requestWriteStorage() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, 2, "android.permission.WRITE_EXTERNAL_STORAGE", this);
            return;
        }
        requestReadStorage();
    }

    public static int getScreenSize() {
        return screenSize;
    }

    private void clearHeadingState() {}

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5 px.
     */
    public static int dpToPx(Context ctx, float dipValue) {
        return (int) (dipValue * ctx.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Reads the "ID" field from the installation JSON and stores it as "bbuid" with a synchronous
     * commit. Registration and push-token setup start only when an id was found, so a parse
     * failure leaves nothing stored.
     */
    private void setupInstallationId() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        String bbuid = "";
        String result = InstallationId.getInstallationJson(this);
        Log.d("BoatWatchActivity", "setInstallationId() got " + result);
        try {
            JSONObject obj = new JSONObject(result);
            bbuid = obj.getString("ID");
            obj.getString("NEW").equalsIgnoreCase("YES");
        } catch (JSONException e) {
            AppLog.errorWithCause("BoatWatchActivity", "JSON Exception in setInstallationId:", e);
        }
        if (bbuid.length() > 0) {
            edit.putString("bbuid", bbuid);
            edit.commit();
            Log.d("BoatWatchActivity", "setInstallationId() stored BBUID of  " + bbuid);
            startCloudFetch();
            AppUtils.registerFcmTokenIfNeeded(this);
        }
    }

    /**
     * Returns the favourite entry for the selected ship, or null when nothing is selected or the
     * ship is not a favourite.
     */
    private FavouriteShip getFavouriteShip() {
        if (selectedShipUid != null) {
            ShipAnnotation annotation = (ShipAnnotation) shipAnnotations.get(selectedShipUid);
            if (annotation != null) {
                return Prefs.getFavouriteById(this, Prefs.getAnnotationId(annotation));
            }
        }
        return null;
    }

    /**
     * Paid users only. A repeat request for the uid already loaded does nothing. The key is the
     * MMSI, else "BB" followed by boatId (boatId 42 gives "BB42"), else null. pendingUid lets
     * onTracksReceived drop stale replies, and favouriteLoading holds off addSelectedShipMarker until
     * the track arrives.
     */
    private void fetchShipDetails(ShipAnnotation annotation) {
        if (Prefs.hasPaidAccess(this)) {
            if (lastLoadedUid == null || !lastLoadedUid.equals(annotation.shipKey)) {
                lastLoadedUid = annotation.shipKey;
                favouriteLoading = true;
                String uid;
                if (!AppUtils.isNullOrEmpty(annotation.mmsi)) {
                    uid = annotation.mmsi;
                } else if (!AppUtils.isNullOrEmpty(annotation.bbsiId)) {
                    uid = "BB" + annotation.bbsiId;
                } else {
                    uid = null;
                }
                pendingUid = uid;
                new Thread(new ShipTrackFetcher(this, this, uid)).start();
            }
        }
    }

    /**
     * Asks for the map once; onMapReady receives it and finishes setup.
     */
    private void initMapView() {
        if (googleMap == null) {
            mapView.getMapAsync(this);
        }
    }

    /**
     * Finds the annotation whose track was last requested; it returns null when no track layer
     * exists.
     */
    private ShipAnnotation findSelectedAnnotation() {
        if (lastLoadedUid != null && routeTracker != null) {
            for (ShipAnnotation ship : (Collection<ShipAnnotation>) shipAnnotations.values()) {
                if (lastLoadedUid.equals(ship.shipKey)) {
                    return ship;
                }
            }
        }
        return null;
    }

    /**
     * Returns null while the map is not ready; callers that use the bounds assume a map exists.
     */
    VisibleRegion getVisibleRegion() {
        if (getProjection() == null) {
            return null;
        }
        return googleMap.getProjection().getVisibleRegion();
    }

    float getMapZoom() {
        return getMap().getCameraPosition().zoom;
    }

    /**
     * A fix is fresh when its accuracy is non-zero, it is at most 240000 ms (4 minutes) old, and
     * it is not exactly at 0,0. A 5-minute-old fix fails.
     */
    public boolean isLocationFresh(Location location) {
        return location.getAccuracy() != 0.0F && System.currentTimeMillis() - location.getTime() <= 240000L
                && (location.getLatitude() != 0.0 || location.getLongitude() != 0.0);
    }

    /**
     * Acts only when mmsi matches the launch-alert ship. It clears the selection and centres
     * without animation if the ship is already loaded; otherwise a search thread runs, and its
     * result comes back through deliverResults.
     */
    public void centerOnFavourite(String mmsi) {
        FavouriteShip favourite = Prefs.getAlertShip(this);
        if (favourite != null && mmsi.equals(favourite.mId)) {
            ShipAnnotation ship = null;
            selectedShipUid = null;
            String uid = favourite.mUid;
            if (uid != null && shipAnnotations != null) {
                ship = (ShipAnnotation) shipAnnotations.get(uid);
            }
            if (ship != null) {
                centerMapOnShip(ship, false);
                return;
            }
            setStatusText("Getting current position for " + favourite.sortableString(), false);
            new Thread(new ShipSearchTask(this, this, favourite.mId, getCurrentViewLocation(), false, false,
                    Prefs.getBbuid(this))).start();
        }
    }

    /**
     * Shows a persistent "Live View" label while live view is active; otherwise "Updating ships"
     * hides after 5 s.
     */
    public void showLiveStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLiveViewActive()) {
                    setStatusText("Live View", false);
                    return;
                }
                setStatusText("Updating ships", true);
            }
        });
    }

    /**
     * 4E06 microdegrees is 4 degrees. If the view spans more than that in either direction, a hint
     * to zoom in is shown; otherwise the status line is cleared.
     */
    public void checkZoomForCoverage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double lngSpan = getLngSpan();
                double latSpan = getLatSpan();
                if (!(lngSpan > 4E06) && !(latSpan > 4E06)) {
                    hideStatusText("hideNoShips()");
                    return;
                }
                setStatusText("Zoom in to see more coverage", true);
            }
        });
    }

    /**
     * Leaves the status line alone while live view is active, so the "Live View" label is not
     * wiped by other timers.
     */
    public void hideStatusText(String from) {
        AppLog.debug("BoatWatchActivity", "hideStatusText() from - " + from);
        if (isLiveViewActive()) {
            return;
        }
        statusText.setText("");
        statusText.setVisibility(View.GONE);
    }

    /**
     * Requires three things: live view enabled in preferences, the map centre inside live
     * coverage, and the screen visible.
     */
    public boolean isLiveViewActive() {
        return Prefs.isLiveViewEnabled(this)
                && ShipAnnotation.isInRange(this, getProjection(), AppUtils.toLocation(getMapCenter()))
                && mActivityVisible;
    }

    public void showRemoveFavouriteDialog() {
        showDialog(602);
    }

    /**
     * Saves the ship as a favourite, redraws its marker with the favourite look, announces it, and
     * makes it the followed favourite that deliverResults looks for.
     */
    public void makeFavourite(ShipAnnotation ship) {
        FavouriteShip favouriteShip = new FavouriteShip(ship);
        Prefs.addFavourite(this, favouriteShip);
        refreshMarker(ship);
        announceFavourite(this, favouriteShip);
        Prefs.setFollowedFavourite(this, favouriteShip);
        onFavouritesUpdated();
    }

    /**
     * Copies the current camera position so bearing and tilt survive, and changes only the target
     * and zoom. It does nothing before the map is ready.
     */
    void moveToLocationAndZoom(Location location, float zoom, String from) {
        if (getMap() == null) {
            return;
        }
        CameraPosition cameraPosition = new CameraPosition.Builder(getMap().getCameraPosition()).target(AppUtils.toLatLng(location)).zoom(zoom)
                .build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
        Log.d("BoatWatchActivity", "MapMove - moveToMapLocationAndZoom() - moving to " + cameraPosition.target.latitude + " , "
                + cameraPosition.target.longitude);
        moveCameraToLocation(location, update, from);
    }

    /**
     * Lets background threads post an auto-hiding message.
     */
    void showStatusOnUi(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatusText(message, true);
            }
        });
    }

    /**
     * Selects the ship through the search path, so showSearchShip opens its info window and
     * fetches its track.
     */
    void selectShip(ShipAnnotation annotation) {
        searchUid = annotation.shipKey;
        showSearchShip("centerMapOnShip()");
        LatLng mapCenter = getMapCenter();
        AppLog.debug("BoatWatchActivity", "MapMove - centerMapOnShip() finishes with map center " + mapCenter.latitude + "/"
                + mapCenter.longitude);
    }

    boolean isNagDue() {
        System.currentTimeMillis();
        Prefs.getLastNagTime(this);
        // Nag every 3 days, or every 5 seconds in test mode
        return System.currentTimeMillis() - Prefs.getLastNagTime(this)
                > (AppUtils.isTestMode(this) ? 5000L : 259200000L);
    }

    /**
     * With no favourites and no saved selections it shows the help dialog 604 instead of an empty
     * list.
     */
    void openFavouriteList() {
        if (Prefs.getFavouriteCount(this) == 0 && Prefs.getSavedSelectionCount(this) == 0) {
            onFavouritesUpdated();
            showDialog(604);
            return;
        }
        Intent intent = new Intent(this, FavouriteListActivity.class);
        intent.putExtra("current_location", getCurrentViewLocation());
        startActivity(intent);
        onFavouritesUpdated();
    }

    public void showUpgradeForLaunchAlertsDialog() {
        showDialog(605);
    }

    void recenterMap() {
        animateToCurrentLocation(true);
    }

    /**
     * Remembers the ship so dialog 600's "Later" can make it the favourite after removing the
     * existing one.
     */
    public void showUpgradeForMultiFavouritesDialog(String uid) {
        pendingFavouriteUid = uid;
        showDialog(600);
    }

    /**
     * The animated counterpart of moveToLocationAndZoom. The callback fires when the animation
     * finishes or is cancelled.
     */
    void animateToLocationAndZoom(Location location, float zoom, CameraAnimationCallback callback, String from) {
        if (getMap() == null) {
            return;
        }
        CameraPosition cameraPosition = new CameraPosition.Builder(getMap().getCameraPosition()).target(AppUtils.toLatLng(location)).zoom(zoom)
                .build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
        Log.d("BoatWatchActivity", "MapMove - animateToMapLocationAndZoom() - animating to " + cameraPosition.target.latitude
                + " , " + cameraPosition.target.longitude);
        animateCameraToLocation(location, update, callback, from);
    }

    void openPreferences() {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    /**
     * Ignores small changes: an 8 px pan at the same zoom returns early. A zoom change while live
     * view is active redraws all markers at once, and any real move starts the 2 s refresh
     * debounce. Bearing and tilt changes are only recorded.
     */
    public void onMapChanged() {
        float newBearing = getMapBearing();
        float newTilt = getMapTilt();
        if (Math.abs(newBearing - lastMapBearing) > 2.0 || Math.abs(newTilt - lastMapTilt) > 5.0) {
            AppLog.verbose("TCMV", "onMapChange - updating markers");
            lastMapBearing = newBearing;
            lastMapTilt = newTilt;
        }
        int pixelMoved = lastMapCenter != null
                ? AppUtils.pixelDistance(getProjection(), getMapCenter(), lastMapCenter) : 0;
        if (lastMapCenter != null && pixelMoved <= 10 && getMapZoom() == lastMapZoom) {
            return;
        }
        if (getMapZoom() != lastMapZoom && isLiveViewActive()) {
            refreshShips();
        }
        startMapMoveTimer();
        lastMapCenter = getMapCenter();
        lastMapZoom = getMapZoom();
    }

    /**
     * Resets the refresh loop, asks the service for data at the current view with code 1, and then
     * restarts the loop if the screen is visible.
     */
    void onRefreshClicked() {
        cancelRefreshCallbacks();
        AppLog.debug("BoatWatchActivity", "onRefreshButton() calling cs.triggerStart");
        CloudService.triggerStart(this, 1, getCurrentViewLocation(), isLiveViewActive());
        triggerRefreshIfVisible();
    }

    void startRulerMode() {
        startRuler();
    }

    /**
     * Tells the search screen where the map is and whether the service's ship store already has
     * ships.
     */
    void openSearch() {
        Intent showSearch = new Intent(this, SearchActivity.class);
        showSearch.putExtra("map_location", getCurrentViewLocation());
        showSearch.putExtra("local_ships", CloudService.shipStore.getShips().size() > 0);
        startActivity(showSearch);
    }

    /**
     * Skips refreshing while the activity is hidden, so no timers are posted behind another
     * screen.
     */
    void triggerRefreshIfVisible() {
        if (mActivityVisible) {
            triggerRefresh(1);
        }
    }

    /**
     * Catches the case where no app can handle the intent and shows a toast instead of crashing.
     */
    void startIntentSafely(Intent showIntent) {
        try {
            startActivity(showIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No email application found!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Zooms to level 12. The animated path passes a ShipDialogAction as the callback, so selection
     * happens when the animation ends; the immediate path selects the ship straight away through
     * searchUid.
     */
    void centerMapOnShip(ShipAnnotation annotation, boolean shouldAnimateMapToShip) {
        AppLog.debug("BoatWatchActivity", "centerMapOnShip() start");
        ShipDialogAction openShipDialog = new ShipDialogAction(this, annotation);
        if (shouldAnimateMapToShip) {
            animateToLocationAndZoom(annotation.location, 12.0F, openShipDialog, "centering map on ship");
            return;
        }
        moveToLocationAndZoom(annotation.location, 12.0F, "centering map on ship");
        searchUid = annotation.shipKey;
        showSearchShip("centering map on ship");
    }

    /**
     * Needs both GPS and network providers on. The prompt appears at most once per 600000 ms (10
     * minutes), and the timer resets once both are on so the next outage prompts right away.
     */
    public void checkLocationServices() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lastPermissionPromptTime = 0L;
            return;
        }
        if (System.currentTimeMillis() - lastPermissionPromptTime > 600000L) {
            lastPermissionPromptTime = System.currentTimeMillis();
            showDialog(2);
        }
    }

    /**
     * Removes both the scheduled refresh and the progress ticker, so the loop stops until
     * triggerRefresh runs again.
     */
    void cancelRefreshCallbacks() {
        refreshHandler.removeCallbacks(refreshTask);
        refreshHandler.removeCallbacks(progressTask);
    }

    public void closeApp() {
        finish();
    }

    /**
     * Re-shows the info window only for the selected ship, so its text picks up the new
     * annotation, and then lets the marker swap its icon if needed.
     */
    public void refreshMarker(ShipAnnotation annotation) {
        ShipMarker marker = (ShipMarker) shipOverlays.get(annotation.shipKey);
        if (marker != null) {
            if (selectedShipUid != null && selectedShipUid.equals(annotation.shipKey)) {
                marker.reshowInfoWindow();
            }
            GoogleMap map = googleMap;
            marker.applyMainMarkerIfChanged(this, map, map.getProjection());
        }
    }

    void refreshBilling() {
        BillingManager helper = billingHelper;
        if (helper != null) {
            helper.refreshPurchases();
        }
    }

    public void refreshShipMarker(String uid) {
        ShipAnnotation annotation = (ShipAnnotation) shipAnnotations.get(uid);
        if (annotation != null) {
            refreshMarker(annotation);
        }
    }

    /**
     * Redraws the grid on every camera change, using the current density and the view spans in
     * degrees.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        onMapChanged();
        float displayDensity = getResources().getDisplayMetrics().density;
        mapGrid.update(this, googleMap, displayDensity, getLatSpan() / MICRODEGREES,
                getLngSpan() / MICRODEGREES);
    }

    public void onFavouritesUpdated() {}

    @Override
    public void onRationaleDismissed(int requestCode) {
        // Only request code 2, write storage, closes the app; other rationales just close.
        if (requestCode != 2) {
            return;
        }
        closeApp();
    }

    /**
     * Re-reads the current intent and positions the map. It runs from onMapReady and from
     * onResume after a pause. The service is bound first so that an annotation taken from
     * the intent can be delivered once the service connects. The map location is chosen in this
     * order: favourite alert, search location, saved map location, the current fix, the last known
     * GPS fix, the last known network fix, and finally a fixed default point.
     */
    protected void refreshOnResume() {
        hideStatusText("refreshOnCreateOrAfterPause()");
        bindCloudService();
        checkLocationServices();
        registerSensors(true);
        ensureLocationUpdates();
        // The assignment stores the preference in mapTypeSatellite while choosing the map type.
        if (mapTypeSatellite = Prefs.isSatellite(this)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        if (getIntent() != null && getIntent().getAction() != null) {
            AppLog.verbose("BoatWatchActivity", getIntent().getAction());
        }
        // The intent extras are read on every pass and removed at the end, so a later resume does
        // not repeat the same jump or search.
        searchLocation = (Location) getIntent().getParcelableExtra("search_location");
        searchUid = getIntent().getStringExtra("search_uid");
        pendingAnnotation = (ShipAnnotation) getIntent().getParcelableExtra("ship_annotation");
        String alertMmsi = getIntent().getStringExtra("favourite_alert_mmsi");
        Location location = null;
        // The alert branch sends no triggerStart of its own. centerOnFavourite either centres on a
        // ship that is already loaded or starts a search whose result comes back through
        // deliverResults.
        if (alertMmsi != null && alertMmsi.length() > 0) {
            centerOnFavourite(alertMmsi);
        } else {
            if (searchLocation != null) {
                selectedShipUid = null;
                moveToLocationAndZoom(searchLocation, Prefs.getSavedZoom(this),
                        String.format("onResume animating to search location %f,%f",
                                (float) searchLocation.getLatitude(), (float) searchLocation.getLongitude()));
                location = searchLocation;
                showSearchShip("onResume()");
            } else {
                location = Prefs.getSavedMapLocation(this);
                if (location != null) {
                    moveToLocationAndZoom(location, Prefs.getSavedZoom(this), "onResume going to saved location");
                    // Saved locations need span extras. Missing, zero or out-of-range spans fall
                    // back to 1 degree each: a stored latSpan of 120 becomes 1.0.
                    Bundle extras = location.getExtras();
                    if (extras == null) {
                        Bundle spans = new Bundle();
                        spans.putDouble("latSpan", 1.0);
                        spans.putDouble("longSpan", 1.0);
                        location.setExtras(spans);
                    } else {
                        float latSpan = (float) extras.getDouble("latSpan");
                        float longSpan = (float) extras.getDouble("longSpan");
                        if (latSpan == 0.0F || longSpan == 0.0F || latSpan > 90.0F || latSpan < -90.0F
                                || longSpan > 180.0F || longSpan < -180.0F) {
                            extras.putDouble("latSpan", 1.0);
                            extras.putDouble("longSpan", 1.0);
                            location.setExtras(extras);
                        }
                    }
                } else if (currentLocation != null) {
                    moveToLocationAndZoom(currentLocation, Prefs.getSavedZoom(this), "onResume going to mLastLocation");
                    location = currentLocation;
                } else {
                    AppLog.verbose("BoatWatchActivity", "onResume - no location");
                    // Fallback point used only when there is no saved location and no current fix;
                    // a last known GPS fix and then a network fix replace it when available.
                    location = new Location("ATL");
                    location.setLatitude(30.297000885009766);
                    location.setLongitude(-44.64500045776367);
                    location.setAltitude(1.0);
                    try {
                        Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Location networkLocation = mLocationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (gpsLocation != null) {
                            location = gpsLocation;
                        } else if (networkLocation != null) {
                            location = networkLocation;
                        } else {
                            // No last known fix: zoom further out
                            Prefs.setSavedZoom(this, 4.0F);
                        }
                    } catch (Exception e) {
                    }
                    moveToLocationAndZoom(location, Prefs.getSavedZoom(this), "onResume moving to mid atlantic");
                }
                // Grid visibility is read from preferences on this path before redrawing at the
                // new location.
                mapGrid.visible = Prefs.isLatLongGrid(this);
                float displayDensity = getResources().getDisplayMetrics().density;
                mapGrid.update(this, googleMap, displayDensity, getLatSpan() / MICRODEGREES,
                        getLngSpan() / MICRODEGREES);
            }
            AppLog.debug("BoatWatchActivity",
                    "refreshOnCreateOrAfterPause() calling cs.triggerStart for existing location");
            // Asks for ships at whichever location was chosen above. The favourite-alert branch
            // skips this.
            CloudService.triggerStart(this, 1, location, isLiveViewActive());
        }
        triggerRefreshIfVisible();
        initMapControls();
        // Clears the consumed extras and puts the intent back, so getIntent no longer carries
        // them.
        Intent intent = getIntent();
        intent.removeExtra("search_location");
        intent.removeExtra("search_uid");
        intent.removeExtra("ship_annotation");
        intent.removeExtra("favourite_alert_mmsi");
        setIntent(intent);
        onLocationUpdated(location);
        // The chosen location becomes the baseline for onMapChanged, so the move just made does
        // not count as a user pan.
        lastMapCenter = AppUtils.toLatLng(location);
        lastMapZoom = getMapZoom();
        checkPlayServices();
        // The ruler is rebuilt here, once the map exists, from the points onRestoreInstanceState
        // decoded.
        if (rulerRestorePending) {
            startRulerAt(rulerStart, rulerEnd);
            rulerRestorePending = false;
        }
        needsRefresh = false;
    }

    /**
     * The bearing is the heading onSensorChanged stores through ServerClock.setHeading when map
     * rotation is on, and 0 otherwise.
     */
    protected void restoreMapState() {
        Prefs.setShowCompass(this, false);
        // With map rotation off, the bearing is reset to north.
        float bearing = Prefs.isRotateMap(this) ? ServerClock.getHeading() : 0.0F;
        rotateMapToBearing(getMap().getCameraPosition().target, bearing);
    }

    /**
     * Looks for the followed favourite first and then the alert ship. If one of them is in the
     * results, it is added to the map if missing and then centred with animation. If neither is
     * found, the status line names the ship that was sought, preferring the followed favourite.
     */
    @Override
    public void deliverResults(Map ships, boolean sortByName, boolean incomplete) {
        FavouriteShip favourite = Prefs.getFollowedFavourite(this);
        ShipAnnotation annotation = null;
        ShipAnnotation followedAnnotation;
        if (favourite != null) {
            followedAnnotation = (ShipAnnotation) ships.get(favourite.mUid);
        } else {
            followedAnnotation = null;
        }
        FavouriteShip alertShip = Prefs.getAlertShip(this);
        ShipAnnotation alertAnnotation;
        if (alertShip != null) {
            alertAnnotation = (ShipAnnotation) ships.get(alertShip.mUid);
        } else {
            alertAnnotation = null;
        }
        if (followedAnnotation != null) {
            annotation = followedAnnotation;
        } else if (alertAnnotation != null) {
            annotation = alertAnnotation;
            favourite = alertShip;
        } else if (favourite == null) {
            // Report the favourite that was looked for
            favourite = alertShip;
        }
        if (annotation != null) {
            AppLog.debug("BoatWatchActivity", "onGotShips() for favourite ship");
            AppLog.debug("BoatWatchActivity", "onGotShips() its in the results");
            // The ship is added as a search ship only when the current map does not already hold
            // it, so an existing marker is reused.
            if (shipAnnotations != null && shipAnnotations.get(annotation.shipKey) == null) {
                AppLog.debug("BoatWatchActivity", "onGotShips() not in current ships, add it");
                addSearchShip(annotation);
            }
            final ShipAnnotation found = annotation;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    centerMapOnShip(found, true);
                    hideStatusText("onGotShips()");
                }
            });
            return;
        }
        if (favourite == null) {
            return;
        }
        final FavouriteShip notFound = favourite;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatusText("Can't find " + notFound.sortableString(), true);
            }
        });
    }

    public void setSummaryLines(String aisDetails, String vesselName, String route) {
        topLineView.setText(aisDetails);
        middleLineView.setText(vesselName);
        bottomLineView.setText(route);
    }

    public void onLocationUpdated(Location location) {}

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List purchases) {
        BillingManager helper = billingHelper;
        if (helper != null) {
            helper.onPurchasesUpdated(result, purchases);
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. The flag is set immediately, before the
     * connection callback arrives.
     */
    void bindCloudService() {
        bindService(new Intent(this, CloudService.class), cloudConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Lets every marker replace its icon if its look has changed, for example after the icon scale
     * preference changes.
     */
    void refreshAllShipIcons() {
        for (Map.Entry entry : (Set<Map.Entry>) shipOverlays.entrySet()) {
            ShipMarker marker = (ShipMarker) entry.getValue();
            GoogleMap map = googleMap;
            marker.applyMainMarkerIfChanged(this, map, map.getProjection());
        }
    }

    /**
     * When the stored course is more than 1 degree off, the map turns back to north at the current
     * location, and then the course is reset to 0.
     */
    public void updateCompassTarget() {
        if (Math.abs(ServerClock.getCourse()) > 1.0) {
            rotateMapToBearing(AppUtils.toLatLng(currentLocation), 0.0F);
        }
        ServerClock.setCourse(0.0F);
        clearHeadingState();
    }

    /**
     * Code bit 1 always fetches; other codes fetch only with live view enabled or paid access.
     * With inactiveShipShown nothing is fetched. The next tick is scheduled in every case, so the
     * loop keeps running. For a 60000 ms interval the progress bar runs 0 to 60.
     */
    public void triggerRefresh(int code) {
        if (isLiveViewActive()) {
            refreshIntervalMs = Prefs.getLiveViewIntervalMillis(this);
        } else {
            refreshIntervalMs = 60000;
        }
        if (!inactiveShipShown && ((code & 1) != 0 || Prefs.isLiveViewEnabled(this) || Prefs.hasPaidAccess(this))) {
            AppLog.debug("BoatWatchActivity", "refreshChecker calling cs.triggerStart");
            CloudService.triggerStart(this, code, getCurrentViewLocation(), isLiveViewActive());
            showLiveStatus();
            dataReceived = false;
            refreshHandler.postDelayed(progressTask, 1000L);
            refreshStartTime = System.currentTimeMillis();
            refreshProgress.setMax(refreshIntervalMs / 1000);
            refreshProgress.setProgress(0);
        }
        refreshHandler.postDelayed(refreshTask, refreshIntervalMs);
    }

    void showShareMenu() {
        showDialog(606);
    }

    /**
     * Detaches the activity from the service before unbinding, so the service stops calling back
     * into a paused screen.
     */
    void unbindCloudService() {
        if (serviceBound) {
            CloudService service = cloudService;
            if (service != null) {
                service.setActivity(null);
            }
            ServiceConnection connection = cloudConnection;
            if (connection != null) {
                unbindService(connection);
            }
            serviceBound = false;
            cloudService = null;
        }
    }

    /**
     * In portrait, the wrapper's top offset includes the action bar height; in landscape
     * (orientation 2) it adds nothing, matching onCreateOptionsMenu hiding the action bar there.
     * onMapReady ends by running refreshOnResume for the first time, since it needs the map.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        MapsInitializer.initialize(this);
        final MapWrapperLayout wrapperLayout = (MapWrapperLayout) findViewById(2131230892);
        int actionBarHeight;
        if (getScreenOrientation() != 2) {
            TypedArray array = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            actionBarHeight = (int) array.getDimension(0, 0.0F);
            array.recycle();
        } else {
            actionBarHeight = 0;
        }
        int paddingTop = wrapperLayout.getPaddingTop();
        wrapperLayout.setMapAndOffsets(googleMap, dpToPx(this, 20.0F), actionBarHeight + paddingTop);
        // Rotation gestures are off because the bearing is set by code from the compass or reset
        // to north.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(marker -> {
            ShipMarker shipMarker = findShipForMarker(marker);
            if (shipMarker != null) {
                shipMarker.openShipDetails(this);
            }
        });
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // The map's own location layer stays off; ownBoatMarker draws the device position
            // instead.
            googleMap.setMyLocationEnabled(false);
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // One info-window view is inflated once and reused; getInfoContents refills it for
        // whichever marker is shown.
        infoTitleView = (TextView) (infoWindowView = (ViewGroup) getLayoutInflater().inflate(2131427403, null))
                .findViewById(2131231005);
        infoSubtitleView = (TextView) infoWindowView.findViewById(2131230965);
        leftInfoButton = (ImageButton) infoWindowView.findViewById(2131230842);
        rightInfoButton = (ImageButton) infoWindowView.findViewById(2131230869);
        // Holding the left button toggles the ship's favourite state, and holding the right one
        // opens its details; each handler finds the ship from the marker it was last given.
        leftTouchHandler = new RepeatTouchListener(leftInfoButton, 0, 0) {
            @Override
            protected void onRepeat(View view, Marker marker) {
                ShipMarker shipMarker = findShipForMarker(marker);
                if (shipMarker != null) {
                    shipMarker.toggleFavourite(BoatWatchActivity.this);
                }
            }
        };
        rightTouchHandler = new RepeatTouchListener(rightInfoButton, 2131165353, 2131165354) {
            @Override
            protected void onRepeat(View view, Marker marker) {
                ShipMarker shipMarker = findShipForMarker(marker);
                if (shipMarker != null) {
                    shipMarker.openShipDetails(BoatWatchActivity.this);
                }
            }
        };
        leftInfoButton.setOnTouchListener(leftTouchHandler);
        rightInfoButton.setOnTouchListener(rightTouchHandler);
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                infoTitleView.setText(marker.getTitle());
                infoSubtitleView.setText(marker.getSnippet());
                leftTouchHandler.setMarker(marker);
                rightTouchHandler.setMarker(marker);
                ShipMarker shipMarker = findShipForMarker(marker);
                if (shipMarker != null) {
                    // The left button shows its pressed image while held, the favourite image for
                    // favourites, and the plain image otherwise.
                    if (leftTouchHandler.pressed) {
                        leftInfoButton.setImageResource(2131165326);
                    } else if (shipMarker.annotation.isFavourite(BoatWatchActivity.this)) {
                        leftInfoButton.setImageResource(2131165332);
                    } else {
                        leftInfoButton.setImageResource(2131165390);
                    }
                }
                rightInfoButton.setOnClickListener(view -> {});
                wrapperLayout.setMarkerAndView(marker, infoWindowView);
                return infoWindowView;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        refreshOnResume();
    }

    /**
     * Replies for any uid other than pendingUid are dropped. A non-empty track is drawn in the
     * selected ship's type colour, or dark grey when there is none. An empty or null track clears
     * the line and lastLoadedUid so the ship can be fetched again. favouriteLoading is cleared in
     * every case.
     */
    @Override
    public void onTracksReceived(String uid, final ArrayList track) {
        if (uid.equals(pendingUid)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (track != null) {
                        boolean wasPreviouslyDisplayed;
                        if (routeTracker == null) {
                            routeTracker = new RouteTracker(BoatWatchActivity.this);
                            routeTracker.setShowStart(false);
                            routeTracker.setShowEnd(false);
                            wasPreviouslyDisplayed = false;
                        } else {
                            wasPreviouslyDisplayed = true;
                        }
                        if (routeTracker != null) {
                            ShipAnnotation selected = findSelectedAnnotation();
                            int colour = selected != null && selected.colorForType() != 0 ? selected.colorForType() : Color.DKGRAY;
                            routeTracker.setLineColor(colour);
                            if (track != null && track.size() > 0) {
                                routeTracker.update(track, wasPreviouslyDisplayed);
                            } else {
                                routeTracker.clearAll();
                                routeTracker = null;
                                lastLoadedUid = null;
                            }
                        }
                    } else {
                        RouteTracker layer = routeTracker;
                        if (layer != null) {
                            layer.clearAll();
                            routeTracker = null;
                        }
                        lastLoadedUid = null;
                    }
                    favouriteLoading = false;
                }
            });
        }
    }

    public GoogleMap getMap() {
        return googleMap;
    }

    /**
     * The stored heading is reset to 0 when the magnetometer reports an unreliable accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.w("BoatWatchActivity", "Compass data unreliable");
            ServerClock.setHeading(0.0F);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Only the superclass runs, so a configuration change does not rebuild the map state here.
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate so the theme applies to this activity's views.
        Log.e("BoatWatchActivity", "PackageName is " + AppUtils.getPackageName(this));
        setTheme(R.style.buystyle);
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Starts the permission and installation-id chain early; prompts it raises return later
        // through onRequestPermissionsResult.
        ensureInstallationId();
        computeScreenSize();
        // Pick the messaging sender id for this build
        if (AppUtils.isProApp(this)) {
            activeSenderId = pushSenderIdAlt;
        } else {
            activeSenderId = pushSenderId;
        }
        AppLog.verbose("BoatWatchActivity", "onCreate");
        Prefs.migratePreferences(this);
        // Billing updates come back to this activity through onPurchasesUpdated, which forwards
        // them to the helper.
        billingHelper = BillingManager.getInstance(this, this, null);
        setContentView(R.layout.map);
        setSupportActionBar((Toolbar) findViewById(R.id.map_toolbar));
        initOverlays();
        pendingZoomLevel = 0;
        zoomPending = false;
        (mapView = (MapView) findViewById(R.id.mapview)).onCreate(savedInstanceState);
        initMapView();
        topLineView = (TextView) findViewById(R.id.summaryLine1);
        middleLineView = (TextView) findViewById(R.id.summaryLine2);
        bottomLineView = (TextView) findViewById(R.id.summaryLine3);
        ownBoatMarker = new BoatMarkerOverlay(this);
        (refreshProgress = (ProgressBar) findViewById(R.id.refresh_progress)).setMax(refreshIntervalMs / 1000);
        refreshProgress.setProgress(0);
        ((ImageButton) findViewById(R.id.live_view_button)).setOnClickListener(new ToggleClickListener(this));
        ((ImageButton) findViewById(R.id.recenter_map_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recenterMap();
            }
        });
        (shareButton = (ImageButton) findViewById(R.id.share_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareMenu();
            }
        });
        // The bottom button bar is shown only in landscape (orientation 2).
        if (getScreenOrientation() == 2) {
            ((LinearLayout) findViewById(R.id.buttonbar)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.buttonbar)).setVisibility(View.GONE);
        }
        ((ImageButton) findViewById(R.id.ruler_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRulerMode();
            }
        });
        ((ImageButton) findViewById(R.id.button_favourite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFavouriteList();
            }
        });
        ((ImageButton) findViewById(R.id.button_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });
        refreshHandler = new Handler();
        // Reacts to three kinds of key, compared case-insensitively. "GreyMapSquares" shows a
        // toast, "iconscale" refreshes all ship icons, and "hideBoatNames" or "favourite_ships"
        // redraws the labels; all other keys are ignored.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key.equalsIgnoreCase("GreyMapSquares")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Please rotate your device to enable the change",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                if (key.equalsIgnoreCase("iconscale")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAllShipIcons();
                        }
                    });
                    return;
                }
                if (!key.equalsIgnoreCase("hideBoatNames") && !key.equalsIgnoreCase("favourite_ships")) {
                    return;
                }
                refreshShipNames(shipOverlays.values());
            }
        });
        // Kept if it already exists, so the grid object and its visibility outlive this call.
        if (mapGrid == null) {
            mapGrid = new MapGrid();
        }
        AppUtils.clearActivityState(this);
        setupClearRulerButton();
        statusText = (TextView) findViewById(R.id.status_line);
        created = true;
    }

    /**
     * Legacy managed dialogs: each id is built once here and cached by the activity, and
     * onPrepareDialog refreshes the text each time it is shown. Ids 3 and 5 share the clock
     * warning.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Location services are turned off. Please turn on 'Use wireless networks' and 'Use GPS satellites' then press the F4 (back) button.")
                        .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            case 3:
            case 5:
                builder = new AlertDialog.Builder(this);
                // getClockOffset is multiplied by 1000 before formatting, so the offset is treated
                // here as whole seconds.
                builder.setCancelable(true)
                        .setMessage("The time on your device is incorrect by "
                                + AppUtils.formatDuration(ServerClock.getClockOffset() * 1000L)
                                + ". Collision detection, ship times and positions may be inaccurate. Please correct it.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                        startActivity(intent);
                    }
                }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            case 101:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Sorry, cannot enable compass mode. This device does not have a compass.")
                        .setCancelable(true).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            // Accepting saves the agreement and starts a refresh at once; declining saves the
            // refusal and closes the activity.
            case 102:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("BoatWatch is for navigation reference only. We hope you will find it useful but it must not be relied on for safety at sea or to determine precise locations,proximity, distance or direction. You assume all responsibility and risk for the use of this software.")
                        .setCancelable(true).setPositiveButton("I agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.setEulaAccepted(BoatWatchActivity.this, true);
                        onRefreshClicked();
                        dialog.cancel();
                    }
                }).setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.setEulaAccepted(BoatWatchActivity.this, false);
                        BoatWatchActivity.this.finish();
                    }
                });
                return builder.create();
            // "Later" still changes favourites: removeFavourite drops the first favourite and adds
            // the pending ship in its place.
            case 600:
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setMessage("Upgrade your copy of BoatWatch to allow you to set multiple favourite boats.")
                        .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.verbose("BoatWatchActivity", "DIALOG_UPGRADE_FOR_MULTI_FAVOURITES calling buyUpgrade");
                        startUpgradeFromDialog(false);
                        dialog.cancel();
                    }
                }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeFavourite();
                        dialog.cancel();
                    }
                });
                return builder.create();
            case 601: {
                FavouriteShip previousFavourite = Prefs.getFirstFavourite(this);
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setMessage("Are you sure you want to replace " + previousFavourite.sortableString()
                                + " as your favourite boat?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeFavourite();
                        dialog.cancel();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            // No dialog is built when the selected ship is not a favourite. The "Yes" handler
            // checks again, since the selection may have changed while the dialog was open.
            case 602: {
                FavouriteShip favouriteShip = getFavouriteShip();
                if (favouriteShip == null) {
                    return null;
                }
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true).setMessage(buildRemoveFavouriteMessage(favouriteShip))
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FavouriteShip ship = getFavouriteShip();
                        if (ship != null) {
                            setStatusText(ship.sortableString() + " is no longer a favourite boat.", true);
                            removeFavouriteShip(BoatWatchActivity.this, ship);
                        }
                        dialog.cancel();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        selectedShipUid = null;
                    }
                });
                return builder.create();
            }
            case 604:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Use this button to quickly find and follow your favourite boat.\r\r"
                        + "To make a boat your favourite, tap its icon on the map "
                        + "and then tap the star button on the popup. ")
                        .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            case 605: {
                FavouriteShip fav = Prefs.getFirstFavourite(this);
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setMessage("Upgrade your copy of BoatWatch to receive notifications about the status of "
                                + fav.sortableString())
                        .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.verbose("BoatWatchActivity", "DIALOG_UPGRADE_FOR_LAUNCH_ALERTS calling buyUpgrade");
                        startPurchaseUpgrade();
                        dialog.cancel();
                    }
                }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            // The adapter is filled here and refilled in onPrepareDialog, since the selection and
            // favourites change between showings.
            case 606: {
                ArrayAdapter shareList = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
                populateShareMenu(shareList);
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Share:").setAdapter(shareList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        onShareOptionSelected(item);
                    }
                });
                return builder.create();
            }
            default:
                return null;
        }
    }

    /**
     * Only item 2 is handled in onOptionsItemSelected; Upgrade, Help and About open through the
     * intents attached to them. Upgrade appears only without paid access, and landscape hides the
     * action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 2, 0, "Share").setIcon(android.R.drawable.ic_menu_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if (getScreenOrientation() == 2) {
            getSupportActionBar().hide();
        }
        if (!Prefs.hasPaidAccess(this)) {
            Intent intent = new Intent(this, PurchaseActivity.class);
            intent.putExtra("purchase_activity_for_upgrade_yearly", true);
            menu.add(0, 5, 0, "Upgrade").setIcon(android.R.drawable.ic_menu_info_details).setIntent(intent);
        }
        menu.add(0, 4, 0, "Help").setIcon(android.R.drawable.ic_menu_info_details)
                .setIntent(new Intent(this, UserGuideActivity.class));
        menu.add(0, 3, 0, "About").setIcon(android.R.drawable.ic_menu_help)
                .setIntent(new Intent(this, AboutActivity.class));
        return true;
    }

    /**
     * Detaches the billing listener before dropping the helper, so late purchase callbacks do not
     * reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        created = false;
        AppLog.verbose("BoatWatchActivity", "onDestroy");
        BillingManager helper = billingHelper;
        if (helper != null) {
            helper.setListener(null);
            billingHelper = null;
        }
        mapView.onDestroy();
        super.onDestroy();
        ownBoatMarker.releaseBitmap();
    }

    /**
     * Updates stop after the first fix, so each startLocationUpdates yields about one fix; the
     * next resume registers again.
     */
    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
        stopLocationUpdates();
    }

    /**
     * Only stores the intent. Its extras are read when refreshOnResume next runs, which onResume
     * does after a pause.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2) {
            showShareMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the camera location and zoom for the next refreshOnResume, stops nagging, timers,
     * sensors and location updates, lets the service reschedule its alarm, and unbinds.
     * needsRefresh makes onResume rebuild the view.
     */
    @Override
    protected void onPause() {
        AppLog.verbose("BoatWatchActivity", "onPause");
        resumed = false;
        nagHandler.removeCallbacks(nagTask);
        selectedShipUid = null;
        Marker marker = selectedMarker;
        if (marker != null) {
            marker.hideInfoWindow();
        }
        if (inactiveShipShown) {
            inactiveShipShown = false;
            cancelInactiveShipTimer();
        }
        if (getMap() != null) {
            Prefs.saveMapLocation(this, getCurrentViewLocation());
            Prefs.setSavedZoom(this, getMapZoom());
        }
        mActivityVisible = false;
        mapView.onPause();
        needsRefresh = true;
        cancelRefreshCallbacks();
        registerSensors(false);
        stopLocationUpdates();
        CloudService service = cloudService;
        if (service != null) {
            service.updateCloudAlarm(this);
        }
        unbindCloudService();
        super.onPause();
    }

    /**
     * Refreshes the cached dialogs' text before each showing, because favourites and the clock
     * offset can change after the dialog was first created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 3:
                ((AlertDialog) dialog).setMessage("The time on your device is incorrect by "
                        + AppUtils.formatDuration(ServerClock.getClockOffset() * 1000L)
                        + ". Collision detection, ship times and positions may be inaccurate. Please correct it.");
                return;
            case 605: {
                FavouriteShip alertShip = Prefs.getFirstFavourite(this);
                ((AlertDialog) dialog).setMessage("Upgrade BoatWatch to receive departure and arrival alerts for  "
                        + alertShip.sortableString() + " and more");
                return;
            }
            case 606: {
                ArrayAdapter shareList = (ArrayAdapter) ((AlertDialog) dialog).getListView().getAdapter();
                populateShareMenu(shareList);
                shareList.notifyDataSetChanged();
                return;
            }
            case 600:
                ((AlertDialog) dialog).setMessage("Upgrade BoatWatch to allow multiple favourite boats with arrival and departure alerts plus more");
                return;
            case 601: {
                FavouriteShip previousFavourite = Prefs.getFirstFavourite(this);
                ((AlertDialog) dialog).setMessage("Are you sure you want to replace "
                        + previousFavourite.sortableString() + " as your favourite boat?");
                return;
            }
            case 602: {
                FavouriteShip favouriteShip = getFavouriteShip();
                if (favouriteShip != null) {
                    ((AlertDialog) dialog).setMessage(buildRemoveFavouriteMessage(favouriteShip));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Request codes are bit flags: 1 is location, 2 is write storage, 4 is read storage, and 0x400
     * suppresses the rationale dialog. A denied location leaves the app running. A denied storage
     * request shows its rationale when allowed and otherwise closes the app, since the
     * installation id cannot be created.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode & 1) != 0) {
            if (PermissionHelper.isGranted(permissions, grantResults,
                    "android.permission.ACCESS_FINE_LOCATION")) {
                startLocationUpdates();
                return;
            }
            if ((requestCode & 0x400) == 0 && AppUtils.shouldShowLocationPermissionDeniedDialog(this)) {
                showLocationRationaleDialog();
                return;
            }
        } else {
            if ((requestCode & 2) != 0) {
                if (PermissionHelper.isGranted(permissions, grantResults,
                        "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    requestReadStorage();
                    return;
                }
                if ((requestCode & 0x400) == 0) {
                    if (AppUtils.shouldShowExternalStoragePermissionDeniedDialog(this)) {
                        showWriteStorageRationaleDialog();
                        return;
                    }
                    closeApp();
                    return;
                }
                closeApp();
                return;
            }
            if ((requestCode & 4) != 0) {
                if (PermissionHelper.isGranted(permissions, grantResults,
                        "android.permission.READ_EXTERNAL_STORAGE")) {
                    setupInstallationId();
                    requestLocationPermission();
                    return;
                }
                if ((requestCode & 0x400) == 0) {
                    if (AppUtils.shouldShowReadExternalStoragePermissionDeniedDialog(this)) {
                        showStorageRationaleDialog();
                        return;
                    }
                    closeApp();
                    return;
                }
                closeApp();
            }
        }
    }

    /**
     * The ruler points come back as integer microdegrees and are divided back to degrees, so
     * 51500000 becomes 51.5.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (rulerRestorePending = savedInstanceState.getBoolean("ShowRuler")) {
            int startLat = savedInstanceState.getInt("StartPosLat");
            int startLong = savedInstanceState.getInt("StartPosLong");
            int endLat = savedInstanceState.getInt("EndPosLat");
            int endLong = savedInstanceState.getInt("EndPosLong");
            rulerStart = new LatLng(startLat / MICRODEGREES, startLong / MICRODEGREES);
            rulerEnd = new LatLng(endLat / MICRODEGREES, endLong / MICRODEGREES);
        }
    }

    /**
     * refreshOnResume runs here only after a pause and only once the map exists; on first launch,
     * onMapReady runs it instead.
     */
    @Override
    protected void onResume() {
        AppLog.debug("BoatWatchActivity", "onResume");
        super.onResume();
        mActivityVisible = true;
        if (needsRefresh && getMap() != null) {
            refreshOnResume();
        }
        mapView.onResume();
        resumed = true;
        refreshBilling();
    }

    /**
     * Ruler points are stored as integer microdegrees, truncated toward zero, so -0.1234567 is
     * saved as -123456. "ShowRuler" is false when there is no ruler or it lacks a point.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RulerController ruler = rulerTool;
        if (ruler != null) {
            LatLng startPos = ruler.getStartPoint();
            LatLng endPos = rulerTool.getEndPoint();
            if (startPos != null && endPos != null) {
                outState.putBoolean("ShowRuler", true);
                outState.putInt("StartPosLat", (int) (startPos.latitude * MICRODEGREES));
                outState.putInt("StartPosLong", (int) (startPos.longitude * MICRODEGREES));
                outState.putInt("EndPosLat", (int) (endPos.latitude * MICRODEGREES));
                outState.putInt("EndPosLong", (int) (endPos.longitude * MICRODEGREES));
                return;
            }
            outState.putBoolean("ShowRuler", false);
            return;
        }
        outState.putBoolean("ShowRuler", false);
    }

    /**
     * Smooths each reading, then crosses gravity with the magnetic field to get a unit east
     * vector, and crosses the device's (0, 0, -1) axis with gravity to get a second horizontal
     * vector. The heading is the angle between them, signed by the east vector's z component,
     * wrapped into 0 to 2π and then converted to degrees plus declination. The rounded value goes
     * to ServerClock, and the compass reacts only to changes over 0.5 degrees.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        lastSensorTime = System.currentTimeMillis();
        synchronized (this) {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_GRAVITY) {
                float[] smoothed = LowPassFilter.smooth(event.values, gravityValues);
                lastSensorValues = smoothed;
                gravityValues[0] = smoothed[0];
                gravityValues[1] = smoothed[1];
                gravityValues[2] = smoothed[2];
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] smoothed = LowPassFilter.smooth(event.values, magnetometerValues);
                lastSensorValues = smoothed;
                magnetometerValues[0] = smoothed[0];
                magnetometerValues[1] = smoothed[1];
                magnetometerValues[2] = smoothed[2];
            }
            float[] target = {0.0F, 0.0F, -1.0F};
            float[] eastVector = new float[3];
            float[] northVector = new float[3];
            VectorMath.cross(gravityValues, magnetometerValues, eastVector);
            float eastLength = VectorMath.length(eastVector);
            eastVector[0] /= eastLength;
            eastVector[1] /= eastLength;
            eastVector[2] /= eastLength;
            VectorMath.cross(target, gravityValues, northVector);
            float northLength = VectorMath.length(northVector);
            float northX = northVector[0] /= northLength;
            float northY = northVector[1] /= northLength;
            float northZ = northVector[2] /= northLength;
            // Heading in radians from the angle between the two horizontal vectors
            double angle = Math.acos(northX * eastVector[0] + northY * eastVector[1] + northZ * eastVector[2])
                    * (eastVector[2] > 0.0F ? 1 : -1) * -1.0 - Math.PI;
            if (angle < 0.0) {
                angle += 2.0 * Math.PI;
            }
            double degrees = Math.toDegrees(angle > 2.0 * Math.PI ? angle - 2.0 * Math.PI : angle);
            if (!Double.isNaN(degrees)) {
                GeomagneticField field = geomagneticField;
                if (field != null) {
                    degrees += (double) field.getDeclination();
                }
                if (degrees != Double.NaN) {
                    ServerClock.setHeading(Math.round(degrees));
                    if (Math.abs(lastAzimuth - degrees) > 0.5) {
                        updateCompassTarget();
                        lastAzimuth = degrees;
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start may schedule the nag, subject to isNagDue.
        startNagTimerConditionally();
    }

    @Override
    protected void onStop() {
        registerSensors(false);
        stopLocationUpdates();
        super.onStop();
    }

    @Override
    public void onSettingsDismissed(int requestCode) {
        if (requestCode != 2) {
            return;
        }
        closeApp();
    }

    float getMapBearing() {
        return getMap().getCameraPosition().bearing;
    }

    LatLng getMapCenter() {
        return getMap().getCameraPosition().target;
    }

    /**
     * Describes the current view as a Location: the map centre plus span extras in degrees, with
     * zero or out-of-range spans replaced by 1. The time is adjusted by the server clock offset.
     */
    public Location getCurrentViewLocation() {
        double latSpan = getLatSpan() / MICRODEGREES;
        double longSpan = getLngSpan() / MICRODEGREES;
        if (latSpan == 0.0 || longSpan == 0.0 || latSpan > 90.0 || latSpan < -90.0 || longSpan > 180.0
                || longSpan < -180.0) {
            latSpan = 1.0;
            longSpan = 1.0;
        }
        Bundle extras = new Bundle();
        extras.putDouble("latSpan", latSpan);
        extras.putDouble("longSpan", longSpan);
        LatLng center = getMapCenter();
        Location viewLocation = new Location("BoatWatch");
        viewLocation.setTime(System.currentTimeMillis() - ServerClock.getClockOffset());
        viewLocation.setLongitude(center.longitude);
        viewLocation.setLatitude(center.latitude);
        viewLocation.setExtras(extras);
        return viewLocation;
    }

    /**
     * Keeps zoom and tilt and moves at once, without animation.
     */
    void rotateMapToBearing(LatLng center, float bearing) {
        if (getMap() == null) {
            return;
        }
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(center).bearing(bearing).zoom(getMap().getCameraPosition().zoom)
                .tilt(getMap().getCameraPosition().tilt).build());
        moveCameraToLocation(AppUtils.toLocation(center), update, "rotateMapToBearing");
    }

    /**
     * Tapping the marker whose window is open closes it and deselects the marker. Tapping a ship
     * marker selects it and fetches its track. Returning true stops the map library's default
     * centring and window handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Marker previous = selectedMarker;
        if (previous != null) {
            previous.hideInfoWindow();
            if (selectedMarker.equals(marker)) {
                selectedMarker = null;
                return true;
            }
        }
        ShipMarker shipMarker = findShipForMarker(marker);
        if (shipMarker != null) {
            marker.showInfoWindow();
            selectedMarker = marker;
            ShipAnnotation ship = shipMarker.annotation;
            selectedShipUid = ship.shipKey;
            fetchShipDetails(ship);
        }
        return true;
    }

    float getMapTilt() {
        return getMap().getCameraPosition().tilt;
    }

    /**
     * Sets the recentre button image, enables scrolling, and restores bearing and compass state
     * before overlays are initialised.
     */
    void initMapControls() {
        ((ImageButton) findViewById(R.id.recenter_map_button)).setImageResource(R.drawable.location_behaviour);
        getMap().getUiSettings().setScrollGesturesEnabled(true);
        restoreMapState();
        updateCompassTarget();
        initOverlays();
    }

    /**
     * Deselects everything and removes the track. If an inactive search ship was showing, it ends
     * that mode and refreshes at once.
     */
    @Override
    public void onMapClick(LatLng point) {
        selectedMarker = null;
        lastLoadedUid = null;
        RouteTracker layer = routeTracker;
        if (layer != null) {
            layer.clearAll();
            routeTracker = null;
        }
        selectedShipUid = null;
        if (inactiveShipShown) {
            inactiveShipShown = false;
            cancelInactiveShipTimer();
            hideStatusText("onSingleTap()");
            onRefreshClicked();
        }
    }

    /**
     * Keeps the last projection, so callers receive a stale one rather than null while the map is
     * unavailable.
     */
    Projection getProjection() {
        if (getMap() != null) {
            projection = getMap().getProjection();
        }
        return projection;
    }

    public void setLastLocation(Location location) {
        if (location.getAccuracy() < 0.01F) {
            Log.d("BoatWatchActivity", "setLastLocation() - with zero accuracy");
        }
        lastLocation = location;
    }

    /**
     * 1 means portrait, 2 landscape and 3 square, the same values as Configuration's orientation
     * constants.
     */
    public int getScreenOrientation() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        if (defaultDisplay.getWidth() == defaultDisplay.getHeight()) {
            return 3;
        }
        if (defaultDisplay.getWidth() < defaultDisplay.getHeight()) {
            return 1;
        }
        return 2;
    }

    /**
     * Warns about the device clock when the server reports an offset over 59, at most once per
     * 600000 ms. Batches with none of flag bits 1, 2 or 4 are not shown. With bit 4, ships already
     * on the map but missing from the batch are copied into the caller's map, so the full
     * replacement keeps them.
     */
    public void onShipsReceived(int flags, Map ships, ServerStatus status) {
        dataReceived = true;
        if (status != null && Math.abs(status.getClockOffset()) > 59L
                && System.currentTimeMillis() - lastClockWarningTime > 600000L) {
            lastClockWarningTime = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTimeWarning();
                }
            });
        }
        if ((flags & 2) == 0 && (flags & 1) == 0 && (flags & 4) == 0) {
            return;
        }
        if ((flags & 4) != 0) {
            Map annotations = shipAnnotations;
            if (annotations != null) {
                for (Map.Entry entry : (Set<Map.Entry>) annotations.entrySet()) {
                    String key = (String) entry.getKey();
                    if (!ships.containsKey(key)) {
                        ships.put(key, entry.getValue());
                    }
                }
            }
        }
        showNewShips(ships.values(), RequestFlags.describe(flags));
    }

    /**
     * An auto-hiding message clears after 5 s; a persistent one cancels any pending hide so an
     * earlier timer cannot wipe it.
     */
    public void setStatusText(String text, boolean autoHide) {
        AppLog.debug("BoatWatchActivity", "setStatusText() - " + text);
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
        if (autoHide) {
            startStatusTimer();
            return;
        }
        cancelStatusTimer();
    }

    void initOverlays() {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Shows one batch of ships. onPreExecute snapshots the camera and the current maps on the UI
     * thread; the background step sorts ships into updated, reused or new markers; onPostExecute
     * publishes the annotations and clears showNewShipsTask so the next batch may start.
     */
    private class ShowNewShipsTask extends AsyncTask<Void, Void, Void> {
        long startTime;
        double halfLatSpan;
        double halfLngSpan;
        LatLng centerPoint;
        Projection projection;
        CameraPosition cameraPosition;
        List newShips = new ArrayList<>();
        List unusedShips = new ArrayList<>();
        Map oldAnnotations = new HashMap<>();
        Map oldOverlays = new HashMap<>();
        Collection ships;
        boolean deleteOthers;
        String reason;

        ShowNewShipsTask(Collection ships, boolean deleteOthers, String reason) {
            this.ships = ships;
            this.deleteOthers = deleteOthers;
            this.reason = reason;
            AppLog.verbose("BoatWatchActivity", "ShowNewShipsTasks with " + String.valueOf(this.ships.size())
                    + " ships for " + this.reason);
        }

        /**
         * With deleteOthers, each marker still left in oldOverlays, meaning it is absent from this
         * batch, is cleared from the map and removed. Updated markers are then redrawn, and new
         * ones are registered and drawn.
         */
        void updateOverlays(ArrayList updated) {
            // Remove markers of ships no longer delivered
            if (deleteOthers) {
                for (Map.Entry entry : (Set<Map.Entry>) oldOverlays.entrySet()) {
                    String uid = (String) entry.getKey();
                    synchronized (shipOverlays) {
                        if (shipOverlays.get(uid) != null) {
                            ShipMarker markerToDelete = (ShipMarker) shipOverlays.get(uid);
                            markerToDelete.clearMarkers(BoatWatchActivity.this, getMap());
                            shipOverlays.remove(uid);
                        }
                    }
                }
            }
            for (Object item : updated) {
                String uid = (String) item;
                if (shipOverlays.get(uid) != null) {
                    ShipMarker overlay = (ShipMarker) shipOverlays.get(uid);
                    overlay.refreshMainMarker(BoatWatchActivity.this, getMap(), projection);
                }
            }
            for (ShipMarker newOverlay : (List<ShipMarker>) newShips) {
                synchronized (shipOverlays) {
                    shipOverlays.put(newOverlay.getAnnotation().shipKey, newOverlay);
                }
                newOverlay.createMainMarker(BoatWatchActivity.this, getMap(), projection);
            }
        }

        /**
         * Considers only ships whose display position lies within halfLatSpan and halfLngSpan of
         * centerPoint. A ship with an existing marker gets the new annotation. Without
         * deleteOthers, a marker created earlier in the same batch is reused for a ship with the
         * same key. Any other ship gets a new marker.
         */
        protected Void computeShips(Void... params) {
            ArrayList updated = new ArrayList<>();
            Iterator iterator = ships.iterator();
            while (iterator.hasNext()) {
                ShipMarker overlay = null;
                ShipAnnotation ship = (ShipAnnotation) iterator.next();
                LatLng currentPosition = AppUtils.toLatLng(ship.locationForDisplay(BoatWatchActivity.this));
                if (Math.abs(currentPosition.latitude - centerPoint.latitude) < halfLatSpan
                        && Math.abs(currentPosition.longitude - centerPoint.longitude) < halfLngSpan) {
                    String uid = ship.shipKey;
                    if (oldAnnotations.containsKey(uid)) {
                        oldAnnotations.remove(uid);
                    }
                    if (oldOverlays.containsKey(uid)) {
                        ((ShipMarker) oldOverlays.get(uid)).setAnnotation(ship);
                        updated.add(uid);
                        oldOverlays.remove(uid);
                        continue;
                    }
                    if (!deleteOthers) {
                        for (ShipMarker candidate : (List<ShipMarker>) newShips) {
                            if (candidate.getAnnotation().sameKey(ship)) {
                                overlay = candidate;
                                break;
                            }
                        }
                    }
                    if (overlay != null) {
                        overlay.setAnnotation(ship);
                        continue;
                    }
                    newShips.add(new ShipMarker(BoatWatchActivity.this, currentPosition, ship));
                }
            }
            updateOverlays(updated);
            refreshShipNames(shipOverlays.values());
            return null;
        }

        /**
         * Runs on the UI thread. It replaces the annotation map for full batches or merges partial
         * ones, including ships outside the view. It then retries the pending selection, extends
         * the track, shows the coverage hint, applies any pending zoom, and only then clears the
         * task field.
         */
        protected void publishShips(Void result) {
            if (deleteOthers || shipAnnotations == null) {
                shipAnnotations = new HashMap<>();
            }
            for (ShipAnnotation annotation : (Collection<ShipAnnotation>) ships) {
                shipAnnotations.put(annotation.shipKey, annotation);
            }
            ShipMarker.prepare();
            showSearchShip("showNewShipsTask - postExecute()");
            addSelectedShipMarker();
            if (!inactiveShipShown && shipAnnotations.size() > 0) {
                checkZoomForCoverage();
            }
            if (updateLock != null) {
                updateLock.release();
            }
            applyPendingZoom();
            showNewShipsTask = null;
            AppLog.verbose("BoatWatchActivity", "showNewShips took " + (System.currentTimeMillis() - startTime) + " mS");
        }

        @Override
        protected Void doInBackground(Void... params) {
            return computeShips(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            publishShips(result);
        }

        /**
         * Camera and projection are read here on the UI thread; the background step uses these
         * copies.
         */
        @Override
        protected void onPreExecute() {
            startTime = System.currentTimeMillis();
            if (mapView != null) {
                projection = getProjection();
                cameraPosition = getMap().getCameraPosition();
                halfLatSpan = getLatSpan() / 2.0;
                halfLngSpan = getLngSpan() / 2.0;
                centerPoint = getMapCenter();
            }
            Map annotations = shipAnnotations;
            if (annotations != null) {
                oldAnnotations.putAll(annotations);
            }
            Map overlays = shipOverlays;
            if (overlays != null) {
                oldOverlays.putAll(overlays);
            }
        }
    }

    /**
     * Lets centring callers pass one object that is told whether the camera animation finished or
     * was cancelled.
     */
    abstract class CameraAnimationCallback implements AnimationCallback {}

    /**
     * Lays out and redraws ship name labels for a set of markers, using the projection captured on
     * the UI thread in onPreExecute.
     */
    private class RefreshShipNamesTask extends AsyncTask<Void, Void, Void> {
        Collection ships;
        Projection projection;

        RefreshShipNamesTask(Collection ships) {
            this.ships = ships;
            this.projection = null;
        }

        protected Void updateShipNames(Void... params) {
            ShipMarker.layoutMarkers(BoatWatchActivity.this, projection, ships);
            for (ShipMarker overlay : (Collection<ShipMarker>) ships) {
                overlay.refreshNameMarker(BoatWatchActivity.this, getMap(), mapTypeSatellite);
            }
            return null;
        }

        protected void onNamesUpdated(Void result) {
            nameRefreshTask = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return updateShipNames(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onNamesUpdated(result);
        }

        @Override
        protected void onPreExecute() {
            projection = getProjection();
        }
    }

    /**
     * Redraws every ship marker with the projection captured in onPreExecute, then refreshes the
     * names; onPostExecute clears refreshShipsTask so further tasks can start.
     */
    private class RefreshShipsTask extends AsyncTask<Void, Void, Void> {
        long startTime;
        double halfLatSpan;
        double halfLngSpan;
        LatLng centerPoint;
        Projection projection;
        CameraPosition cameraPosition;
        List newShips = new ArrayList<>();
        List unusedShips = new ArrayList<>();

        protected Void refreshOverlays(Void... params) {
            for (ShipMarker overlay : (Collection<ShipMarker>) shipOverlays.values()) {
                overlay.refreshMainMarker(BoatWatchActivity.this, getMap(), projection);
            }
            refreshShipNames(shipOverlays.values());
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return refreshOverlays(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshShipsTask = null;
        }

        @Override
        protected void onPreExecute() {
            startTime = System.currentTimeMillis();
            if (mapView != null) {
                projection = getProjection();
                cameraPosition = getMap().getCameraPosition();
                halfLatSpan = getLatSpan() / 2.0;
                halfLngSpan = getLngSpan() / 2.0;
                centerPoint = getMapCenter();
            }
        }
    }

    /**
     * animateCameraToLocation calls exactly one of these two methods for each animation.
     */
    public interface AnimationCallback {
        void onFinish();

        void onCancel();
    }
}
