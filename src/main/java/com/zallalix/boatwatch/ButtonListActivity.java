/*
 * Shows a help screen that lists toolbar buttons. populateItems fills a shared static list with
 * maps holding "name", "icon" and "description" keys. ButtonListAdapter turns each map into a row
 * of the label_and_description layout. onCreate hands that same list object to the adapter before
 * filling it, so the adapter shows whatever the list holds. iconResourceFor turns icon keys into
 * drawables and falls back to the help icon.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

public class ButtonListActivity extends BaseActivity {
	/**
	 * Static, so every instance of this activity shares it; its elements are raw HashMaps that the
	 * adapter casts back.
	 */
	static final ArrayList buttonItems = new ArrayList();
	ListView listView;

	public class ButtonListAdapter extends ArrayAdapter {
		private final Context context;
		private final ArrayList items;

		public ButtonListAdapter(Context context, ArrayList objects) {
			// The layout id passed to super is also inflated directly in getView, so
			// ArrayAdapter's own row creation is not relied on.
			super(context, R.layout.label_and_description, objects);
			this.context = context;
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// Inflates a fresh row on each call rather than reusing convertView; attachToRoot is
			// false because the ListView adds the row itself.
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.label_and_description,
					viewGroup, false);
			TextView textView = (TextView) rowView
					.findViewById(R.id.mainBodyText);
			TextView descriptionView = (TextView) rowView
					.findViewById(R.id.descriptionText);
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.iconImage);
			// Each element must be a HashMap with the three keys; a missing "icon" key passes null
			// to iconResourceFor, which then throws NullPointerException.
			HashMap item = (HashMap) this.items.get(position);
			textView.setText((CharSequence) item.get("name"));
			descriptionView.setText((CharSequence) item.get("description"));
			imageView.setImageResource(iconResourceFor((String) item
					.get("icon")));
			return rowView;
		}
	}

	/**
	 * Adds eight entries in display order, including two named "Preferences" that differ only in
	 * their description.
	 */
	private void populateItems() {
		HashMap item;

		// the list is static, so drop entries left from an earlier onCreate
		buttonItems.clear();

		item = new HashMap();
		item.put("name", "Favourite");
		item.put("icon", "star");
		item.put(
				"description",
				"Tap this to locate your favourite ship. You can set any ship as a favourite by tapping it in the map view and then tapping the star icon on the left of its popup.");
		buttonItems.add(item);

		item = new HashMap();
		item.put("name", "My Location");
		item.put("icon", "goto_0");
		item.put("description",
				"Tap to re-center the map on your current location.");
		buttonItems.add(item);

		item = new HashMap();
		item.put("name", "Search");
		item.put("icon", "search");
		item.put(
				"description",
				"Search for ships by name or MMSI and places, locally within the current map view or globally. All ships that have tramsitted their position using VHF AIS or Boat Beacon in the last day or so will be found. \n\nYou can also search for Places by name - add more address info, like State or Country to get better results - e.g 'Portsmouth, US'.");
		buttonItems.add(item);

		item = new HashMap();
		item.put("name", "Ruler");
		item.put("icon", "ruler");
		item.put(
				"description",
				"Use the ruler to find or plot the distance and bearing between points on the map. Tap down and drag the end points to where you want to measure. To get the reciprocal bearing,  tap the 'reverse' button at the bottom left. Tap the X on the right when you are done.");
		buttonItems.add(item);

		item = new HashMap();
		item.put("name", "Share");
		item.put("icon", "ic_menu_share");
		item.put(
				"description",
				"Share your favourite boat's position and track with friends and family via Email, Twitter, Facebook, etc. Friends can follow the boat on a dedicated web page. Great for telling friends and family about the cruise ship you are on.\nN.B. The share button appears at the right of the top tool bar when in portrait mode.");
		buttonItems.add(item);

		item = new HashMap();
		item.put("name", "Preferences");
		item.put("icon", "settings");
		item.put(
				"description",
				"Favourite Boat:\n\nYou can receive automatic notifications on your Android device when your favourite boat arrives or departs, even when Boat Watch is not running. You can turn this alert on and off here.");
		buttonItems.add(item);

		item = new HashMap();
		item.put("name", "Preferences");
		item.put("icon", "settings");
		item.put(
				"description",
				"Receive Launch Alerts:\n\nWhen your favourite boat arrives or departs you can receive automatic notifications on your Android device, even when Boat Watch is not running. Turn this alert on and off here.");
		buttonItems.add(item);

		item = new HashMap();
		item.put("name", "General Settings");
		item.put("icon", "settings");
		item.put("description", "Show Satellite Maps:\n\nChoose whether to show the Satellite overlay on the map.");
		buttonItems.add(item);
	}

	/**
	 * Matching ignores case, e.g. "Goto_0" gives R.drawable.goto_0, while an unknown name such as
	 * "compass" falls through to R.drawable.help; a null name throws NullPointerException.
	 */
	public int iconResourceFor(String name) {
		if (name.equalsIgnoreCase("star"))
			return R.drawable.star;
		if (name.equalsIgnoreCase("help"))
			return R.drawable.help;

		if (name.equalsIgnoreCase("settings"))
			return R.drawable.settings;
		if (name.equalsIgnoreCase("refresh"))
			return R.drawable.refresh;
		if (name.equalsIgnoreCase("goto_0"))
			return R.drawable.goto_0;
		if (name.equalsIgnoreCase("search"))
			return R.drawable.search;
		if (name.equalsIgnoreCase("compass_on"))
			return R.drawable.compass_on;
		if (name.equalsIgnoreCase("ruler"))
			return R.drawable.ruler;
		if (name.equalsIgnoreCase("ais_on"))
			return R.drawable.ais_on;
		if (name.equalsIgnoreCase("ais_off"))
			return R.drawable.ais_off;
		if (name.equalsIgnoreCase("ic_menu_share"))
			return R.drawable.ic_menu_share;

		return R.drawable.help;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// and toolbar pick it up.
		setTheme(R.style.Theme_ActionBarOverlay);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_keys);

		// The layout's Toolbar serves as the action bar, so setSupportActionBar must follow
		// setContentView, which creates that Toolbar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The adapter gets the same list object that populateItems fills next, so no separate copy
		// of the entries is kept.
		listView = (ListView) findViewById(R.id.list);
		ButtonListAdapter adapter = new ButtonListAdapter(this, buttonItems);
		listView.setAdapter(adapter);
		populateItems();

		AppUtils.clearActivityState(this);
	}
}
