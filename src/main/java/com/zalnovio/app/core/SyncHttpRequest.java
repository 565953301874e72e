/*
 * Performs a blocking GET and wraps the result in an Apache HttpResponse built from the status
 * code and message. The entity streams the body straight from the open connection. Any exception
 * gives null.
 */
package com.zalnovio.app.core;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

import java.net.HttpURLConnection;
import java.net.URL;

/** Synchronous GET: the org.apache.http.HttpResponse, or null when the request fails. */
public class SyncHttpRequest {

    public static Object http(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, connection.getResponseCode(), connection.getResponseMessage());
            BasicHttpEntity entity = new BasicHttpEntity();
            // Statuses from 400 up read the error stream, because getInputStream throws for them.
            entity.setContent(connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
            response.setEntity(entity);
            return response;
        } catch (Exception e) {
            return null;
        }
    }
}
