package com.zalnovio.app.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

/** Synchronous GET: the org.apache.http.HttpResponse, or null when the request fails. */
public class SyncHttpRequest {

    public static Object http(String url) {
        try {
            HttpResponse response = HttpClients.createDefault().execute(new HttpGet(url));
            return response;
        } catch (Exception e) {
            return null;
        }
    }
}
