/*
 * Runs as a background job that rebuilds a notification-center payload from its work input,
 * fetches the images it needs, and then shows the notification on the main thread. createData
 * turns the payload into one JSON string in the input. doWork parses it back and calls
 * downloadImages, which collects the big image, a 64dp thumbnail of it and the app's notification
 * icon drawable into one map. That map goes to NotificationHandler through
 * MainThreadExecutor.executeBlocking. Images are keyed by the image URL itself,
 * KEY_NOTIFICATION_IMAGE_THUMBNAIL and ICON_NOTIFICATION.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.MainThreadExecutor;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DownloadNotificationImagesWorker extends Worker {

    /**
     * Map key under which downloadImages stores the square thumbnail cut from the big image.
     */
    public static final String KEY_NOTIFICATION_IMAGE_THUMBNAIL = "image_thumbnail";
    /**
     * Used both as the resource name passed to getIdentifier and as the map key for the decoded
     * icon.
     */
    public static final String ICON_NOTIFICATION = "drawable/notification_icon";

    private static final String TAG = "DownloadNotificationImagesWorker";

    private static final String KEY_NOTIFICATION_CENTER = "KEY_NOTIFICATION_CENTER";

    private final MainThreadExecutor mainThreadExecutor = MainThreadExecutor.getInstance();

    public DownloadNotificationImagesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    public static Data createData(Notification.NotificationCenter notificationCenter) {
        Data.Builder builder = new Data.Builder();
        // Data holds only simple values, so the whole notification center travels as a single JSON
        // string and doWork parses it back.
        builder.putString(KEY_NOTIFICATION_CENTER, notificationCenter.toJson(new JSONObject()).toString());
        return builder.build();
    }

    @NonNull
    @Override
    public Result doWork() {
        Notification.NotificationCenter notificationCenter;
        // Any exception while reading or parsing the input ends the job with failure, and no
        // notification is shown.
        try {
            String notificationCenterString = getInputData().getString(KEY_NOTIFICATION_CENTER);
            JSONObject notificationCenterJson = new JSONObject(notificationCenterString);
            notificationCenter = new Notification.NotificationCenter(notificationCenterJson);
        } catch (Throwable t) {
            // return failure since we can't do much without the notification center data
            Utils.Log.e(TAG, "Failed to get NotificationCenter");
            return Result.failure();
        }

        String notificationImageUrl = notificationCenter.getImageUrl();
        // A null big image only leaves its two entries out of the map; the job still goes on to
        // display and report success.
        Map<String, Bitmap> images = downloadImages(notificationImageUrl);

        displayCenterNotification(notificationCenter, images);

        return Result.success();
    }

    public void displayCenterNotification(final Notification.NotificationCenter notificationCenter,
                                          final Map<String, Bitmap> images) {

        // The NotificationHandler call is handed to the main thread rather than made from this
        // worker thread.
        mainThreadExecutor.executeBlocking(() ->
                NotificationHandler.getInstance().displayCenterNotification(getApplicationContext(), notificationCenter, images));
    }

    public Map<String, Bitmap> downloadImages(String imageUrl) {

        Context context = getApplicationContext();
        Map<String, Bitmap> images = new HashMap<>();

        // big image
        Utils.Log.i(TAG, "doInBackground - notification big image: " + imageUrl);
        // A synchronous load is fine here because doWork runs on a background thread.
        Bitmap bigImage = ImageLoader.getInstance().syncLoadImage(imageUrl);
        if (bigImage != null) {
            images.put(imageUrl, bigImage);

            try {
                int sizeInPx = Utils.UI.convertDpToPx(64f);
                // extractThumbnail scales and center-crops to a square; if this throws, only the
                // thumbnail is dropped and the big image stays in the map.
                Bitmap smallImage = ThumbnailUtils.extractThumbnail(bigImage, sizeInPx, sizeInPx);
                images.put(KEY_NOTIFICATION_IMAGE_THUMBNAIL, smallImage);
            } catch (Throwable t) {
                // no thumbnail
            }
        }

        // system image
        Utils.Log.i(TAG, "doInBackground - loading system image");
        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // getIdentifier returns 0 when the drawable is absent; decoding then yields null, so no
        // icon entry is added.
        Bitmap icon = getBitmapFromResources(resources, resources.getIdentifier(ICON_NOTIFICATION, null, packageName));
        if (icon != null) {
            images.put(ICON_NOTIFICATION, icon);
        }

        return images;
    }

    /**
     * Catches any decode error and returns null instead, so a missing or undecodable icon only
     * omits that map entry.
     */
    @Nullable
    private static Bitmap getBitmapFromResources(Resources resource, int id) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(resource, id);
        } catch (Throwable t) {}

        return bitmap;
    }
}
