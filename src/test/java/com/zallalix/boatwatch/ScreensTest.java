/*
 * Opens each screen from a built intent and checks that it stays open with a key view present. It
 * then checks raw resource ids used in the code against their entry names. open sets the target
 * class on the intent, runs Robolectric's full setup, and labels failures with the screen's simple
 * name. The id test fails if a resource change moves any of the listed ids.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens with its layout, and the numeric ids in the code name the right resources. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public final Host host;

    public ScreensTest() throws Exception {
        host = new Host();
    }

    /**
     * Returns the set-up activity; a screen that finishes itself during setup fails the first
     * check.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent, int viewId) {
        T activity = Robolectric.buildActivity(type, intent.setClass(host.app, type)).setup().get();
        assertFalse(type.getSimpleName(), activity.isFinishing());
        assertNotNull(type.getSimpleName(), activity.findViewById(viewId));
        return activity;
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        // One ship fixture supplies both the location and the parcelled annotation that several
        // screens take as extras.
        ShipAnnotation ship = RulesTest.ship("235009802", "SOLENT STAR", 50.78, -1.295, 60000, 3, 135);
        open(SearchActivity.class, new Intent().putExtra("map_location", ship.location), R.id.search_list);
        open(FavouriteListActivity.class, new Intent().putExtra("current_location", ship.location), R.id.list);
        open(ShipBWDetailsActivity.class, new Intent().putExtra("ship_annotation", ship), R.id.details_web_view);
        open(PhotoUploadActivity.class, new Intent().putExtra("mmsi", "235009802"), R.id.upload_button);
        open(PreferencesActivity.class, new Intent(), R.id.toolbar);
        open(AboutActivity.class, new Intent(), R.id.about_status);
        open(UserGuideActivity.class, new Intent(), R.id.webView);
        open(WebViewActivity.class, new Intent().putExtra("shipMMSI", "235009802"), R.id.webView);
        // The purchase screen is opened once per offer extra, and each is expected to show its own
        // button.
        open(PurchaseActivity.class, new Intent().putExtra("purchase_activity_for_upgrade_yearly", true), R.id.ok_1_year);
        open(PurchaseActivity.class, new Intent().putExtra("purchase_activity_for_upgrade", true), R.id.ok);
        open(PurchaseActivity.class, new Intent().putExtra("purchase_activity_for_live_view", true), R.id.ok);
        open(ButtonListActivity.class, new Intent(), R.id.list);
        // The legend list is looked up by a raw id, not by an R constant.
        open(LegendListActivity.class, new Intent(), 0x7f08009c);
        // Checked against the platform list id android.R.id.list.
        open(ShipPreferencesActivity.class, new Intent(), android.R.id.list);
        open(LaunchAlertListActivity.class, new Intent(), R.id.list);
    }

    @Test
    public void numericIdsInTheCodeNameTheirResources() {
        Resources res = host.app.getResources();
        // getResourceEntryName maps an id back to its entry name, so each line ties a raw number
        // in the code to the resource it must still name.
        assertEquals("info_window", res.getResourceEntryName(2131427403));
        assertEquals("text_bubble", res.getResourceEntryName(2131427401));
        assertEquals("map_wrapper", res.getResourceEntryName(2131230892));
        assertEquals("ruler_start", res.getResourceEntryName(2131165379));
        assertEquals("info_details_pressed", res.getResourceEntryName(2131165354));
        assertEquals("Theme_BoatWatch_Settings", res.getResourceEntryName(2131624097));
        assertEquals("TextAppearance_Bubble_Style5", res.getResourceEntryName(2131624184));
        assertEquals("preferences", res.getResourceEntryName(2131755010));
    }
}
