package com.zalnovio.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
import com.zalnovio.app.core.services.AjaxCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String SERVICE = "http://localhost:8084/pushdata/";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Backend.start(8084);
        PreferencesWrapper.setStringValue("NOTIFICATIONDATA_PUSHDATA_GET", SERVICE + "{messageId}");
        PreferencesWrapper.commit();
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private Bundle push(String messageId, String message) {
        mContext.sendBroadcast(new Intent(mContext, PushReceiver.class).putExtra("messageId", messageId)
                .putExtra("message", message).putExtra("msgExtra", "true"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mContext.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras;
    }

    @Test
    public void richPushShowsTrayNotificationAndInAppMessage() throws Exception {
        org.robolectric.android.controller.ActivityController<ConduitFragAct> app =
                Robolectric.buildActivity(ConduitFragAct.class).setup();
        String image = new File("src/main/res/drawable/photo_placeholder.png").toURI().toString();
        AjaxCallback.http(SERVICE + "m1?appId=" + mContext.getString(R.string.app_id), new JSONObject()
                .put("initial", new JSONObject().put("title", "Sale").put("message", "Half price").put("imageUrl", image))
                .put("inApp", new JSONObject().put("message", "Welcome back")), 5000);

        Bundle shown = push("m1", "Sale today");
        app.destroy();

        assertEquals("Sale", String.valueOf(shown.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        assertEquals("Half price", String.valueOf(shown.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        assertNotNull(shown.get(android.app.Notification.EXTRA_PICTURE));
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushWithoutStoredDataShowsItsOwnTextAndNoInAppWhileClosed() {
        Bundle shown = push("unknown", "Hello");

        assertEquals("Hello", String.valueOf(shown.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        assertNull(ShadowToast.getLatestToast());
    }
}
