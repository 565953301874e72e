/*
 * Substitutes params into a template one key at a time, URL-encoding each value, and gathers the
 * keys that have no placeholder into a query string appended at the end.
 */
package com.zalnovio.app.core.services;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Iterator;

/** Fills a URL template: {name} takes the value of name, the other params become query parameters. */
public class UrlGenerator {

    private static final UrlGenerator sInstance = new UrlGenerator();

    public static UrlGenerator getInstance() {
        return sInstance;
    }

    public String generateUrl(String template, JSONObject params) {
        if (template == null || params == null) {
            return template;
        }
        String url = template;
        StringBuilder query = new StringBuilder();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = String.valueOf(params.opt(key));
            String placeholder = "{" + key + "}";
            if (url.contains(placeholder)) {
                url = url.replace(placeholder, Uri.encode(value));
            } else {
                // Uses ? for the first leftover param unless the template already has a query.
                // Example: template /items/{id} with params id="a b", page=2 gives
                // /items/a%20b?page=2.
                query.append(query.length() == 0 && !url.contains("?") ? '?' : '&')
                        .append(Uri.encode(key)).append('=').append(Uri.encode(value));
            }
        }
        return url + query;
    }
}
