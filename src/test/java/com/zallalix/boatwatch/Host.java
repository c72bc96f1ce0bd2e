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
 * handed to that service.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public final CloudService service;

    public Host() throws Exception {
        resetAppState();
        server = new BackendServer(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.getUrl()).commit();
        service = Robolectric.buildService(CloudService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class),
                service.onBind(new Intent(app, CloudService.class)));
    }

    /** Runs the main looper and the service's start requests until the condition holds or 10 s pass. */
    public boolean runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(CloudService.class.getName())) {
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
        com.android.billingclient.api.BillingClient.resetForTest();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public void stop() {
        server.stop();
    }
}
