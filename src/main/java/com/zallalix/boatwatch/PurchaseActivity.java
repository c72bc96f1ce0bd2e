/*
 * Presents an upgrade offer and starts billing purchases through BillingManager. Intent extras
 * choose the layout: the upgrade flag is checked first, then live view, then yearly, and the first
 * true flag wins. Buttons call purchase with a product id. BillingManager reports back through
 * PurchaseListener: entitlement closes the screen, loading swaps the loading and main pages, and
 * errors show a dialog. Purchase updates from the billing client are forwarded to the helper.
 */
package com.zallalix.boatwatch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public class PurchaseActivity 
extends AppCompatActivity
implements 
BillingManager.PurchaseListener,
com.android.billingclient.api.PurchasesUpdatedListener {

	/**
	 * Set at the end of onCreate and cleared in onDestroy; the purchase click listeners
	 * dereference it without a check.
	 */
	BillingManager billingHelper = null;

	OnClickListener upgradeClickListener = new OnClickListener() {
		public void onClick(View button) {
			// upgrade
			billingHelper.purchase(PurchaseActivity.this, "upgrade");
		}
	};

	OnClickListener liveViewClickListener = new OnClickListener() {
		public void onClick(View button) {
			billingHelper.purchase(PurchaseActivity.this, 
					"boat_watch_live_view");
		}
	};

	OnClickListener yearlyClickListener = new OnClickListener() {
		public void onClick(View button) {
			billingHelper.purchase(PurchaseActivity.this, "boat_watch_upgrade_yearly");
		}
	};

	OnClickListener closeClickListener = new OnClickListener() {
		public void onClick(View button) {
			PurchaseActivity.this.finish();
		}
	};

	/**
	 * Stores a flag so later launches hide the not_now button, then closes the screen.
	 */
	OnClickListener hideOfferClickListener = new OnClickListener() {
		public void onClick(View button) {
			Prefs.setHideLiveViewUpsellPrompt(PurchaseActivity.this, true);
			PurchaseActivity.this.finish();
		}
	};

	private boolean isForLiveView() {
		return getIntent().getBooleanExtra("purchase_activity_for_live_view", false);
	}

	private boolean isForUpgrade() {
		return getIntent().getBooleanExtra("purchase_activity_for_upgrade", false);
	}

	private boolean isForYearlyUpgrade() {
		return getIntent().getBooleanExtra("purchase_activity_for_upgrade_yearly", false);
	}

	public Context asContext() {
		return this;
	}

	/**
	 * Only a true value acts: it refreshes the cached premium state and closes the screen. False
	 * is ignored.
	 */
	public void onEntitlementChanged(boolean entitled) {
		if (entitled) {
			Prefs.refreshPremiumCache(this);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(2131624097);
		if (isForUpgrade()) {

			setContentView(2131427387);
			String upgradePrice = Prefs.getUpgradePrice(this);
			Button button = (Button) findViewById(R.id.ok);
			// A null or empty price falls back to the generic label, e.g. "" gives "Upgrade now".
			if (upgradePrice != null && upgradePrice.length() > 0) {
				button.setText(String.format("Upgrade for %s", upgradePrice));
			} else {
				button.setText("Upgrade now");
			}
		} else if (isForLiveView()) {

			setContentView(2131427376);
			String liveViewPrice = Prefs.getLiveViewPrice(this);
			Button button = (Button) findViewById(R.id.ok);
			if (liveViewPrice != null && liveViewPrice.length() > 0) {
				button.setText(String.format("Upgrade for %s",liveViewPrice));
			} else {
				button.setText("Upgrade now");
			}
		}
		else if(isForYearlyUpgrade()){
			Button btn;
			setTitle("Upgrade");
			setContentView(2131427388);
			btn=(Button) findViewById(R.id.ok_1_year);
			if(btn!=null){
				String upgradePrice=Prefs.getSkuPrice(this,"boat_watch_upgrade_yearly");
				// getSkuPrice must not return null here. A price of one character or less keeps
				// the layout's own button text.
				if(upgradePrice.length()>1){
					btn.setText("Yearly @ "+upgradePrice);
				}
				btn.setOnClickListener(yearlyClickListener);
			}
			btn=(Button) findViewById(R.id.ok);
			if(btn!=null){
				String upgradePrice=Prefs.getSkuPrice(this,"upgrade");
				if(upgradePrice.length()>1){
					btn.setText("Lifetime @ "+upgradePrice);
				}
				btn.setOnClickListener(upgradeClickListener);
			}
		}

		// Runs for every layout and sets upgradeClickListener on R.id.ok, replacing any listener
		// set above for that id.
		Button button =	(Button) findViewById(R.id.ok);
		if (button != null) {
			button.setOnClickListener(upgradeClickListener);
		}

		button = (Button) findViewById(R.id.not_now);
		if (button != null) {
			if (Prefs.isHideLiveViewUpsellPrompt(this)) {
				button.setVisibility(View.INVISIBLE);
			} else {
				button.setOnClickListener(hideOfferClickListener);
			}
		}

		// Obtained last, after the layout exists, since listener callbacks such as
		// onLoadingChanged look up views from it.
		billingHelper = BillingManager.getInstance(this, this, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters and drops the helper so billing callbacks no longer reach this destroyed
		// activity.
		Log.d("PurchaseActivity", "Destroying helper.");
		if (billingHelper != null) {
			billingHelper.removeListener(this);
			billingHelper = null;
		}
	}

	public void onError(final String error) {
		// Posted to the UI thread so the callback can arrive on any thread; the dialog is shown
		// and the main page restored.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(asContext());
				builder.setMessage(error);
				builder.setNegativeButton("OK", 
						(DialogInterface.OnClickListener) (dialog, which) -> {
							dialog.dismiss();
						});
				Log.d("PurchaseActivity", "Showing alert dialog: " + error);
				builder.create().show();
				onEntitlementChanged(false);
				onLoadingChanged(false);
			}
		});
	}

	public void onLoadingChanged(boolean loading) {
		// The current layout must contain both page views, or findViewById returns null and this
		// throws.
		findViewById(R.id.iab_main_page).setVisibility(
				loading ? View.GONE : View.VISIBLE);
		findViewById(R.id.iab_loading_page).setVisibility(
				loading ? View.VISIBLE : View.GONE);
	}

	public void onPurchasesUpdated(BillingResult result, List purchases) {
		if (billingHelper != null) {
			// Updates that arrive after onDestroy are dropped because the helper is null by then.
			billingHelper.onPurchasesUpdated(result, purchases);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isForLiveView()) {
			// Update title according to orientation
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT /* portrait */) {
				setTitle("Upgrade Boat Watch");
			} else {
				setTitle("Upgrade Boat Watch Now To Get");
			}
		}


		// Records the time of every resume, including returns from the billing flow.
		Prefs.setLastNagTime(this, System.currentTimeMillis());
	}
}
