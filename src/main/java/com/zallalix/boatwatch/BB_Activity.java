package com.zallalix.boatwatch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The settings entry for the companion app Boat Beacon: opens its store page and closes.
 */
public class BB_Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zallalix.boatbeacon")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app store found", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
