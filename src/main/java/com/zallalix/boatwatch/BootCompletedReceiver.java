/*
 * On a received broadcast, migrates stored preferences first and then passes boot handling to
 * CloudService, in that order.
 */
package com.zallalix.boatwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BootCompletedReceiver", "onReceive");

        Prefs.migratePreferences(context);
        CloudService.handleBootCompleted(context);
    }
}
