/*
 * Routes each push to its two displays. The tray part is posted at once when it has no image URL;
 * otherwise it goes to a one-time DownloadNotificationImagesWorker job. The in-app text waits in
 * one pending slot and is shown at once only when the injected page host is a resumed
 * ConduitFragAct.
 */
package com.zalnovio.app.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Shows push messages: the notification-centre part in the system tray, the in-app part while the app is open. */
public class NotificationHandler {

    private static final String CHANNEL_ID = "push";

    private static final NotificationHandler sInstance = new NotificationHandler();

    private int mLastNotificationId;
    private String mInAppMessage;

    public static NotificationHandler getInstance() {
        return sInstance;
    }

    public void handleNotification(Context context, Notification.NotificationCenter notificationCenter,
                                   Notification.InApp inApp) {
        if (notificationCenter != null && notificationCenter.getImageUrl() != null) {
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DownloadNotificationImagesWorker.class)
                    .setInputData(DownloadNotificationImagesWorker.createData(notificationCenter)).build());
        } else if (notificationCenter != null) {
            // No images are fetched on this path, so the notification gets no large icon or big
            // picture.
            displayCenterNotification(context, notificationCenter, new HashMap<>());
        }
        if (inApp != null) {
            // Overwrites any message still pending, so only the newest in-app text survives.
            mInAppMessage = inApp.mMessage;
            IPageEnvironment front = Injector.getInstance().inject(IPageEnvironment.class);
            // Otherwise the message waits for a later takeInAppMessage call.
            if (front instanceof ConduitFragAct
                    && ((ConduitFragAct) front).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                ((ConduitFragAct) front).showInAppMessage();
            }
        }
    }

    /** The in-app message waiting to be shown (null when none); it is then no longer pending. */
    public String takeInAppMessage() {
        String message = mInAppMessage;
        mInAppMessage = null;
        return message;
    }

    public void displayCenterNotification(Context context, Notification.NotificationCenter notificationCenter,
                                          Map<String, Bitmap> images) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Creating a channel with an existing id does not add a second one, so repeating this on
        // every call keeps a single push channel. The compat manager does nothing here below
        // Android 8.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.app_name)).build());
        // The thumbnail image is preferred; failing that the ICON_NOTIFICATION entry is used, and
        // with neither the notification has no large icon.
        Bitmap largeIcon = images.get(DownloadNotificationImagesWorker.KEY_NOTIFICATION_IMAGE_THUMBNAIL);
        Bitmap picture = images.get(notificationCenter.getImageUrl());
        // A tap opens ConduitFragAct and removes the notification; Android 12 requires a
        // mutability flag on pending intents.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(largeIcon != null ? largeIcon : images.get(DownloadNotificationImagesWorker.ICON_NOTIFICATION))
                .setContentTitle(notificationCenter.mTitle)
                .setContentText(notificationCenter.mMessage)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ConduitFragAct.class),
                        PendingIntent.FLAG_IMMUTABLE));
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
        }
        // Pre-increment starts the ids at 1 and gives each notification a new id, so earlier
        // notifications stay in the tray instead of being replaced.
        manager.notify(++mLastNotificationId, builder.build());
    }
}
