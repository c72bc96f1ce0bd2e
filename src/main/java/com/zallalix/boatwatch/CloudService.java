/*
 * Keeps a map's ship list up to date and raises boat alerts from an Android background service.
 * Start intents carry flag bits that handleStart decodes into ship fetches run on a ShipsOperation
 * thread or favourite sends run on a FavouriteOperation thread. Fetched ships come back through
 * setShipAnnotations, which merges them with the static ShipStore under its lock, updates alert
 * bookkeeping and hands the result to the activity held by a weak reference. Starts with no flags,
 * such as the service's own alarm firing, take the periodic path: updateCloudAlarm re-arms a
 * one-shot 60-second alarm and holds a partial wake lock while the activity is visible. Static
 * fields share contact status, the last fix, hidden ships and battery state with the rest of the
 * app, and a battery receiver registered in onCreate can post low-battery notifications.
 */
package com.zallalix.boatwatch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import store.ShipStore;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;


/**
 * Implements LocationListener so fixes arrive in onLocationChanged. In this class, locationManager
 * is read only through getLastKnownLocation.
 */
public class CloudService extends Service implements LocationListener {

    /**
     * Hands bound clients the running service instance, so they call its methods directly rather
     * than through intents.
     */
    public class ServiceBinder extends Binder {
        CloudService getService() {
            return CloudService.this;
        }
    }

    /**
     * The device position passed to every ShipsOperation. Written by storeLocation and
     * refreshLastLocation.
     */
    public static Location lastLocation;

    /**
     * -2 means no attempt yet and is restored by reset. setShipAnnotations sets it to 200 and
     * setHttpError sets it to 900.
     */
    static int httpStatus = -2;
    static String httpReason = "none";
    /**
     * -1 until the first battery broadcast arrives. Afterwards it is the baseline for the 10-point
     * drop rule and is reset whenever the phone is charging.
     */
    private static float lastBatteryLevel = -1;
    private static long lastBatteryAlertTime;

    /**
     * Zero means never; the two status-text methods test for that. A success sets both fields,
     * while a failure sets only the attempt time.
     */
    static long lastContactTime;
    static long lastContactAttempt;
    static String lastFixInfo = "none";

    /**
     * Keyed by shipKey. Each value's reportTimeMillis is stamped with server-adjusted time when it
     * is recorded, and canSendAlert reads that stamp.
     */
    private static Map recentAlerts = new HashMap();
    /**
     * Keyed by shipKey. Ships listed here skip alert bookkeeping in setShipAnnotations, and
     * removeStaleAnnotations drops entries reported more than 15 minutes ago.
     */
    public static Map hiddenShips = new HashMap();

    /**
     * Shared by every instance. Code that reads or changes getShips() must hold shipStore.lock, as
     * reset and setShipAnnotations do.
     */
    public static ShipStore shipStore = new ShipStore();

    // How often the alarm will trigger.
    private static long getAlarmIntervalMillis(Context ctx) {
        // A fixed 60-second period; ctx plays no part in the value.
        return 60000; // 60 seconds
    }

    /**
     * Always returns false, so every caller takes its no-work branch. Alarm scheduling then
     * depends only on the activity being visible, boot starts nothing, and onUnbind always arms
     * the stop timer.
     */
    private static boolean hasWork(Context ctx) {
        return false;
    }

    /**
     * Records the last decision made by updateCloudAlarm.
     */
    boolean alarmScheduled;

    LocationManager locationManager;
    /**
     * Created lazily by acquireWakeLock and set back to null after a release, so the next acquire
     * builds a fresh lock.
     */
    private PowerManager.WakeLock wakeLock;

    Handler handler = new Handler();

    /**
     * Weak, so the service does not keep a finished activity alive. It is null until setActivity
     * runs, and every use checks get() for null first.
     */
    public WeakReference<BoatWatchActivity> activityRef = null;

    /**
     * The map centre from the last flagged start. The timer-driven fetch in handleStart reuses it,
     * so it may still be null there.
     */
    Location mapLocation = null;
    String favouriteUid = null;

    private final Timer timer = new Timer();

    /**
     * The last merged ship map. Flag 0x2 feeds it back into setShipAnnotations to re-filter ships
     * without a server call.
     */
    public Map shipAnnotations = null;
    /**
     * Updated only when setShipAnnotations is called with bit 2 set in its flags.
     */
    private Map lastShipAnnotations = null;

    /**
     * Tracks at most one map fetch. doGetShips sets the thread and the operation together, so
     * shipsOperation is non-null whenever shipsThread is; handleStart reads the operation's flags
     * to decide whether to replace it.
     */
    Thread shipsThread = null;
    ShipsOperation shipsOperation = null;

    /**
     * A new favourite send starts only when this thread is null or has finished.
     */
    Thread favouriteThread = null;

    Thread spareThread = null;

    /**
     * True between onBind or onRebind and onUnbind. The stop timer reads it when it expires.
     */
    boolean bound = false;
    private final IBinder binder = new ServiceBinder();

    private BroadcastReceiver batteryReceiver;

    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    /** A convenience method for starting the service. */
    public static void start(Context ctx) {
        Intent i = new Intent();
        i.setClass(ctx, CloudService.class);
        ctx.startService(i);
    }

    /** Returns the location to use for the given fix. */
    public static Location asLocation(Location lastLoc) {
        // Returns the very object it is given.
        return lastLoc;
    }

    /**
     * Picks the channel id for an alert text. Ids "1025" and "1024" match the channels made in
     * createNotificationChannels. For example, "Ship launch seen" gives "1025", and null or any
     * text without "launch" gives "1024".
     */
    static String channelIdFor(String msg) {
        if ((msg != null) && msg.contains("launch")) {
            return "1025";
        } else {
            return "1024";
        }
    }

    /** Describes the result of the last attempt to contact the server. */
    public static String getHttpStatusText(Context ctx) {
        if (lastContactAttempt == 0) {
            return "No HTTP status";
        }
        String status = "Contact attempt " + AppUtils.formatDuration(System.currentTimeMillis() - lastContactAttempt) + " ago - ";
        status = status + "HTTP status: " + httpStatus;
        if (httpStatus != 200) {
            status = status + ", reason: " + httpReason;
        }
        return status;
    }

    public static String getLastContactText(Context ctx) {
        // Zero is the never-contacted value set at class load and by reset.
        if (lastContactTime == 0) {
            return "No contact with server yet";
        }
        return "Last contact at " + AppUtils.formatTime(lastContactTime);
    }

    /** Shows an alert from a push message carrying a ship uid and an "aps" payload. */
    public static void handlePushNotification(Context ctx, Map data) {
        try {
            String shipUid;
            String aps;
            // Two payload shapes are accepted: a JSON string under "default", or flat keys. In
            // both, "aps" is itself a JSON string whose "alert" is the text shown. A missing key
            // in JSON raises JSONException, and the alert is dropped. A flat payload without "aps"
            // is dropped too.
            if (data.containsKey("default")) {
                JSONObject json = new JSONObject((String) data.get("default"));
                shipUid = json.getString("b");
                aps = json.getString("aps");
            } else {
                shipUid = (String) data.get("b");
                aps = (String) data.get("aps");
            }
            // The alert text is the "alert" field of the nested aps JSON. If that field is
            // missing, a JSONException is raised here, caught below, and nothing is shown.
            if (aps != null)
                showAlert(ctx, shipUid, new JSONObject(aps).getString("alert"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a ship alert under the fixed id 7, so each new alert replaces the one before it.
     * Tapping it opens BoatWatchActivity with the ship uid under "favourite_alert_mmsi".
     */
    public static void showAlert(Context ctx, String uidStr, String msg) {
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        long now = System.currentTimeMillis();
        long[] pattern = new long[]{0, 100, 200, 300, 400, 500};
        Uri soundUri = Uri.parse("android.resource://" + AppUtils.getPackageName(ctx) + "/raw/oceanbell");
        // Launch alerts use a different sound, matching the choice made in channelIdFor.
        if (msg != null && msg.contains("launch")) {
            soundUri = Uri.parse("android.resource://" + AppUtils.getPackageName(ctx) + "/raw/twobelldings");
        }

        Intent resultIntent = new Intent(ctx, BoatWatchActivity.class);
        resultIntent.putExtra("favourite_alert_mmsi", uidStr);

        // The request code is the clock masked to its low 28 bits, which keeps the int
        // non-negative and different for each millisecond. PendingIntents with the same code and
        // intent are otherwise reused with their first extras, so reusing a code would open the
        // activity with an earlier alert's ship uid.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(ctx.getApplicationContext(), (int) (System.currentTimeMillis() & 0xfffffff), resultIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, channelIdFor(msg))
                        .setTicker("Boat Status Alarm")
                        .setContentTitle("Boat Watch alert")
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic_stat_vessel)
                        .setContentIntent(resultPendingIntent)
                        .setWhen(now);
        Notification notification = builder.build();

        // From Android O onward, sound, vibration and lights come from the notification channel,
        // so they are set on the notification only for older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;
            notification.vibrate = pattern;
            notification.sound = soundUri;
            notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        }
        mgr.notify(7, notification);
    }

    /**
     * handleStart reads "favouriteShipUid" only when msgFlags has bit 0x40. Without mmsiArg the
     * favourite uid becomes null there.
     */
    public static void triggerFavouriteStart(Context ctx, int msgFlags, String mmsiArg) {
        // Build an intent with the param, including a uid string
        // (or null)

        Intent i = new Intent();

        i.setClass(ctx, CloudService.class);
        i.putExtra("flags", msgFlags);
        if (mmsiArg != null) {
            i.putExtra("favouriteShipUid", mmsiArg);
        }

        ctx.startService(new Intent(i));
    }

    /**
     * "map_location" is read by handleStart for flags 0x1, 0x200 and 0x80. Any exception from
     * startService is logged and dropped, so that request is lost.
     */
    public static void triggerStart(Context ctx, int msgFlags, Location loc, boolean liveView) {
        // Build an intent with the params
        Intent i = new Intent();

        i.setClass(ctx, CloudService.class);
        i.putExtra("flags", msgFlags);
        i.putExtra("liveView", liveView);
        if (loc != null) {
            i.putExtra("map_location", loc);
            AppLog.debug("com.zallalix.boatwatch.CloudService", "triggerStart() for location " + loc.getLatitude() + "/" + loc.getLongitude() + " flags " + msgFlags);
        } else {
            AppLog.debug("com.zallalix.boatwatch.CloudService", "triggerStart() for null location with flags " + msgFlags);
        }
        try {
            ctx.startService(new Intent(i));
        } catch (Exception e) {
            AppLog.debug("com.zallalix.boatwatch.CloudService", "triggerStart() exception starting service ");
        }
    }

    /**
     * With hasWork false, this always cancels the ongoing notification with id 1.
     */
    public static void settingsChanged(Context ctx) {
        AppLog.verbose("com.zallalix.boatwatch.CloudService", "settingsChanged");
        if (hasWork(ctx)) {
            updateNotification(ctx, true);
        } else {
            updateNotification(ctx, false);
        }
    }

    /** Create or hide, as needed, a "foreground" notification
     * to keep the service alive.
     */
    public static void updateNotification(Context ctx, boolean enable) {
        // Notification id 1 is shared between the enable and disable branches, so the two always
        // act on the same notification.
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (enable) {
            // Cancelling first makes the notify below post a fresh notification rather than update
            // the old one.
            mgr.cancel(1);
            final Intent intent = new Intent(ctx, BoatWatchActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(ctx.getApplicationContext(),
                    0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(ctx)
                            .setContentTitle("Boat Watch")
                            .setContentText("")
                            .setSmallIcon(2131165273)
                            .setContentIntent(contentIntent);

            Notification n = builder.build();
            // These flags keep the notification in place until updateNotification(ctx, false)
            // cancels it.
            n.flags = n.flags | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

            mgr.notify(1, n);

        } else {
            mgr.cancel(1);
        }
    }

    /** Acquires a partial wake lock if it is not already held. */
    private void acquireWakeLock() {
        try {
            PowerManager powerMgr =
                    (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerMgr == null) {
                Log.e("com.zallalix.boatwatch.CloudService", "CloudService: Power manager not found!");
                return;
            }

            if (wakeLock == null) {
                wakeLock = powerMgr.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "com.zallalix.boatwatch.CloudService");
                if (wakeLock == null) {
                    Log.e("com.zallalix.boatwatch.CloudService", "CloudService: Could not create wake lock (null).");
                    return;
                }
            }

            // Acquiring only when the lock is not held keeps the platform's reference count at
            // one, so the single release in releaseWakeLock frees it.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                if (!wakeLock.isHeld()) {
                    Log.e("com.zallalix.boatwatch.CloudService", "CloudService: Could not acquire wake lock.");
                } else {
                    Log.i("com.zallalix.boatwatch.CloudService", "CloudService: acquired wake lock.");
                }
            }
        } catch (RuntimeException e) {
            Log.e("com.zallalix.boatwatch.CloudService", "CloudService: Caught unexpected exception: " + e.getMessage(), e);
        }
    }

    private void releaseWakeLock() {
        // If the lock exists but is not held, the object is kept for reuse by the next acquire.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.i("com.zallalix.boatwatch.CloudService", "CloudService: released wake lock.");
        }
    }

    /** Static helper to cancel the timer. */
    private static void cancelAlarm(Context ctx)
    {
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = serviceIntent(ctx);
        mgr.cancel(pi);
    }

    public static void handleBootCompleted(Context ctx) {
        // With hasWork false, boot only logs and starts nothing.
        if (hasWork(ctx)) {
            Log.i("com.zallalix.boatwatch.CloudService", "handleBootCompleted - work to do");
            triggerStart(ctx, 0, null, false);
        } else {
            Log.i("com.zallalix.boatwatch.CloudService", "handleBootCompleted - no work to do");
        }
    }

    /**
     * Shared by onStart and onStartCommand.
     */
    private void handleStart(Intent intent, int startId)
    {
        if ((intent != null) && (intent.getAction() != null)) {
            Log.d("com.zallalix.boatwatch.CloudService", "handleStartCommand: " + startId + " : " + intent.getAction());
        } else {
            Log.d("com.zallalix.boatwatch.CloudService", "handleStartCommand: " + startId + " no action ");
        }

        // Runs before any preference is read by the operations started below.
        Prefs.migratePreferences(this);

        int flags = 0;

        boolean liveViewFlag = false;

        // A sticky restart delivers a null intent, which leaves flags at 0 and leads to the
        // periodic path.
        if (intent != null) {
            flags = intent.getIntExtra("flags", 0);
            liveViewFlag = intent.getBooleanExtra("liveView", false);
        }

        if ((flags & 0x2) != 0) {
            // Don't refetch ship list from server, use current interpretation
            // of ships to remove inactive ones.
            if ( this.shipAnnotations != null ) {
                // Passes the stored map back in as the new data, so the merge mutates that same
                // map. With bit 1 set, the call returns at once while an inactive ship is shown.
                setShipAnnotations(1, this.shipAnnotations, null);
            }
        }

        if ((flags & 0x1) != 0 ||
                (flags & 0x200) != 0) {

            if (AppUtils.isTrialExpired(this)) {
                return;
            }

            AppLog.debug("com.zallalix.boatwatch.CloudService", "handleStartCommand requesting PURPOSE_MAP ships for flags " + flags );

            // The intent is non-null here, because a non-zero flag value can only come from it.
            mapLocation = (Location) intent.getParcelableExtra("map_location");
            boolean doMapShipsRequest = ((shipsThread == null) || (!shipsThread.isAlive())) ;
            if (shipsThread != null) {
                // Replaces a running new-search fetch with an ordinary one. For example, a running
                // 0x200 fetch and new flags 0x1 lead to a replacement. A running 0x1 fetch and new
                // flags 0x201 leave the running one in place, and the new request is ignored.
                if (((flags & 0x200) == 0) && (shipsOperation.getMsgFlags() & 0x200) != 0) {
                    // The request in flight is for a new map search, replace it.
                    doMapShipsRequest = true;
                }
            }

            if (shipsThread != null && shipsThread.isAlive() && !doMapShipsRequest) {
                AppLog.debug("com.zallalix.boatwatch.CloudService", "handleStartCommand ignoring PURPOSE_MAP ships for flags " + flags + ", existing request in flight");
            } else if (mapLocation != null) {
                // No request in flight, or we need to interrupt.
                if (shipsThread != null) {
                    // interrupt only signals the old thread. Dropping the reference lets
                    // doGetShips track the new one.
                    shipsThread.interrupt();
                    shipsThread = null;
                }
                AppLog.debug("com.zallalix.boatwatch.CloudService", "handleStartCommand getting PURPOSE_MAP ships for flags " + flags );
                doGetShips(flags, 1, mapLocation, liveViewFlag);
            } else {
                AppLog.debug("com.zallalix.boatwatch.CloudService", "handleStartCommand ignoring PURPOSE_MAP ships for flags " + flags + ", null map location");
            }

        }

        // A map move after a search always interrupts any running fetch, even when no new fetch
        // can start because the location is null.
        if ((flags & 0x80) != 0) {
            if (AppUtils.isTrialExpired(this)) {
                return;
            }

            AppLog.debug("com.zallalix.boatwatch.CloudService", "handleStartCommand requesting PURPOSE_MAP ships for FLAG_MAP_MOVED_AFTER_SEARCH");

            mapLocation = (Location) intent.getParcelableExtra("map_location");
            if (shipsThread != null) {
                AppLog.debug("com.zallalix.boatwatch.CloudService", "handleStartCommand interupting existing getShipsOperation");
                shipsThread.interrupt();
                shipsThread = null;
            }
            if (mapLocation != null) {
                AppLog.debug("com.zallalix.boatwatch.CloudService", "handleStartCommand getting PURPOSE_MAP ships for FLAG_MAP_MOVED_AFTER_SEARCH");
                doGetShips(flags, 1, mapLocation, liveViewFlag);
            } else {
                AppLog.debug("com.zallalix.boatwatch.CloudService", "handleStartCommand ignoring PURPOSE_MAP ships for FLAG_MAP_MOVED_AFTER_SEARCH, null map location");

            }
        }

        if ((flags & 0x40) != 0) {
            // May be null when the start came without a uid.
            favouriteUid = intent.getStringExtra("favouriteShipUid");
            if (favouriteThread == null || !favouriteThread.isAlive()) {
                // Only send when no favourite request is in flight.
                Log.d("com.zallalix.boatwatch.CloudService", "handleStartCommand sending favourite");
                sendFavourite(favouriteUid, true);
            }

        }

        // Every flagged start returns here without rescheduling the alarm. Only flag-less starts,
        // such as the alarm itself, boot, start or a sticky restart with a null intent, reach the
        // periodic path below.
        if (flags != 0) {
            Log.i("com.zallalix.boatwatch.CloudService", "handleStartCommand - flags not 0, not calling updateCloudAlarm");
            return ;
        }

        // Refreshes the ongoing notification before the trial check, so it is updated even after
        // expiry.
        settingsChanged(this);
        if (AppUtils.isTrialExpired(this)) {
            return;
        }

        if (activityRef != null) {
            BoatWatchActivity a = activityRef.get();
            // A visible activity is the only case where the alarm path fetches ships. It uses
            // mapLocation from the last flagged start.
            if (a != null && a.mActivityVisible) {
                // Activity visible, and timer fired.
                Log.i("com.zallalix.boatwatch.CloudService", "handleStartCommand getting PURPOSE_MAP ships because of timer" );
                doGetShips(flags, 1, mapLocation, liveViewFlag);
            }
        }

        Log.i("com.zallalix.boatwatch.CloudService", "handleStartCommand calling updateCloudAlarm of cloud alarm" );
        // Re-arming the one-shot alarm on each flag-less start is what makes the refresh repeat
        // every 60 s.
        updateCloudAlarm(this);
    }

    /**
     * Scans recentAlerts for a case-insensitive match on shipKey and returns false only if that
     * entry was stamped within the last 5 minutes. The stamp and the cutoff use the same
     * server-adjusted expression. For example, a stamp at T checked at T+3 min gives false, and at
     * T+6 min gives true. With no match it returns true.
     */
    boolean canSendAlert(ShipAnnotation newAnnotation)
    {
        Iterator i = recentAlerts.entrySet().iterator();
        // Don't send the alert if one was sent in the last 5 minutes.
        long cutoff = System.currentTimeMillis() - ServerClock.getClockOffset();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            ShipAnnotation a = (ShipAnnotation) e.getValue();

            if (a.shipKey.equalsIgnoreCase(newAnnotation.shipKey))
            {
                // Ship matches.
                if (a.reportTimeMillis > cutoff - 5 * 60000) {
                    // Alert sent in last 5 minutes, don't send again.
                    return false;
                } else {
                    // Don't bother checking other ships.
                    break;
                }


            }
        }

        return true;
    }

    /**
     * Static helper that returns a CloudService pending intent.
     */
    private static PendingIntent serviceIntent(Context ctx)
    {
        Intent i = new Intent();
        i.setClass(ctx, CloudService.class);
        PendingIntent intent = PendingIntent.getService(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );

        return intent;
    }

    public void setActivity(BoatWatchActivity ctx)
    {
        activityRef = new WeakReference<BoatWatchActivity>(ctx);
    }

    /** A map that has just connected gets the refresh alarm while it is visible. */
    public static void registerActivity(BoatWatchActivity activity) {
        if (activity.cloudService != null) {
            activity.cloudService.updateCloudAlarm(activity);
        }
    }

    /** Forgets the stored, hidden and alerted ships and the contact history. */
    public static void reset(Context ctx) {
        // The ship store is cleared under its lock; the other maps are cleared without one.
        synchronized (shipStore.lock) {
            shipStore.getShips().clear();
        }
        hiddenShips.clear();
        recentAlerts.clear();
        lastContactTime = 0;
        lastContactAttempt = 0;
        httpStatus = -2;
        httpReason = "none";
    }

    /**
     * Records a failed attempt to contact the server.
     */
    public void setHttpError(String reason) {
        lastContactAttempt = System.currentTimeMillis();
        httpReason = reason;
        httpStatus = 900;
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().showStatusOnUi(httpReason);
        }
    }

    /**
     * Drops hidden entries for the same ship, matched on shipKey without regard to case, once they
     * were reported more than 15 minutes before the server-adjusted now. For example, a report 20
     * minutes old is removed, so the ship stops being hidden. Removal goes through the iterator so
     * the loop can continue.
     */
    void removeStaleAnnotations(ShipAnnotation sa) {
        Iterator i = hiddenShips.entrySet().iterator();
        // Don't care anymore if the ship was reported more than 15 minutes ago.
        long ageThreshold = System.currentTimeMillis() - ServerClock.getClockOffset();

        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            ShipAnnotation a = (ShipAnnotation) e.getValue();
            if (a.shipKey.equalsIgnoreCase(sa.shipKey)) {
                if (a.reportTimeMillis < ageThreshold - (1000 * 60 * 15)) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Merges the given ships with the stored ones and passes them to the activity.
     */

    public void setShipAnnotations(int flags,
                                    Map shipAnnotations,
                                    ServerStatus status) {
        AppLog.debug("com.zallalix.boatwatch.CloudService", "setShipAnnotations");
        if ((flags & 1) != 0) {
            if (this.activityRef != null) {
                BoatWatchActivity bwa = this.activityRef.get();
                if (bwa != null && bwa.inactiveShipShown) {
                return;
                }
            }
        }

        long now = System.currentTimeMillis();

        lastContactAttempt = now;
        lastContactTime = now;
        httpStatus = 200;

        // The caller's map is changed in place; only a null argument gets a new, empty map.
        Map ships = shipAnnotations;
        if (ships == null) {
            ships = new HashMap();
        }

        Map<String, ShipAnnotation> removedShips = new HashMap<String, ShipAnnotation>();

        synchronized(CloudService.shipStore.lock) {

            // Combine new ship hash with ships we have stored.
            for (Iterator i =  CloudService.shipStore.getShips().entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                ShipAnnotation a = (ShipAnnotation) e.getValue();

                if (a.location == null) {
                    continue;
                }

                long devTime = System.currentTimeMillis();
                // Here getClockOffset() is multiplied by 1000, so it is taken as a number of seconds
                // to subtract from the device clock.
                devTime = devTime - ServerClock.getClockOffset()*1000;

                // The age in seconds is the negation of this value. For example, a fix from 10
                // minutes ago gives -600, so the age is 600 and the ship is kept. A fix from 40
                // minutes ago gives an age of 2400, so the ship is removed. A fix dated in the
                // future has a negative age and is kept.
                long secondsAgo = (a.location.getTime() - (devTime))/1000;
                if (-secondsAgo < 1800) {
                    // Stored ships at latitude or longitude 0 are neither merged nor removed.
                    if (a.location != null && a.location.getLatitude() != 0 && a.location.getLongitude() != 0) {
                        // Add the current ship if it isn't in the new list, or
                        // if it is but we got a more recent report for it.
                        if (ships.containsKey(a.shipKey)) {
                            // Location times are in milliseconds. The stored ship wins unless the
                            // incoming fix is more than 60 ms newer. For example, stored 1000 and
                            // incoming 1060 give 1, so the stored ship is kept; incoming 1100
                            // gives -39, so the incoming ship stays.
                            if ( a.location.getTime() + 61 - ((ShipAnnotation) ships.get(a.shipKey)).location.getTime() > 0) {
                                ships.put(a.shipKey, a);
                            }
                        } else {
                            ships.put(a.shipKey, a);
                        }
                    }
                } else {
                    AppLog.verbose("removing old ship ", a.shipKey);
                    removedShips.put(a.shipKey, a);
                }
            }

            if (!removedShips.isEmpty()) {
                for (Iterator i  = removedShips.entrySet().iterator();i.hasNext(); ) {
                    Map.Entry e2 = (Map.Entry) i.next();
                    ShipAnnotation sa = (ShipAnnotation) e2.getValue();

                    CloudService.shipStore.getShips().remove(sa.shipKey);
                }
                removedShips.clear();
            }
        }

        // Bit 2 also keeps this result as lastShipAnnotations.
        if ((flags & 2) != 0) {
            this.lastShipAnnotations = ships;
        }
        this.shipAnnotations = ships;

        for (Iterator i = ships.entrySet().iterator();i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            ShipAnnotation sa = (ShipAnnotation) e.getValue();

            this.removeStaleAnnotations(sa);

            // Hidden ships only skip the alert bookkeeping; they stay in ships and still reach the
            // activity.
            if (hiddenShips.containsKey(sa.shipKey)) {
                continue;
            }

            // This loop posts no notification. It only records ships that canShowOn accepts in
            // recentAlerts and forgets the others.
            if (sa.canShowOn(this)) {
                if (this.canSendAlert(sa)) {
                    // The stamp uses the same server-adjusted base as the cutoff in canSendAlert.
                    sa.reportTimeMillis = System.currentTimeMillis() - ServerClock.getClockOffset();
                    recentAlerts.put(sa.shipKey, sa);
                }

            }
            else {
                if (recentAlerts != null && !AppUtils.isNullOrEmpty(sa.shipKey)) {
                    recentAlerts.remove(sa.shipKey);
                }
            }
        }

        if (activityRef != null && activityRef.get() != null) {
            AppLog.verbose("com.zallalix.boatwatch.CloudService", "setShipAnnotations calling setShipAnnotations with " + String.valueOf(ships.size()) + " ships");
            // The activity is called on the thread that called setShipAnnotations.
            activityRef.get().onShipsReceived(flags, ships, status);
        }
    }

    /**
     * Schedules the refresh alarm and holds a wake lock while there is work
     * to do or the activity is visible; otherwise cancels both.
     */
    public void updateCloudAlarm(Context ctx) {
        boolean activityVisible = false;
        BoatWatchActivity a = null;
        if (this.activityRef != null) {
            a = this.activityRef.get();
            if (a != null && a.mActivityVisible) {
                activityVisible = true;
            }
        }

        if (hasWork(ctx) || activityVisible) {
            scheduleAlarm(ctx);
            acquireWakeLock();
            alarmScheduled = true;
        } else {
            cancelAlarm(ctx);
            releaseWakeLock();
            alarmScheduled = false;
        }

        settingsChanged(ctx);
    }

    void refreshLastLocation() {
        // Null before the location service is fetched in onCreate and again after onDestroy.
        if (locationManager == null) {
            return;
        }

        // Without the permission, getLastKnownLocation would throw SecurityException.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Only a newer GPS fix replaces an existing one. While lastLocation is null, this leaves
        // it null.
        if (l != null && lastLocation != null && l.getTime() > lastLocation.getTime()) {
            lastLocation = l;
        }
    }

    // Schedules the next wake-up of the service.
    private static void scheduleAlarm(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        PendingIntent intent = serviceIntent(ctx);
        alarmMgr.cancel(intent);

        long triggerTime = System.currentTimeMillis();

        long interval = getAlarmIntervalMillis(ctx);
        triggerTime += interval;
        alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels must exist before any notification that names them is posted on Android O and
        // later.
        createNotificationChannels();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The wake lock is taken as soon as the service is created, before any visibility check.
        // updateCloudAlarm may release it later.
        acquireWakeLock();
        registerBatteryReceiver();
    }

    /**
     * Creates channel "1024" for general alerts and channel "1025" for launch alerts, each with
     * its own sound. Creating a channel that already exists leaves its sound and vibration
     * unchanged, so later edits here do not reach installed apps.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Regular notifications
            NotificationChannel generalChannel = NotificationChannels.createNotificationChannel("1024",
                    "BoatWatch Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            generalChannel.setDescription("Used for general notification");
            Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.oceanbell);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            generalChannel.setSound(soundUri, audioAttributes);
            generalChannel.enableVibration(true);
            generalChannel.setVibrationPattern(new long[]{0, 100, 200, 300, 400, 500});
            generalChannel.enableLights(true);

            // Create the notification channel
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(generalChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // LAUNCH notifications
            NotificationChannel generalChannel = NotificationChannels.createNotificationChannel("1025",
                    "BoatBeacon Lauch Alert Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            generalChannel.setDescription("Used for launch alerts");
            Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.twobelldings);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            generalChannel.setSound(soundUri, audioAttributes);
            generalChannel.enableVibration(true);
            generalChannel.setVibrationPattern(new long[]{0, 100, 200, 300, 400, 500});
            generalChannel.enableLights(true);

            // Create the notification channel
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(generalChannel);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("com.zallalix.boatwatch.CloudService", "CloudService.onDestroy");
        // Cancels the field timer only. Timers made in onUnbind are separate objects.
        timer.cancel();
        timer.purge();

        unregisterReceiver(batteryReceiver);

        // A null manager makes refreshLastLocation return early.
        locationManager = null;
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) {
            Log.w("com.zallalix.boatwatch.CloudService", "Location changed, but location is null.");
            return;
        }

        loc = CloudService.asLocation(loc);
        if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            // Prefer a recent GPS fix over a network fix.
            if (lastLocation != null && "gps".equals(lastLocation.getProvider())) {
                if (System.currentTimeMillis() - lastLocation.getTime() < (1000 * 60 * 3)) {
                    Log.i("com.zallalix.boatwatch.CloudService", "Got NETWORK fix but we still have a recent-ish fix, ignoring this one.");
                    return;
                }
            }
        }
        lastFixInfo = "Fix: " + loc.getLatitude() + ", " + loc.getLongitude();
        if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            lastFixInfo += " (Network)";
        }
        storeLocation(loc, false);
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
     * once. With hasWork false, the receiver only keeps lastBatteryLevel up to date.
     */
    private void registerBatteryReceiver() {
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                // Gives a whole percentage. For example, level 45 with scale 100 gives 45, and
                // level 3 with scale 4 gives 75; a missing extra gives -1.
                int batteryLevel = level >= 0 && scale > 0 ? (100 * level / scale) : -1;

                if (CloudService.lastBatteryLevel < 0) {
                    CloudService.lastBatteryLevel = batteryLevel;
                }

                boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL);

                // Charging moves the baseline up, so the drop rule measures from the last charged
                // level.
                if (isCharging) {
                    // Reset the last battery level if the phone is charging
                    lastBatteryLevel = batteryLevel;
                    return;
                }

                // No alerts if the app is in the foreground
                boolean activityVisible = false;
                if (activityRef != null) {
                    BoatWatchActivity a = activityRef.get();
                    if (a != null && a.mActivityVisible) {
                        activityVisible = true;
                    }
                }

                if (hasWork(context) && !activityVisible) {
                    // Check if 15 minutes have passed since last battery alert
                    boolean alertIntervalPassed = (System.currentTimeMillis() - lastBatteryAlertTime) > (15 * 60 * 1000);

                    // Check if device is not plugged in
                    boolean isNotCharging = chargePlug == 0;

                    // Battery is low (less than 35%)
                    if (alertIntervalPassed && lastBatteryLevel >= 0 && batteryLevel < 35 && isNotCharging) {
                        lastBatteryLevel = batteryLevel;
                        lastBatteryAlertTime = System.currentTimeMillis();
                        sendBatteryAlert(CloudService.this, "Battery level: " + batteryLevel + "%.");
                        return;
                    }

                    // Battery dropped more than 10% since the last alert
                    if (alertIntervalPassed && lastBatteryLevel >= 0 && batteryLevel < lastBatteryLevel - 10 && isNotCharging) {
                        lastBatteryLevel = batteryLevel;
                        lastBatteryAlertTime = System.currentTimeMillis();
                        sendBatteryAlert(CloudService.this, "Battery level: " + batteryLevel + "%.");
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent i) {
        this.bound = true;
        AppLog.debug("com.zallalix.boatwatch.CloudService", "onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        this.bound = true;
        AppLog.debug("com.zallalix.boatwatch.CloudService", "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.bound = false;

        if (!hasWork(this)) {
            AppLog.debug("com.zallalix.boatwatch.CloudService", "onUnbind - stopping self via timer");

            Timer timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked when the timer expires, so a rebind within 5 s keeps the service
                    // running.
                    if (!CloudService.this.bound) {
                        AppLog.verbose("com.zallalix.boatwatch.CloudService","Unbind timer expired, stopping self");
                        CloudService.this.stopSelf();
                    }
                }
            }, 5000);
        } else {
            AppLog.debug("com.zallalix.boatwatch.CloudService", "onUnbind - work to do, not stopping self");
        }
        return true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        return Service.START_STICKY;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public boolean stopService(Intent i)
    {
        Log.d("com.zallalix.boatwatch.CloudService", "CloudService.stopService");
        unregisterReceiver(batteryReceiver);
        return super.stopService(i);
    }

    /** Stores the location as the last known one. */

    private void storeLocation(Location loc, Boolean newLocation) {
        lastLocation = loc;
    }

    /**
     * Shows a battery alert notification.
     */
    public void sendBatteryAlert(Context ctx, String message) {
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        long now = System.currentTimeMillis();
        long[] pattern = new long[]{0, 100, 200, 300, 400, 500};
        Uri soundUri = Uri.parse("android.resource://" + AppUtils.getPackageName(ctx) + "/raw/oceanbell");
        if (message.contains("Battery level:")) {
            soundUri = Uri.parse("android.resource://" + AppUtils.getPackageName(ctx) + "/raw/twobelldings");
        }

        Intent resultIntent = new Intent(ctx, BoatWatchActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(ctx.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx)
                        .setTicker("Boat Watch Alert")
                        .setContentTitle("Boat Beacon - Alert")
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_stat_vessel)
                        .setContentIntent(resultPendingIntent)
                        .setWhen(now);
        Notification notification = builder.build();

        notification.vibrate = pattern;
        notification.sound = soundUri;
        notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        mgr.notify(3, notification);
    }

    /**
     * Starts a new thread on each call. handleStart allows a call only when no favourite thread is
     * alive.
     */
    private void sendFavourite(String uidStr, boolean newFavourites) {
        favouriteThread = new Thread(new FavouriteOperation(this, uidStr, Prefs.getBbuid(this), newFavourites));
        favouriteThread.start();
    }

    private void doGetShips(int msgFlags, int purpose, Location mapLocation, boolean liveViewFlag) {

        // Runs first so the operation gets the freshest stored fix.
        refreshLastLocation();

        AppLog.debug("com.zallalix.boatwatch.CloudService", "doGetShipsOperation");

        // While an inactive ship is shown, no fetch starts and shipsThread stays as handleStart
        // left it.
        if (activityRef != null && activityRef.get() != null &&
                activityRef.get().inactiveShipShown) {
            return;
        }

        this.shipsOperation = new ShipsOperation(this, msgFlags, purpose, mapLocation, lastLocation, Prefs.getBbuid(this), liveViewFlag);
        this.shipsThread = new Thread(this.shipsOperation);
        this.shipsThread.start();
    }

    public static void refreshService(Context ctx) {
        // With hasWork false, this only refreshes the ongoing notification.
        if (hasWork(ctx)) {
            triggerStart(ctx, 0, null, false);
        }
        settingsChanged(ctx);
    }

    public static void requestShipUpdate(Context ctx) {
        // Flags are 0, so this re-arms the alarm. Ships are fetched only while the activity is
        // visible.
        triggerStart(ctx, 0, null, false);
    }

}
