/*
 * Declares translated-text lookup from a key, a translation object and variables, plus number
 * formatting.
 */
package com.zalnovio.app;

import org.json.JSONObject;

import java.util.Map;

/** Translated texts and numbers. */
public interface ILocalization {

    String getTranslatedString(String lmsKey, JSONObject translation, Map<String, String> vars);

    String formatNumber(float value);
}
