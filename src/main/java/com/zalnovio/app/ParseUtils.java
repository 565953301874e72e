package com.zalnovio.app;

import org.json.JSONObject;

public class ParseUtils {

    /** The string under key, "" when the object or the value is missing. */
    public static String getStringValueNotNull(JSONObject json, String key) {
        return json == null ? "" : json.optString(key, "");
    }
}
