/*
 * Tests the push path end to end. A broadcast with the message's extras stands in for a delivered
 * push, the app fetches any rich data from the stub backend, posts a notification and shows an
 * in-app dialog. setUp starts the backend, points the app's push-data URL template at it and
 * installs a synchronous WorkManager, so work the receiver enqueues runs before the broadcast call
 * returns. Rich push data and images are seeded through HTTP posts before each push.
 */
package com.zalnovio.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The port must match the one setUp starts the backend on.
     */
    private static final String HOST = "http://localhost:8084";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private ActivityController<ConduitFragAct> mApp;

    @Before
    public void setUp() throws Exception {
        mServer = Backend.start(8084);
        // The app is expected to fill {messageId} from the push, so each message reads its own
        // stored data.
        PreferencesWrapper.setStringValue("NOTIFICATIONDATA_PUSHDATA_GET", HOST + "/pushdata/{messageId}");
        PreferencesWrapper.commit();
        // The synchronous executor runs enqueued work immediately, so idling once after the
        // broadcast is enough.
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        // Tests that never launch the activity leave mApp null.
        if (mApp != null) mApp.destroy();
        mServer.stop(0);
    }

    private String post(String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body);
        return new String(connection.getInputStream().readAllBytes());
    }

    private void storePushData(String messageId, JSONObject pushData) throws Exception {
        // The stored data is keyed by message id and this app's id.
        post("/pushdata/" + messageId + "?appId=" + mContext.getString(R.string.app_id), pushData.toString().getBytes());
    }

    private Bundle push(String messageId, String message, String msgExtra) {
        // The broadcast is limited to the app's package, so only its own receiver gets it.
        mContext.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mContext.getPackageName())
                .putExtra("messageId", messageId).putExtra("message", message).putExtra("msgExtra", msgExtra));
        shadowOf(Looper.getMainLooper()).idle();
        // Each test sends a single push, so the first posted notification is the one just shown.
        return shadowOf(mContext.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras;
    }

    private String dialogMessage() {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void pushShowsNotificationAndInAppDialog() {
        // The activity is already running, so the push is expected to show its dialog at once.
        mApp = Robolectric.buildActivity(ConduitFragAct.class).setup();

        Bundle shown = push("m0", "Hello", null);

        assertEquals("Hello", String.valueOf(shown.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        assertEquals("Hello", dialogMessage());
    }

    @Test
    public void richPushEndsInNotificationWithBigPicture() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon.png"));
        String image = new JSONObject(post("/images/sale.png", png)).getString("url");
        storePushData("m1", new JSONObject()
                .put("initial", new JSONObject().put("title", "Sale").put("message", "Half price").put("imageUrl", image))
                .put("inApp", new JSONObject().put("message", "Welcome back")));

        // msgExtra "true" makes the app fetch the stored data. The activity starts only
        // afterwards, so the in-app message is shown on launch.
        Bundle shown = push("m1", "Sale today", "true");
        mApp = Robolectric.buildActivity(ConduitFragAct.class).setup();

        assertEquals("Sale", String.valueOf(shown.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        assertEquals("Half price", String.valueOf(shown.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        assertNotNull(shown.get(android.app.Notification.EXTRA_PICTURE));
        assertEquals("Welcome back", dialogMessage());
    }

    @Test
    public void unknownMessageIdFallsBackToThePushText() {
        // No data is stored for this id, so both the notification and the later dialog fall back
        // to the push's own text.
        Bundle shown = push("unknown", "Hello", "true");

        assertEquals("Hello", String.valueOf(shown.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        // With no activity running, no dialog exists until one is launched.
        assertNull(ShadowAlertDialog.getLatestDialog());
        mApp = Robolectric.buildActivity(ConduitFragAct.class).setup();
        assertEquals("Hello", dialogMessage());
    }

    @Test
    public void failedImageDownloadStillPostsTheNotification() throws Exception {
        storePushData("m2", new JSONObject().put("initial",
                new JSONObject().put("title", "Sale").put("imageUrl", HOST + "/images/missing.png")));

        Bundle shown = push("m2", "Sale today", "true");

        assertEquals("Sale", String.valueOf(shown.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        // The notification is still posted, with its title but without a big picture.
        assertNull(shown.get(android.app.Notification.EXTRA_PICTURE));
    }
}
