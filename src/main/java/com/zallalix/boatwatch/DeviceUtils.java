package com.zallalix.boatwatch;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/** What kind of device this is. */
public class DeviceUtils {
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeSamsungTablet(Context context) {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && isTablet(context);
    }

    /** Map rotation and the grey map squares need Android 5 (API 21) or later. */
    public static boolean isMinSdkSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
