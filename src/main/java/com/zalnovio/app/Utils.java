/*
 * Static helpers grouped by area in nested classes. init must run before UI.convertDpToPx, which
 * reads the stored application context. Log wraps android.util.Log so that null messages can be
 * logged. Usages writes each usage record as one info log line. Navigation swaps fragments into
 * R.id.app_content. FileManager stores Java-serialized objects in the app's internal files
 * directory.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.pages.web_page.WebPageFragment;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/** The app's helpers. */
public final class Utils {

    /**
     * Set only by init and read by convertDpToPx, which fails if init has not run.
     */
    private static Context sContext;

    private Utils() {
    }

    public static void init(Context context) {
        // Only the application context is kept, so the static field never holds on to an activity.
        sContext = context.getApplicationContext();
    }

    public static class Log {
        public static void i(String tag, String msg) {
            // String.valueOf turns a null message into the text "null", because android.util.Log
            // needs a non-null message.
            android.util.Log.i(tag, String.valueOf(msg));
        }

        public static void d(String tag, String msg) {
            android.util.Log.d(tag, String.valueOf(msg));
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, String.valueOf(msg));
        }

        public static void e(String tag, String msg, Throwable t) {
            android.util.Log.e(tag, String.valueOf(msg), t);
        }
    }

    public static class Strings {
        public static boolean isBlankString(String s) {
            // True for null, for empty strings and for whitespace only, e.g. "  ".
            return s == null || s.trim().isEmpty();
        }

        public static String getTranslatedText(String lmsKey, JSONObject translation) {
            // Resolved by whatever ILocalization the Injector holds, with no variables, so {name}
            // placeholders stay as written.
            return Injector.getInstance().inject(ILocalization.class).getTranslatedString(lmsKey, translation, null);
        }

        public static void setTranslatedString(TextView view, String lmsKey, JSONObject translation) {
            view.setText(getTranslatedText(lmsKey, translation));
        }

        public static void setTextToTextView(String text, TextView view) {
            view.setText(text);
        }
    }

    public static class UI {
        public static final int PHOTO_PLACEHOLDER_ICON_ID = R.drawable.photo_placeholder;

        public static int convertDpToPx(float dp) {
            // Scales by the screen density and rounds. Example: 10 dp at density 2.75 gives 27.5,
            // which rounds to 28 px.
            return Math.round(dp * sContext.getResources().getDisplayMetrics().density);
        }

        public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radiusPx) {
            if (bitmap == null) return null;
            // Draws into a new ARGB_8888 bitmap of the same size and leaves the input unchanged; a
            // null input gives null.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The rounded rectangle is drawn first as a mask. SRC_IN then keeps the source pixels
            // only where the mask is opaque, so the corners become transparent.
            canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radiusPx, radiusPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return output;
        }

        /** An ACTION_SEND chooser with the share's title as subject and its description and link as text. */
        public static void openShareIntent(SocialInfo info, String chooserTitle, FragmentActivity activity,
                                           JSONObject translation, String itemId) {
            // The text is the short description, a newline, then the URL.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, info.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, info.getShortDesc() + "\n" + info.getUrl());
            // The share is logged as the "share" event with itemId as its category, before the
            // chooser opens.
            Usages.sendAnalytics("share", itemId, null, false);
            // The chooser title is translated through the localization service, with the given
            // per-call translations.
            activity.startActivity(Intent.createChooser(send, Strings.getTranslatedText(chooserTitle, translation)));
        }

        public static void setTransactionAnimByNav(FragmentTransaction transaction) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    public static class FileManager {
        /**
         * Returns null both when the file does not exist and when it cannot be read or
         * deserialized. Any exception is logged, never thrown.
         */
        public static Object getObjectFromFile(String fileName, Context context) {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return in.readObject();
            } catch (Exception e) {
                Log.e("FileManager", "Cannot read " + fileName, e);
                return null;
            }
        }

        public static void saveObjectToFile(String fileName, Object object, Context context) {
            // Overwrites any existing file of that name in the internal files directory. A failure
            // is only logged, so the caller is not told that the save failed.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName)))) {
                out.writeObject(object);
            } catch (Exception e) {
                Log.e("FileManager", "Cannot write " + fileName, e);
            }
        }

        public static void deleteObjectFile(String fileName, Context context) {
            // The result of delete is ignored, so a missing file is not an error.
            new File(context.getFilesDir(), fileName).delete();
        }

        public static String getUniqueImageFilename(String prefix) {
            // Example: prefix "img" at 12345 ms gives "img12345_". Two calls in the same
            // millisecond give the same name.
            return prefix + System.currentTimeMillis() + "_";
        }
    }

    /** Stand-in for the usage-statistics service: each record is logged. */
    public static class Usages {
        private static final String TAG = "Usages";

        public static void sendListInteractionUsage(int type, String itemId, String listUuid, int action, int subAction,
                                                    int status, String moduleUuid, boolean isRefresh, boolean isEmpty) {
            // One info line per record, with every argument written out.
            Log.i(TAG, "list " + type + " item=" + itemId + " list=" + listUuid + " action=" + action + "/" + subAction
                    + " status=" + status + " module=" + moduleUuid + " refresh=" + isRefresh + " empty=" + isEmpty);
        }

        public static void sendModuleOpenedUsage(String uuid, int type, int subType, String cartId) {
            Log.i(TAG, "module " + uuid + " " + type + "/" + subType + " cart=" + cartId);
        }

        public static void sendScreenAnalytics(String screenName) {
            Log.i(TAG, "screen " + screenName);
        }

        public static void sendAnalytics(String event, String category, Object extra, boolean nonInteraction) {
            Log.i(TAG, "event " + event + " category=" + category + " extra=" + extra + " nonInteraction=" + nonInteraction);
        }
    }

    public static class Navigation {
        /**
         * Only the prefix is checked, so any query string may follow it.
         */
        private static final String ACTION_URI_SHOULD_CLOSE = "cimp://shouldclose";

        /** Shows the URL in the app's browser on app_content, with the back stack. */
        public static void openInternalBrowser(FragmentActivity activity, String url, boolean addToBackStack,
                                               Object extra, String itemId) {
            // Always shows the fragment animated and adds it to the back stack.
            showOnContent(activity, WebPageFragment.createFragment(url), true, true);
        }

        /** Shows the fragment on app_content (animated when asked), on the back stack when asked. */
        public static void showOnContent(FragmentActivity activity, Fragment fragment, boolean animate, boolean addToBackStack) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // Fades in and out when animate is true.
            if (animate) {
                UI.setTransactionAnimByNav(transaction);
            }
            // replace removes the fragment that is in app_content now; it stays restorable only
            // through a back-stack entry.
            transaction.replace(R.id.app_content, fragment);
            if (addToBackStack) {
                // An unnamed entry, so ConduitFragAct.onBackPressed can pop back to the previous
                // content.
                transaction.addToBackStack(null);
            }
            // The commit runs asynchronously, and commit throws if the activity's state has
            // already been saved.
            transaction.commit();
        }

        /** cimp://shouldclose?key_name=K&result=R goes to ECommerceManager and closes the browser. */
        public static boolean handleActionUri(String url, WebView view, Fragment fragment) {
            if (url == null || !url.startsWith(ACTION_URI_SHOULD_CLOSE)) {
                return false;
            }
            // The browser fragment is popped from its parent manager first, then the whole URL
            // goes to ECommerceManager. The caller is told the URL was handled.
            fragment.getParentFragmentManager().popBackStack();
            ECommerceManager.getInstance().handleMessage(url);
            return true;
        }
    }

    public static class DateTime {
        public static String toTimeAgo(long utcSeconds, JSONObject translation, boolean abbreviate) {
            // Seconds are turned into milliseconds and shown relative to now at minute resolution.
            // Example: 300 s ago reads as "5 minutes ago" in English.
            return DateUtils.getRelativeTimeSpanString(utcSeconds * DateUtils.SECOND_IN_MILLIS, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, abbreviate ? DateUtils.FORMAT_ABBREV_RELATIVE : 0).toString();
        }

        public static String[] getMonthsShortNames(JSONObject translation) {
            // getShortMonths returns 13 entries, the last one empty, so the array is cut to 12.
            // The names are always in US English.
            return Arrays.copyOf(DateFormatSymbols.getInstance(Locale.US).getShortMonths(), 12);
        }
    }

    public static class Images {
        public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            int inSampleSize = 1;
            // Doubles the sample size while the halved size stays at least the requested size on
            // both axes. Example: 4000x3000 asked at 1000x1000 gives 2, because 4 would give 750
            // high, which is below 1000.
            while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
                inSampleSize *= 2;
            }
            return inSampleSize;
        }
    }
}
