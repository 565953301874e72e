/*
 * Opens a connection, optionally writes a JSON body, and parses the reply only on status 200.
 * Every exception, from a bad URL to an unreadable or non-object JSON reply, is caught and turned
 * into null, so callers cannot tell one failure from another.
 */
package com.zalnovio.app.core.services;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Synchronous HTTP (GET, or POST of params as JSON): the parsed JSON reply, null on failure. */
public class AjaxCallback {

    public static Object http(String url, JSONObject params, int timeoutMs) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts take the same value; 0 means wait without limit, and the call blocks
            // its thread until it is done.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (params != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
