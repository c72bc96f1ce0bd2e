/*
 * Shows the app's settings screen from a preference resource, with an AppCompat delegate that
 * gives the framework preference activity a toolbar and AppCompat views. onCreate inflates the
 * layout and preferences and wires click handlers that open other screens or the purchase flow.
 * Each onResume refreshes summaries, then enables or removes entries based on paid access,
 * live-view state and device checks. It then registers for preference changes, which onPause
 * unregisters. Every change refreshes the cloud service and the changed entry's summary, and the
 * launch-alerts entry shows dialog 30 to users without paid access.
 */
package com.zallalix.boatwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

public class PreferencesActivity extends PreferencesBaseActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created on first use by obtainDelegate; every lifecycle forward goes through that method, so
	 * no call order can reach a null delegate.
	 */
	private AppCompatDelegate delegate;

	/**
	 * The offer tag travels as an extra so the purchase screen knows which offer led there. With
	 * forLiveView false the yearly extra is set, and PurchaseActivity's yearly branch shows both
	 * the yearly and the lifetime buttons. Both callers in this class pass false.
	 */
	private void launchPurchaseActivity(String offerTag, boolean forLiveView) {
		Intent purchaseActivity = new Intent(this, PurchaseActivity.class);
		purchaseActivity.putExtra("purchase_context_tag", offerTag);
		if (forLiveView) {
			purchaseActivity.putExtra("purchase_activity_for_live_view", forLiveView);
		} else {
			// use yearly upgrade
			purchaseActivity.putExtra("purchase_activity_for_upgrade_yearly", true);
		}
		startActivity(purchaseActivity);
	}
	
	private AppCompatDelegate obtainDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}

		return delegate;
	}

	/**
	 * Recurses only into PreferenceCategory. A nested PreferenceScreen is not a category, so it
	 * goes to updateSummary as a single entry and its children are not visited.
	 */
	private void updateSummaries(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory c = (PreferenceCategory) p;
			for (int i = 0; i < c.getPreferenceCount(); i++) {
				updateSummaries(c.getPreference(i));

			}
		} else {
			updateSummary(p);
		}
	}

	/**
	 * Removes entries rather than disabling them. Once removed, findPreference returns null for
	 * that key, so the null checks make later calls from onResume do nothing. Removed entries are
	 * not re-added while this activity instance lives, even if the condition changes. Each
	 * category key must map to a PreferenceCategory, or the cast throws.
	 */
	@SuppressWarnings("deprecation")
	private void removeHiddenPreferences() {
		//see if boat beacon is installed
		Preference boatbeaconPref = findPreference("boatbeacon");
		PreferenceCategory helpCategory =
			(PreferenceCategory) findPreference("category_help");
		if (boatbeaconPref != null) {
			// The beacon link is dropped when that package is already installed on the device.
			if (AppUtils.isPackageInstalled("com.zallalix.boatbeacon", this)) {
				helpCategory.removePreference(boatbeaconPref);
			}
		}

		Preference upgradePref = findPreference("upgrade");
		PreferenceCategory aboutCategory =
			(PreferenceCategory) findPreference("category_about");
		if (upgradePref != null) {
			if (Prefs.hasPaidAccess(this)) {
				aboutCategory.removePreference(upgradePref);
			}
		}

		Preference liveViewIntervalPref = findPreference("liveviewinterval");
		PreferenceCategory generalCategory =
			(PreferenceCategory) findPreference("category_general");
		if (liveViewIntervalPref != null) {
			// hide it if liveview is off
			if (!Prefs.isLiveViewEnabled(this)) {
				generalCategory.removePreference(liveViewIntervalPref);
			}
		}
	}

	private void setupToolbar(Toolbar toolbar) {
		obtainDelegate().setSupportActionBar(toolbar);
	}

	/**
	 * List entries show the label of the selected value, text entries show the stored text, and
	 * launch_alerts shows "Off" or the alert ship's sortable string. Other types keep their
	 * resource summary. Any entry reaching the third test must have a key, since getKey() is
	 * dereferenced.
	 */
	private void updateSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference list = (ListPreference) p;
			p.setSummary(list.getEntry());
		} else if (p instanceof EditTextPreference) {
			EditTextPreference text = (EditTextPreference) p;
			p.setSummary(text.getText());
		} else if (p.getKey().equals("launch_alerts")) {
			if (Prefs.getAlertShip(this) == null) {
				p.setSummary("Off");
			} else {
				p.setSummary(Prefs.getAlertShip(this).sortableString());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the delegate's view factory must be set before super.onCreate so AppCompat
		// can inflate its views; installing the factory later would be too late for inflation.
		setTheme(2131624097);
		obtainDelegate().installViewFactory();
		obtainDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		// Goes to this class's setContentView override, so the layout passes through the delegate
		// and the toolbar below exists to be found.
		setContentView(2131427386); 
		setupToolbar((Toolbar) findViewById(R.id.toolbar));
		addPreferencesFromResource(2131755010);

		AppUtils.clearActivityState(this);
		
		Preference helpAndSupport = findPreference("Help and support");
		if (helpAndSupport != null) {
			helpAndSupport.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent =
						new Intent(PreferencesActivity.this,UserGuideActivity.class);
					PreferencesActivity.this.startActivity(intent);
					return true;
				}
			});
		}

		Preference boatbeaconPref = findPreference("boatbeacon");
		if (boatbeaconPref != null) {
			boatbeaconPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent =
						new Intent(PreferencesActivity.this,BB_Activity.class);
					PreferencesActivity.this.startActivity(intent);
					return true;
				}
			});
		}

		Preference aboutAppPref = findPreference("App Version and Status");
		if (aboutAppPref != null) {
			aboutAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent =
						new Intent(PreferencesActivity.this,AboutActivity.class);
					PreferencesActivity.this.startActivity(intent);
					return true;
				}
			});
		}

		Preference upgradePref = findPreference("upgrade");
		if (upgradePref != null) {
			upgradePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					launchPurchaseActivity("settingsupgradeoffer", false);
					return true;
				}
			});
		}

		// The launch-alerts list opens only with paid access; otherwise managed dialog 30 is
		// shown, and onPrepareDialog sets its text just before display.
		Preference launchAlerts = findPreference("launch_alerts");
		if (launchAlerts != null) {
			launchAlerts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					if (Prefs.hasPaidAccess(PreferencesActivity.this)) {
						Intent intent =
							new Intent(PreferencesActivity.this,LaunchAlertListActivity.class);
						PreferencesActivity.this.startActivity(intent);						
					} else {
						showDialog(30);
					}
					return true;
				}
			});
		}

	}

	/**
	 * Builds managed dialogs. The framework calls this once per id and caches the result, so text
	 * fixed here is not rebuilt on later showings. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog dialog;
		switch(id) {
		case 5:
			builder = new AlertDialog.Builder(this); 
			builder.setTitle("Local AIS over USB");
			String content = "You need an OTG USB adapter to connect from your AIS receiver to your device.\nTo use serial NMEA 0183 data you will need a Prolific Serial to USB cable to connect as well.\nYour device must also support USB Host Mode.\n\nGoogle for how-can-i-determine-if-my-device-has-usb-host-mode-otg-support for more info.";
			builder.setMessage(content)
			.setNegativeButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			return dialog;
		case 10:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Clear the current track?")
			.setCancelable(true)
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					CloudService.requestShipUpdate(PreferencesActivity.this);
				}

			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}

			});
			dialog = builder.create();
			return dialog;
		case 15:
			builder = new AlertDialog.Builder(this); 
			builder.setTitle("Local AIS over Wifi");
			content = "You need a GoFree or Wifi enabled AIS source. Please set the udp port to the number of the ais data port on your local wifi system.\nGoFree uses port 2052";
			builder.setMessage(content)
			.setNegativeButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			return dialog;
		case 20:

			builder = new AlertDialog.Builder(this); 
			builder.setTitle("AIS via the Internet");
			content = "Uses the main Boat Beacon AIS service which collects AIS data in real time from our global network of AIS receiver stations.\nRequires an active internet connection e.g. via cellular data or WiFi.";
			builder.setMessage(content)
			.setNegativeButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			return dialog;
		case 30:
			// firstFav is fetched only when the count is above zero, so mShipName is read only in
			// that branch. With a count of 0 the text ends in "your favourite boat".
			boolean hasFavourites = false;
			FavouriteShip firstFav = null;
			if (Prefs.getFavouriteCount(this) > 0) {
				hasFavourites = true;
				firstFav = Prefs.getFirstFavourite(this);
			}
			
			String message;
			if (hasFavourites) {
				message = 
					"Upgrade your copy of Boat Watch to see full details and photos of every vessel\n" +
					" and to receive alerts on the status of " + firstFav.mShipName;
			} else {
				message = 
					"Upgrade your copy of Boat Watch to see full details and photos of every vessel\n" +
					" and to receive alerts on the status of " + "your favourite boat";
			}
			
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true)
			.setMessage(message)
			.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					// Opens the purchase screen in yearly mode with the alerts offer tag.
					launchPurchaseActivity("togglealertsoffer", false);
					dialog.cancel();
				}
			})
			.setNegativeButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			dialog = builder.create();
			return dialog;
		default:
			return null;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		obtainDelegate().onDestroy();
	}

	/**
	 * Pairs with the registration at the end of onResume, so changes made while the screen is
	 * paused are not handled and the listener is never registered twice.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		obtainDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		obtainDelegate().onPostResume();
	}

	/**
	 * Runs before every showing of a managed dialog. For id 30 it replaces the cached message with
	 * one naming the current first favourite, so favourites changed after the dialog was first
	 * built are reflected.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 30:

			if (Prefs.getFavouriteCount(this) > 0) {
				FavouriteShip firstFav = Prefs.getFirstFavourite(this);
				((AlertDialog) dialog).setMessage(
						"Upgrade your copy of Boat Watch to receive notifications about the status of " + firstFav.mShipName);
			} else {
				((AlertDialog) dialog).setMessage(
				"Upgrade your copy of Boat Watch to receive notifications about the status of your favourite boat");
			}
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When live view is off, removeHiddenPreferences then removes this entry altogether, so
		// the disabled state only matters if that removal is skipped.
		Preference liveviewIntervalPref = findPreference("liveviewinterval");
		if (liveviewIntervalPref != null) {
			// disable it if liveview is off
			liveviewIntervalPref.setEnabled(Prefs.isLiveViewEnabled(this));
		}

		// Summaries are refreshed for the whole tree before any removals below.
		PreferenceScreen s = getPreferenceScreen();
		for (int i=0; i < s.getPreferenceCount(); i++) {
			updateSummaries(s.getPreference(i));
		}

		removeHiddenPreferences();

		boolean containsRotate = DeviceUtils.isMinSdkSupported(this);
		// rotatemap is removed when the SDK check fails; the same check also feeds the tablet test
		// below.
		if (!containsRotate) {
			Preference rotate_map = findPreference("rotatemap");
			PreferenceScreen o = getPreferenceScreen();
			PreferenceGroup cat = (PreferenceGroup) findPreference("category_general");
			if (rotate_map != null && cat != null) {
				cat.removePreference(rotate_map);
			}
		}

		// On tablets, or when the SDK check fails, GreyMapSquares is removed and then its whole
		// category is removed from the screen. On later resumes the lookups return null and
		// nothing happens.
		boolean isTablet = DeviceUtils.isTablet(this) || !DeviceUtils.isMinSdkSupported(this);
		if (isTablet) {
			Preference greymap = findPreference("GreyMapSquares");
			PreferenceScreen o = getPreferenceScreen();
			PreferenceGroup cat = (PreferenceGroup) findPreference("category_exp");
			PreferenceCategory exp = 
				(PreferenceCategory) findPreference("category_exp");
			if (greymap != null && cat != null) {
				cat.removePreference(greymap);
				o.removePreference(cat);
			}
		}

		Preference upgradePref = findPreference("upgrade");
		if (upgradePref != null) {
			// Stays clickable only for users without paid access.
			upgradePref.setEnabled(!Prefs.hasPaidAccess(this));
		}

		// Registered last, after the adjustments above, and undone in onPause.
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Every key change refreshes the cloud service, even for keys with no visible entry. The
	 * summary is updated only when the key maps to an entry still in the hierarchy.
	 */
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		CloudService.refreshService(this);
		Preference p = findPreference(key);
		if (p != null) {
			updateSummary(p);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		obtainDelegate().onStop();
	}

	/**
	 * Overrides Activity.setContentView(int) so the layout is installed through the AppCompat
	 * delegate.
	 */
	public void setContentView(int layoutResId) {
		obtainDelegate().setContentView(layoutResId);
	}
}
