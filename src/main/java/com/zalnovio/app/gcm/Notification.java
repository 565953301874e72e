/*
 * Splits a push payload into two value holders, built either from a bare message string or from a
 * JSON object. NotificationCenter can also write its fields back into a JSON object.
 */
package com.zalnovio.app.gcm;

import org.json.JSONException;
import org.json.JSONObject;

/** A push message's two parts: the notification-centre entry (system tray) and the in-app message. */
public class Notification {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_IMAGE_URL = "imageUrl";

    public static class NotificationCenter {

        /**
         * Package-private so that NotificationHandler can read the title and message directly.
         */
        final String mTitle;
        final String mMessage;
        private final String mImageUrl;

        /**
         * A plain string fills only the message; the title and image URL stay null.
         */
        public NotificationCenter(String messageData) {
            mTitle = null;
            mMessage = messageData;
            mImageUrl = null;
        }

        public NotificationCenter(JSONObject json) {
            mTitle = json.optString(KEY_TITLE, null);
            mMessage = json.optString(KEY_MESSAGE, null);
            mImageUrl = json.optString(KEY_IMAGE_URL, null);
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public JSONObject toJson(JSONObject target) {
            try {
                // org.json drops a key whose value is null, so unset fields are absent from target
                // rather than stored as null.
                target.put(KEY_TITLE, mTitle).put(KEY_MESSAGE, mMessage).put(KEY_IMAGE_URL, mImageUrl);
            } catch (JSONException e) {
                // keys are never null
            }
            return target;
        }
    }

    public static class InApp {

        final String mMessage;

        public InApp(String messageData) {
            mMessage = messageData;
        }

        public InApp(JSONObject json) {
            mMessage = json.optString(KEY_MESSAGE, null);
        }
    }
}
