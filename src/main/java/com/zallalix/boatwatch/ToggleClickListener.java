/*
 * Click listener that opens the preferences screen on the held BoatWatchActivity, whatever view
 * was clicked.
 */
package com.zallalix.boatwatch;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {

    final BoatWatchActivity activity;

    ToggleClickListener(BoatWatchActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openPreferences();
    }
}
