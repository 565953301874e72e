/*
 * Passes the view, translation key and translation unchanged to Utils.Strings.setTranslatedString.
 */
package com.zalnovio.app.pages.store;

import android.widget.TextView;

import com.zalnovio.app.Utils;

import org.json.JSONObject;

/** The store's helpers. */
public class StoreUtils {

    public static void setTranslatedString(TextView view, String lmsKey, JSONObject translation) {
        Utils.Strings.setTranslatedString(view, lmsKey, translation);
    }
}
