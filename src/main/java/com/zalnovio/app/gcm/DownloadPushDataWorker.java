/*
 * Background job that turns an incoming push message into a notification-center entry and an
 * in-app message, optionally replacing both with rich data fetched from a server. createData packs
 * the message id, body and an extra flag into the work input. doWork calls downloadPushData, which
 * first builds both objects from the raw message. When the flag is "true", an id, a stored
 * endpoint and the app id are all present, it requests the rich payload and swaps in its initial
 * and inApp parts. The resulting pair goes to NotificationHandler on the main thread, and the job
 * reports success either way.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.MainThreadExecutor;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.UrlGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPushDataWorker extends Worker {

    private static final String TAG = "ShowNotificationWorker";

    /**
     * Work input keys, written by createData and read back in downloadPushData.
     */
    private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_MESSAGE_EXTRA = "KEY_MESSAGE_EXTRA";

    /**
     * Field names inside the rich payload, which is read from result.pushData of the response.
     */
    private static final String KEY_PUSH_DATA = "pushData";
    private static final String KEY_INITIAL = "initial";
    private static final String KEY_IN_APP = "inApp";
    /**
     * Parameter names passed to UrlGenerator for the rich data request.
     */
    private static final String PARAM_MESSAGE_ID = "messageId";
    private static final String PARAM_APP_ID = "appId";
    /**
     * Top-level response fields; the payload is used only when success is true and result is an
     * object.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_RESULT = "result";

    private final MainThreadExecutor mainThreadExecutor = MainThreadExecutor.getInstance();

    public DownloadPushDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Starts as a pair of nulls so that a thrown exception still leaves a pair to pass on.
        Pair<Notification.NotificationCenter, Notification.InApp> downloadedNotificationData = Pair.create(null, null);
        try {
            downloadedNotificationData = downloadPushData();
        } catch (Throwable t) {
            Utils.Log.e(TAG, "Failed to show a notification.");
        }

        // If the download failed, notification and in app are both null
        handleNotification(downloadedNotificationData.first, downloadedNotificationData.second);

        // The job never reports failure or retry, so a failed download is not run again.
        return Result.success();
    }

    @NonNull
    private Pair<Notification.NotificationCenter, Notification.InApp> downloadPushData() {
        String messageId = getInputData().getString(KEY_MESSAGE_ID);
        String messageData = getInputData().getString(KEY_MESSAGE);
        String messageExtra = getInputData().getString(KEY_MESSAGE_EXTRA);
        // App id comes from a string resource; a blank value skips the rich request.
        String appId = getApplicationContext().getString(R.string.app_id);

        // Both objects are first built from the raw message, so they are what gets shown whenever
        // the rich request is skipped or returns nothing usable.
        Notification.NotificationCenter notificationCenter = new Notification.NotificationCenter(messageData);
        Notification.InApp notificationInapp = new Notification.InApp(messageData);

        // Rich Notification support
        if (messageExtra != null && !TextUtils.isEmpty(messageId) && messageExtra.equalsIgnoreCase("true")) {

            // Reached only when the extra flag equals "true" ignoring case and the message id is
            // non-empty; a null flag skips the lookup.
            Utils.Log.i(TAG, "doInBackground - message " + messageId + " has extra data.");

            //Getting client API string and generates the url for the message data
            String notificationDataUrl = PreferencesWrapper.getStringValue("NOTIFICATIONDATA_PUSHDATA_GET", "");
            // The endpoint is read from preferences with an empty default, so a never-stored
            // endpoint skips the request.
            if (!TextUtils.isEmpty(notificationDataUrl) && !Utils.Strings.isBlankString(appId)) {
                // generatePushDataString returns null if its parameters cannot be put into JSON,
                // which also skips the request.
                String url = generatePushDataString(notificationDataUrl, messageId, appId);

                if (url != null) {
                    //Sending the call to the server
                    Utils.Log.i(TAG, "doInBackground - getting message data: " + url);
                    // Blocking call; a null result or one that is not a JSONObject leaves the
                    // message-built objects in place.
                    Object data = AjaxCallback.http(url, null, 30000);

                    //Setting the Notification data
                    if (data != null) {
                        if (data instanceof JSONObject) {
                            JSONObject json = (JSONObject) data;
                            boolean success = json.optBoolean(KEY_SUCCESS, false);
                            // optBoolean yields false when success is missing, so such a response
                            // keeps the message-built objects.
                            if (success) {
                                JSONObject result = json.optJSONObject(KEY_RESULT);
                                if (result != null) {
                                    JSONObject jsonPushData = result.optJSONObject(KEY_PUSH_DATA);

                                    // Once pushData is present, each missing part becomes null
                                    // instead of keeping the raw version; for example, a payload
                                    // with only inApp gives a null notification center and a new
                                    // InApp.
                                    if (jsonPushData != null) {
                                        JSONObject jsonInitial = jsonPushData.optJSONObject(KEY_INITIAL);
                                        if (jsonInitial != null) {
                                            Utils.Log.i(TAG, "doInBackground - has rich notification center data");
                                            notificationCenter = new Notification.NotificationCenter(jsonInitial);
                                        } else {
                                            Utils.Log.i(TAG, "doInBackground - no rich notification center data");
                                            notificationCenter = null;
                                        }

                                        JSONObject jsonInApp = jsonPushData.optJSONObject(KEY_IN_APP);
                                        if (jsonInApp != null) {
                                            Utils.Log.i(TAG, "doInBackground - has rich notification inApp data");
                                            notificationInapp = new Notification.InApp(jsonInApp);
                                        } else {
                                            Utils.Log.i(TAG, "doInBackground - no rich notification inApp data");
                                            notificationInapp = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return Pair.create(notificationCenter, notificationInapp);
    }

    /**
     * Builds the request URL from the endpoint template plus a JSON object of messageId and appId;
     * returns null if building the JSON fails.
     */
    private String generatePushDataString(String actionUrl, String messageId, String appId) {
        String pushDataUrl = null;

        try {
            JSONObject params = new JSONObject();
            params.put(PARAM_MESSAGE_ID, messageId);
            params.put(PARAM_APP_ID, appId);

            UrlGenerator gen = UrlGenerator.getInstance();
            pushDataUrl = gen.generateUrl(actionUrl, params);

        } catch (JSONException e) {
            Utils.Log.e(TAG, "failed to generate rich push app", e);
        }

        return pushDataUrl;
    }

    private void handleNotification(final Notification.NotificationCenter notificationCenter, final Notification.InApp inAppNotification) {
        // Runs the handler on the main thread; either argument may be null here.
        mainThreadExecutor.executeBlocking(() ->
                NotificationHandler.getInstance().handleNotification(getApplicationContext(), notificationCenter, inAppNotification));
    }

    /**
     * msgExtra must be the text true, in any letter case, for downloadPushData to try the rich
     * request.
     */
    @NonNull
    public static Data createData(String messageId, String message, String msgExtra) {
        Data.Builder builder = new Data.Builder();
        builder.putString(KEY_MESSAGE_ID, messageId);
        builder.putString(KEY_MESSAGE, message);
        builder.putString(KEY_MESSAGE_EXTRA, msgExtra);
        return builder.build();
    }
}
