/*
 * Wraps one private preferences file in static methods. Reads go straight to the file, while
 * writes and removals accumulate on one shared editor and reach the file only when commit is
 * called. init must run before any other method.
 */
package com.zalnovio.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's SharedPreferences. */
public class PreferencesWrapper {

    private static SharedPreferences sPreferences;
    private static SharedPreferences.Editor sEditor;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        sEditor = sPreferences.edit();
    }

    public static String getStringValue(String key, String defaultValue) {
        return sPreferences.getString(key, defaultValue);
    }

    public static int getIntValue(String key, int defaultValue) {
        return sPreferences.getInt(key, defaultValue);
    }

    public static long getLongValue(String key, long defaultValue) {
        return sPreferences.getLong(key, defaultValue);
    }

    public static void setStringValue(String key, String value) {
        sEditor.putString(key, value);
    }

    public static void removeValue(String key) {
        sEditor.remove(key);
    }

    public static void commit() {
        // Writes synchronously on the calling thread and returns after the disk write.
        sEditor.commit();
    }
}
