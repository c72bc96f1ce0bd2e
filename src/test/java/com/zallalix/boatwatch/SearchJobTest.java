/*
 * Walks the search path from the map: the map's search button starts SearchActivity, a query fills
 * its list from a background search, and picking a row either reopens the map on the result or
 * opens ship details. Before each test the map is launched at 50.79, -1.25, zoom 10, and
 * openSearch, search and row then drive and read the screen. Started intents are caught from the
 * shadow activity and used to build the next screen by hand, so extras travel as the app sends
 * them.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Search from the map: ships and places, the result list, picking a result, details. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @Rule
    public final Host host;
    /**
     * Rebuilt before each test; the search is started from this activity.
     */
    private BoatWatchActivity map;

    public SearchJobTest() throws Exception {
        host = new Host();
    }

    @Before
    public void start() throws Exception {
        map = host.launchMap(50.79, -1.25, 10);
    }

    /**
     * Asserts that the map started SearchActivity, then builds the screen from that same intent so
     * its extras are kept.
     */
    private SearchActivity openSearch() {
        map.findViewById(R.id.button_search).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * Types the query, taps search and polls until the search reports done with at least one row;
     * runUntil's result is not checked here, so a timeout shows up in the caller's assertions.
     */
    private ListView search(SearchActivity search, String text) throws Exception {
        ((EditText) search.findViewById(R.id.search_input)).setText(text);
        search.findViewById(R.id.search_button).performClick();
        ListView list = (ListView) search.findViewById(R.id.search_list);
        host.runUntil(() -> search.searchDone && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Builds the row at position afresh (null convertView) and reads the text of its child view
     * id.
     */
    private String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void pickingAFoundShipOpensTheMapOnItAndSelectsIt() throws Exception {
        SearchActivity search = openSearch();
        ListView list = search(search, "falcon");
        // "falcon" matches one ship, listed by its name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("RED FALCON", row(list, 0, R.id.ltext));
        // Picking it sends the ship's uid back to the map, finishes the search and stores one
        // recent search.
        shadowOf(list).performItemClick(0);
        Intent back = shadowOf(search).getNextStartedActivity();
        assertEquals("232004411", back.getStringExtra("search_uid"));
        assertTrue(search.isFinishing());
        assertEquals(1, Prefs.getSavedSelectionCount(host.app));

        // The map opened with that intent selects the ship in the static selectedShipUid and
        // centres on its latitude of 50.835.
        BoatWatchActivity shown = Robolectric.buildActivity(BoatWatchActivity.class, back).setup().get();
        host.runUntil(() -> "232004411".equals(BoatWatchActivity.selectedShipUid));
        assertEquals("232004411", BoatWatchActivity.selectedShipUid);
        assertEquals(50.835, shown.getMap().getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void searchesShipsByMmsiAndPlacesAndOpensDetailsFromTheList() throws Exception {
        SearchActivity search = openSearch();
        ListView list = search(search, "244123456");
        assertEquals("MAAS PILOT", row(list, 0, R.id.ltext));
        // The details control inside the row opens ShipBWDetailsActivity with the ship parcelled
        // under ship_annotation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.srch_details_in).performClick();
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(ShipBWDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("244123456", ((ShipAnnotation) details.getParcelableExtra("ship_annotation")).shipKey);

        // The place radio button switches the search to places, whose rows show the place name and
        // its country code.
        search.findViewById(R.id.rb_place).performClick();
        list = search(search, "cowes");
        assertEquals("Cowes", row(list, 0, R.id.ltext));
        assertEquals("GB", row(list, 0, R.id.ttext));
    }

    @Test
    public void anEmptyFieldSearchesNothingAndAnExpiredTrialAsksForTheUpgrade() throws Exception {
        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.search_input)).setText("");
        search.findViewById(R.id.search_button).performClick();
        assertNull(search.searchThread);
        // With the trial ended 60 s ago, a real query is refused too, and the upgrade prompt
        // appears instead.
        Prefs.setFreeExpiryDate(host.app, System.currentTimeMillis() / 1000 - 60);
        ((EditText) search.findViewById(R.id.search_input)).setText("falcon");
        search.findViewById(R.id.search_button).performClick();
        assertNull(search.searchThread);
        assertEquals("Trial period expired", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
