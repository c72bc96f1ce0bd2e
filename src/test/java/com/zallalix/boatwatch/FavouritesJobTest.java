/*
 * Tests the favourites list screen. Each test first opens the map over the Solent through Host and
 * seeds Prefs with favourites or recent searches. It then opens FavouriteListActivity from the
 * intent the map starts and checks the rows, dialogs, Prefs changes and outgoing intents that
 * clicks on the list produce.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The favourites list: favourites and recent searches, locating them, deleting, upgrading. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobTest {
    @Rule
    public final Host host;
    private BoatWatchActivity map;

    public FavouritesJobTest() throws Exception {
        host = new Host();
    }

    @Before
    public void start() throws Exception {
        // launchMap returns only once ship markers exist, so Host.shipMarker can look up ships by
        // uid in every test.
        map = host.launchMap(50.79, -1.25, 10);
    }

    /**
     * The map only records the start of the list screen, so the test builds the activity from that
     * intent; setup() takes it through create, start and resume.
     */
    private FavouriteListActivity openList() {
        map.findViewById(R.id.button_favourite).performClick();
        // Each call consumes one recorded intent, which is why each reopening needs a fresh click
        // on the button.
        Intent intent = shadowOf(map).getNextStartedActivity();
        return Robolectric.buildActivity(FavouriteListActivity.class, intent).setup().get();
    }

    /**
     * Row layouts differ by kind: heading, favourite, recent search or empty. The first of these
     * labels found in the row gives the text, for example "Favourite Boats" for a heading, and an
     * empty string if none is found.
     */
    private static String rowText(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so this works without the
        // ListView having laid out any children.
        android.view.View row = list.getAdapter().getView(position, null, list);
        for (int id : new int[]{R.id.favourite_heading_label, R.id.favourite_label, R.id.selection_label, R.id.no_ship_label}) {
            if (row.findViewById(id) != null) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return "";
    }

    @Test
    public void withNothingSavedTheMapExplainsTheButtonThenAFavouriteIsLocatedAndFollowed() throws Exception {
        map.findViewById(R.id.button_favourite).performClick();
        // With nothing saved, the button explains itself in a dialog instead of starting the list.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Use this button"));

        // The favourite is built from the live marker's annotation, so its row shows the ship's
        // name as the map has it.
        Prefs.addFavourite(host.app, new FavouriteShip(Host.shipMarker(map, "232004411").annotation));
        FavouriteListActivity list = openList();
        ListView rows = (ListView) list.findViewById(R.id.list);
        assertEquals("Favourite Boats", rowText(rows, 0));
        assertEquals("RED FALCON", rowText(rows, 1));
        shadowOf(rows).performItemClick(1);
        // The row's result arrives through background work, so the looper and service starts are
        // run for up to 10 s until the list finishes.
        assertTrue(host.runUntil(list::isFinishing));
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals("232004411", back.getStringExtra("search_uid"));
        assertEquals("232004411", Prefs.getFollowedFavourite(host.app).mId);
    }

    @Test
    public void aRecentPlaceOpensOnTheMapAndAShipNoLongerFoundIsSaidSo() throws Exception {
        ShipAnnotation cowes = RulesTest.ship("GB", "Cowes", 50.763, -1.298, 0, 0, 0);
        Prefs.addSavedSelection(host.app, cowes);
        Prefs.addFavourite(host.app, new FavouriteShip("999999999", "GONE", "999999999", "999999999", null, 0, false));
        FavouriteListActivity list = openList();
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Rows run: 0 favourites heading, 1 GONE, 2 recent searches heading, 3 Cowes.
        assertEquals("Recent Searches", rowText(rows, 2));
        // A recent place returns at once, carrying its parcelled annotation, with no background
        // wait.
        shadowOf(rows).performItemClick(3);
        Intent back = shadowOf(list).getNextStartedActivity();
        ShipAnnotation place = back.getParcelableExtra("ship_annotation");
        assertEquals("Cowes", place.shipName);
        assertEquals(50.763, place.location.getLatitude(), 1e-9);

        list = openList();
        rows = (ListView) list.findViewById(R.id.list);
        shadowOf(rows).performItemClick(1);
        // The lambda below needs an effectively final variable, and list was reassigned above.
        FavouriteListActivity shown = list;
        // Waits until a dialog is showing and the activity has recorded a managed dialog id, so
        // the message checked belongs to this list.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf(shown).getLastShownDialogId() != null);
        assertEquals("We are no longer able to find this ship.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aFavouriteIsDeletedAfterAskingAndTheUpgradeButtonOffersThePurchase() throws Exception {
        Prefs.addFavourite(host.app, new FavouriteShip(Host.shipMarker(map, "232004411").annotation));
        FavouriteListActivity list = openList();
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Robolectric offers no long-click helper, so the listener is called directly for position
        // 1.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("RED FALCON"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog's button finish before the count is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, Prefs.getFavouriteCount(host.app));

        list.findViewById(R.id.negative_button).performClick();
        Intent offer = shadowOf(list).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(offer.getBooleanExtra("purchase_activity_for_upgrade_yearly", false));
    }
}
