/*
 * Checks the app's background paths under Robolectric: push messages becoming notifications, push
 * tokens reaching the server, the refresh alarm starting the cloud service, and the boot receiver.
 * Messages and tokens go straight into a created MyFirebaseMessagingService, and the alarm's saved
 * intent is handed to host.service by hand. Results are read from the shadow notification and
 * alarm managers, from host.server's maps and from the static CloudService.lastContactTime. Tests
 * that wait on background work poll with host.runUntil and assert its result.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Push messages and tokens, the background service's alarm, the boot receiver, the channels. */
@RunWith(RobolectricTestRunner.class)
public class PushAndServiceTest {
    @Rule
    public final Host host;

    public PushAndServiceTest() throws Exception {
        host = new Host();
    }

    @Test
    public void aLaunchAlertBecomesANotificationThatOpensTheMapOnTheAlertShip() throws Exception {
        // Sets up a paid user with the ship as a favourite and as the chosen alert ship before any
        // message arrives.
        Prefs.setSkuPurchased(host.app, "upgrade", true, null);
        FavouriteShip falcon = new FavouriteShip("232004411", "RED FALCON", "232004411", "232004411", null, 0, false);
        Prefs.addFavourite(host.app, falcon);
        Prefs.setAlertShip(host.app, falcon, false);
        Bundle data = new Bundle();
        // The message carries the ship's MMSI under the key "b".
        data.putString("b", "232004411");
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // a message without its alert is dropped
        messaging.onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        data.putString("aps", "{\"alert\":\"RED FALCON launch from Southampton\"}");
        messaging.onMessageReceived(new RemoteMessage(data));

        // The notification is posted with id 7 on channel "1025", one of the two channels the boot
        // test expects.
        Notification alert = shadowOf(notifications).getNotification(7);
        assertEquals("Boat Watch alert", shadowOf(alert).getContentTitle().toString());
        assertEquals("RED FALCON launch from Southampton", shadowOf(alert).getContentText().toString());
        assertEquals("1025", alert.getChannelId());

        // The tap intent carries the MMSI under favourite_alert_mmsi; opening the map with it must
        // bring the camera to the ship at 50.835, -1.33.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals("232004411", open.getStringExtra("favourite_alert_mmsi"));
        // A saved camera position far from the ship (51.97, 4.0) makes sure the final position
        // comes from the alert and not from the restored view.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putFloat("savedlatitude", 51.97f)
                .putFloat("savedlongitude", 4.0f).commit();
        BoatWatchActivity map = Robolectric.buildActivity(BoatWatchActivity.class, open).setup().get();
        // The camera moves after setup, so the latitude is polled until it is within 0.001
        // degrees.
        assertTrue(host.runUntil(() -> Math.abs(map.getMap().getCameraPosition().target.latitude - 50.835) < 1e-3));
        assertEquals(-1.33, map.getMap().getCameraPosition().target.longitude, 1e-3);
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() throws Exception {
        // The server files tokens by the id stored under bbuid, so that id is set before the token
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("bbuid", "installation-1").commit();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-42");
        assertTrue(host.runUntil(() -> "token-42".equals(host.server.tokens.get("installation-1"))));
    }

    @Test
    public void whileTheMapIsVisibleTheAlarmRefreshesTheShips() throws Exception {
        // Showing the map schedules the refresh alarm that is checked next.
        host.launchMap(50.79, -1.25, 10);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("the refresh alarm is set", alarm);
        long before = CloudService.lastContactTime;
        // The 5 ms pause lets the clock move on, so a new contact time can compare strictly
        // greater than the one taken before.
        Thread.sleep(5);
        // the alarm starts the service with its intent
        host.service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
        assertTrue(host.runUntil(() -> CloudService.lastContactTime > before));
        // so does a ship update asked for from the settings
        long afterAlarm = CloudService.lastContactTime;
        Thread.sleep(5);
        // Reached through the static requestShipUpdate with only the app context.
        CloudService.requestShipUpdate(host.app);
        assertTrue(host.runUntil(() -> CloudService.lastContactTime > afterAlarm));
    }

    @Test
    public void bootAndTheServiceSetUpPreferencesAndNotificationChannels() {
        // The broadcast is limited to the app's own package, so only its own receivers get it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        // Idling the main looper delivers the broadcast before the checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The boot path leaves a stored iconscale value and creates both notification channels,
        // 1024 and 1025.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).contains("iconscale"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("1024"));
        assertNotNull(notifications.getNotificationChannel("1025"));
    }
}
