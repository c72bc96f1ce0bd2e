/*
 * Writes one boolean into the app's default shared preferences with commit, so the test's next
 * read already sees it.
 */
package com.zallalix.boatwatch;

import android.preference.PreferenceManager;

final class PreferencesSetter {
    static void set(Host host, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(key, value).commit();
    }
}
