/*
 * Exercises the settings screen and the screens it leads to, calling preference click listeners
 * directly and catching the activities they start. In the first test, summaries, targets and the
 * launch-alert gate are checked for a free user before the upgrade flag is set, so the order of
 * its steps matters. Other tests open the launch-alert list, own-boat settings, About and the help
 * pages. They read server-side effects from host.server and contact details from CloudService's
 * static fields.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.SpannableStringBuilder;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings and their entries, the launch-alert list, own-boat settings, About and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Rule
    public final Host host;

    public SettingsJobTest() throws Exception {
        host = new Host();
    }

    /**
     * Fires the preference's own click listener and returns the class of the activity it started,
     * or null if it started none; a preference without a listener makes this throw.
     */
    private static Class<?> clickedTarget(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent started = shadowOf(screen).getNextStartedActivity();
        try {
            return started == null ? null : Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A started class that cannot be loaded becomes an unchecked failure.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void settingsShowSummariesOpenEachEntryAndFollowChanges() throws Exception {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Default summaries: iconscale shows "Normal" and launch alerts "Off".
        assertEquals("Normal", screen.findPreference("iconscale").getSummary().toString());
        assertEquals("Off", screen.findPreference("launch_alerts").getSummary().toString());
        assertEquals(UserGuideActivity.class, clickedTarget(screen, "Help and support"));
        assertEquals(BB_Activity.class, clickedTarget(screen, "boatbeacon"));
        assertEquals(AboutActivity.class, clickedTarget(screen, "App Version and Status"));
        assertEquals(PurchaseActivity.class, clickedTarget(screen, "upgrade"));
        // For a free user, launch alerts opens nothing and shows a dialog mentioning Upgrade.
        assertEquals(null, clickedTarget(screen, "launch_alerts"));
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Upgrade"));
        ((ListPreference) screen.findPreference("iconscale")).setValue("2");
        assertEquals("Largest", screen.findPreference("iconscale").getSummary().toString());
        // Own boat and legend carry fixed intents instead of click listeners, so their targets are
        // read from getIntent.
        assertEquals(ShipPreferencesActivity.class, Class.forName(screen.findPreference("own_boat").getIntent().getComponent().getClassName()));
        assertEquals(LegendListActivity.class, Class.forName(screen.findPreference("legend").getIntent().getComponent().getClassName()));

        // Once the upgrade flag is set, the same preference opens the launch-alert list.
        Prefs.setSkuPurchased(host.app, "upgrade", true, null);
        assertEquals(LaunchAlertListActivity.class, clickedTarget(screen, "launch_alerts"));
    }

    @Test
    public void aPaidUserChoosesTheLaunchAlertShipAndTheServerIsTold() throws Exception {
        Prefs.setSkuPurchased(host.app, "upgrade", true, null);
        Prefs.addFavourite(host.app, new FavouriteShip("235009802", "SOLENT STAR", "235009802", "235009802", null, 0, false));
        LaunchAlertListActivity list = Robolectric.buildActivity(LaunchAlertListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list);
        // Row 0 is "Off" and the favourites follow it, so row 1 is the one favourite.
        assertEquals("Off", rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(1);
        // Picking it stores the alert ship, switches launch alerts on, and sends the choice to the
        // server under the user's bbuid.
        assertEquals("235009802", Prefs.getAlertShip(host.app).mId);
        assertTrue(Prefs.isLaunchAlerts(host.app));
        String user = Prefs.getBbuid(host.app);
        assertTrue(host.runUntil(() -> "235009802".equals(host.server.alertShips.get(user))));
    }

    @Test
    public void ownBoatNamesKeepOnlyTheCharactersAisCarries() {
        ShipPreferencesActivity boat = Robolectric.buildActivity(ShipPreferencesActivity.class).setup().get();
        EditTextPreference name = (EditTextPreference) boat.findPreference("shipprefs_name");
        // The result is read back from typed, so the filter edits the spannable in place:
        // lowercase letters and '~' go while capitals, digits and spaces stay, turning "SEA breeze
        // 2~" into "SEA  2".
        SpannableStringBuilder typed = new SpannableStringBuilder("SEA breeze 2~");
        name.getEditText().getFilters()[0].filter(typed, 0, typed.length(), new SpannableStringBuilder(), 0, 0);
        assertEquals("SEA  2", typed.toString());
        // Only the given range is filtered and returned: characters 3 to 5 of "ab CD" give "CD".
        assertEquals("CD", name.getEditText().getFilters()[0].filter("ab CD", 3, 5, new SpannableStringBuilder(), 0, 0).toString());
        Activity legend = Robolectric.buildActivity(LegendListActivity.class).setup().get();
        // The legend list, found by raw id, and the button list must each have rows.
        assertTrue(((ListView) legend.findViewById(0x7f08009c)).getAdapter().getCount() > 0);
        Activity buttons = Robolectric.buildActivity(ButtonListActivity.class).setup().get();
        assertTrue(((ListView) buttons.findViewById(R.id.list)).getAdapter().getCount() > 0);
    }

    @Test
    public void aboutShowsVersionTrialIdAndContactAndClearForgetsIt() throws Exception {
        // Sets an id and a successful contact so that About has every line to show.
        Prefs.setBbsi(host.app, "5001");
        CloudService.lastContactTime = System.currentTimeMillis();
        CloudService.lastContactAttempt = CloudService.lastContactTime;
        CloudService.httpStatus = 200;
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        String text = "";
        // Joins the five status views into one text, so each failed check prints all of it.
        for (int id : new int[]{R.id.about_app_version, R.id.about_iab_status, R.id.about_boat_watch_id, R.id.about_last_contact, R.id.about_status}) {
            text += ((TextView) about.get().findViewById(id)).getText() + "\n";
        }
        assertTrue(text, text.contains("Boat Watch Version 1.0 (build 1)"));
        assertTrue(text, text.contains("Free use expires: "));
        assertTrue(text, text.contains("Boat Watch ID 5001"));
        assertTrue(text, text.contains("Last contact at"));
        assertTrue(text, text.contains("HTTP status: 200"));
        // Clear resets the static contact time to 0 and closes the screen.
        about.get().findViewById(R.id.about_clear).performClick();
        assertEquals(0, CloudService.lastContactTime);
        assertTrue(about.get().isFinishing());
    }

    @Test
    public void helpShowsTheGuideOpensItInABrowserAndMailsSupport() {
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        WebView web = guide.findViewById(R.id.webView);
        // The guide loads the server's bwandroid.php page.
        assertEquals(host.server.getUrl() + "/bwandroid.php", shadowOf(web).getLastLoadedUrl());
        // Menu item 3 opens the guide in an outside browser through ACTION_VIEW.
        shadowOf(guide).clickMenuItem(3);
        assertEquals(Intent.ACTION_VIEW, shadowOf(guide).getNextStartedActivity().getAction());
        // A mailto link is intercepted and turned into an email intent, with the address in
        // EXTRA_EMAIL and the subject taken from the link's query.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@boatwatch.example?subject=Help");
        Intent mail = shadowOf(guide).getNextStartedActivity();
        assertEquals("support@boatwatch.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("shipMMSI", "235009802")).setup().get();
        // The ship page URL carries the MMSI as an mmsi query parameter.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl().contains("mmsi=235009802"));
    }
}
