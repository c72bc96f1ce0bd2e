package com.zallalix.boatwatch;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app. The stand-in server runs on this machine, the app's
 * launcher activity opens where its user last left the map, and once the ships have arrived the
 * screen is printed. Run it with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // the map as the user last left it, over the Solent
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putFloat("savedlatitude", 50.79f)
                .putFloat("savedlongitude", -1.25f).putFloat("savedZoom", 10f).commit();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        BoatWatchActivity activity = (BoatWatchActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get();
        boolean arrived = host.runUntil(() -> !activity.shipOverlays.isEmpty());
        System.out.println("Status line: " + ((TextView) activity.findViewById(R.id.status_line)).getText());
        for (int id : new int[]{R.id.summaryLine1, R.id.summaryLine2, R.id.summaryLine3}) {
            System.out.println("Summary: " + ((TextView) activity.findViewById(id)).getText());
        }
        for (Object item : activity.shipOverlays.values()) {
            ShipMarker marker = (ShipMarker) item;
            System.out.println("Ship on map: " + marker.annotation.shipName + " at " + marker.getPosition());
        }
        host.stop();
        assertTrue("ships from the server on the map", arrived);
    }
}
