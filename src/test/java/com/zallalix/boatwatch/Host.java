package com.zallalix.boatwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import server.BackendServer;

/**
 * The part Android plays for the app under Robolectric: the stand-in server on this machine with
 * the app's server setting pointed at it, the bound CloudService, and started-service intents
 * handed to that service. As a test rule it stops the server after each test.
 */
public class Host extends org.junit.rules.ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public final CloudService service;

    public Host() throws Exception {
        resetAppState();
        // background work runs in step with the main looper: Robolectric's display records are
        // not safe to read from other threads
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        server = new BackendServer(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.getUrl()).commit();
        service = Robolectric.buildService(CloudService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class),
                service.onBind(new Intent(app, CloudService.class)));
    }

    /** Runs the main looper and the service's start requests until the condition holds or 10 s pass. */
    public boolean runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return runUntil(condition, 10000);
    }

    /** Lets the app's threads and the main looper run for the given time. */
    public void settle(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bind requests here too; the app's own starts always carry flags
                if (started.hasExtra("flags") && started.getComponent().getClassName().equals(CloudService.class.getName())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The app's static caches outlive one test in Robolectric's shared sandbox: start each test fresh. */
    public static void resetAppState() throws Exception {
        for (String name : new String[]{"sortedFavourites", "selectionsByTimeDesc", "selectionsByTimeAsc", "favouriteShips", "savedSelections"}) {
            setStatic(Prefs.class, name, null);
        }
        setStatic(Prefs.class, "premiumCached", false);
        setStatic(BillingManager.class, "instance", null);
        BoatWatchActivity.shipAnnotations = null;
        BoatWatchActivity.selectedShipUid = null;
        setStatic(BoatWatchActivity.class, "currentLocation", null);
        CloudService.reset(RuntimeEnvironment.getApplication());
        ServerClock.setClockOffset(0);
        ServerClock.setHeading(0);
        com.android.billingclient.api.BillingClient.resetForTest();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The map screen that launchMap last opened, to pause and resume it. */
    public org.robolectric.android.controller.ActivityController<BoatWatchActivity> mapScreen;

    /** Opens the map where its user last left it and waits for the ships there. */
    public BoatWatchActivity launchMap(double lat, double lon, float zoom) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("savedlatitude", (float) lat)
                .putFloat("savedlongitude", (float) lon).putFloat("savedZoom", zoom).commit();
        mapScreen = Robolectric.buildActivity(BoatWatchActivity.class).setup();
        BoatWatchActivity activity = mapScreen.get();
        runUntil(() -> activity.getMap() != null && !activity.shipOverlays.isEmpty());
        settle(300);
        return activity;
    }

    /** A finger's tap on the map at the given place. */
    public void tap(BoatWatchActivity activity, com.google.android.gms.maps.model.LatLng where) throws Exception {
        android.graphics.Point p = activity.getMap().getProjection().toScreenLocation(where);
        touch(activity.mapView, android.view.MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(activity.mapView, android.view.MotionEvent.ACTION_UP, p.x, p.y);
        settle(100);
    }

    public static void touch(android.view.View view, int action, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static ShipMarker shipMarker(BoatWatchActivity activity, String key) {
        return (ShipMarker) activity.shipOverlays.get(key);
    }

    /**
     * Managed dialogs as the platform shows them: created once, with the dialog's own onCreate
     * before onPrepareDialog, and prepared on every show.
     */
    @org.robolectric.annotation.Implements(android.app.Activity.class)
    public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.RealObject
        private android.app.Activity real;
        private final java.util.Map<Integer, android.app.Dialog> dialogs = new java.util.HashMap<>();

        @Override
        @org.robolectric.annotation.Implementation
        protected boolean showDialog(int id, android.os.Bundle args) {
            try {
                android.app.Dialog dialog = dialogs.get(id);
                if (dialog == null) {
                    dialog = (android.app.Dialog) call(android.app.Activity.class, real, "onCreateDialog", id, args);
                    if (dialog == null) {
                        return false;
                    }
                    call(android.app.Dialog.class, dialog, "dispatchOnCreate", (Object) null);
                    dialogs.put(id, dialog);
                }
                call(android.app.Activity.class, real, "onPrepareDialog", id, dialog, args);
                dialog.show();
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
            for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        }
    }

    public void stop() {
        server.stop();
    }

    @Override
    protected void after() {
        stop();
    }
}
