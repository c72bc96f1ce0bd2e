/*
 * Lists "Off" followed by each stored favourite. A tap stores the chosen ship as the alert ship,
 * records whether launch alerts are on, and closes the screen.
 */
package com.zallalix.boatwatch;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

/**
 * Chooses which favourite gets launch alerts, or Off. The choice is sent to the server.
 */
public class LaunchAlertListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the overlay action bar
        // style applies to the views they create.
        setTheme(R.style.Theme_ActionBarOverlay);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_keys);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("Launch alerts");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.add("Off");
        // Favourites follow "Off" in Prefs order, which is what lets a tapped position be mapped
        // back to a favourite index.
        for (int i = 0; i < Prefs.getFavouriteCount(this); i++) {
            adapter.add(Prefs.getFavouriteAt(this, i).sortableString());
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is "Off" and gives a null ship; position n picks favourite n - 1, so
                // a tap on row 3 selects favourite 2.
                FavouriteShip ship = position == 0 ? null : Prefs.getFavouriteAt(LaunchAlertListActivity.this, position - 1);
                Prefs.setAlertShip(LaunchAlertListActivity.this, ship, true);
                Prefs.setBooleanPref(LaunchAlertListActivity.this, "launch_alerts", ship != null);
                finish();
            }
        });
    }
}
