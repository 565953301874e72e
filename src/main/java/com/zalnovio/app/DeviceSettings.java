/*
 * Answers device questions from static state. init must run first, because isTablet reads the
 * application context that init stores, while the two version checks only compare the running SDK
 * level with fixed API levels.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/** What the device is. */
public class DeviceSettings {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isTablet() {
        return (sContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isOsVersionEqualOrGreaterThanJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isOsVersionEqualOrGreaterThanLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
