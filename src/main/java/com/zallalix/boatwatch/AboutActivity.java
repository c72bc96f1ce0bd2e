/*
 * Screen showing the app version, purchase or free-use state and installation ID, plus contact,
 * location and HTTP status text refreshed every two seconds. onCreate fills the fixed fields once
 * and then starts a Runnable on the activity's Handler that reloads the three changing fields and
 * reposts itself; onDestroy removes it. Back closes the screen, while reset calls
 * CloudService.reset before closing.
 */
package com.zallalix.boatwatch;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

public class AboutActivity extends BaseActivity {

    private Handler handler = new Handler();


    /**
     * Reposts itself after each run, so refreshing continues every 2000 ms until its callbacks are
     * removed from the handler.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshInfo();
            handler.postDelayed(this, 2000);
        }
    };



    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();

        }
    };

    View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
           CloudService.reset(AboutActivity.this);
           finish();
        }
    };


    private void refreshInfo() {
        TextView lastContact = (TextView) findViewById(R.id.about_last_contact);
        lastContact.setText(CloudService.getLastContactText(this));

        TextView location = (TextView) findViewById(R.id.about_location);
        location.setText(BoatWatchActivity.describeLocation());

        TextView status = (TextView) findViewById(R.id.about_status);
        status.setText(CloudService.getHttpStatusText(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place when the window and views are
        // created.
        setTheme(R.style.Theme_BoatWatchLight_About);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        TextView appVersion = (TextView) findViewById(R.id.about_app_version);

        String version = AppUtils.getVersionName(this);
        int versionCode = AppUtils.getVersionCodeOrZero(this);
        appVersion.setText("Boat Watch Version " + version + " (build "+versionCode+")");

        boolean iabPaid = Prefs.isSkuPurchased(this, "upgrade");
        boolean iabYearPaid = Prefs.isSkuPurchased(this, "boat_watch_upgrade_yearly");
        boolean iabLiveView = Prefs.isSkuPurchased(this, "boat_watch_live_view");
        TextView iabStatus = (TextView) findViewById(R.id.about_iab_status);
        String iabValue = "IAP: " + (iabPaid ? "Pro Lifetime " : "") + (iabYearPaid ? "Pro Yearly " : "") + (iabLiveView ? "LiveView" : "");

        // Only the two Pro SKUs count here; a user holding just LiveView gets the free-use line,
        // so the LiveView part of iabValue shows only alongside a Pro purchase.
        if ( iabPaid || iabYearPaid){
            iabStatus.setText(iabValue);
        } else {
            if (!AppUtils.isTrialExpired(this)) {
                // The stored expiry is multiplied by 1000, so it is kept in seconds while Date
                // takes milliseconds.
                iabStatus.setText("Free use expires: " + new Date(Prefs.getFreeExpiryDate(this)*1000).toLocaleString());
            } else{
                iabStatus.setText("Free use expired");
            }
        }

        TextView installationId = (TextView) findViewById(R.id.about_boat_watch_id);
        installationId.setText("Boat Watch ID " + Prefs.getBbsi(this));

        refreshInfo();


        Button back = (Button) findViewById(R.id.about_back);
        back.setOnClickListener(backListener);

        Button clear = (Button) findViewById(R.id.about_clear);
        clear.setOnClickListener(resetListener);
        AppUtils.clearActivityState(this);

        // Removing any queued copy first keeps a single refresh chain alive; the first refresh
        // runs after 100 ms.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 100);


    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }
}
