package com.zalnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.server.Backend;

/**
 * The app's start: mvn -B test -Dtest=Launch [-Dpage=<page id>] [-Dfiles=<dir>] [-Dclick=<text>,<back>,..] [-Dshot=<file.png>].
 * Puts the files of the dir in the app's files (user state), starts ConduitFragAct on that page with the backend
 * stand-in running, lets the main looper run, prints what is on screen, then clicks the views with those texts
 * (or presses back) one by one, printing the screen after each, and saves a picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The Backend has to be listening before the activity is set up, so requests made during
        // creation get an answer.
        Backend.start(Backend.PORT);
        // Without -Dfiles, or with a path that is not a directory, listFiles gives null and the
        // loop's null check copies nothing. Files.copy fails if a file of that name already exists
        // in the app's files.
        File[] files = new File(System.getProperty("files", "")).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), files[i].getName()).toPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class)
                .putExtra(ConduitFragAct.EXTRA_PAGE_ID, System.getProperty("page"));
        ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        print(screen(window), "");
        // Click texts therefore cannot contain a comma. Empty entries, from a missing -Dclick or
        // doubled commas, are skipped.
        for (String text : System.getProperty("click", "").split(",")) {
            if (text.isEmpty()) continue;
            if (text.equals("<back>")) {
                activity.onBackPressed();
            } else {
                // An unmatched text gives null here, and the run stops with a
                // NullPointerException.
                View view = find(screen(window), text);
                // Climbs to the nearest clickable ancestor, but stops at a direct child of an
                // AdapterView. Those rows are clicked through performItemClick, which reaches the
                // list's item listener.
                while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Takes one started intent per step. Any further ones stay queued and are reported
            // after later steps.
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("-- after " + text + (started == null ? "" : ", started " + started + " " + started.getExtras()));
            print(screen(window), "");
        }
        String shot = System.getProperty("shot");
        if (shot != null && !shot.isEmpty()) {
            // The window must have been laid out; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // PNG is lossless, so the quality argument does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + shot);
        }
    }

    /** The shown dialog's window, else the activity's. */
    private static View screen(View window) {
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : window;
    }

    private static View find(View view, String text) {
        // A TextView matches on its text; any view, text or not, also matches on its content
        // description.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription()))) return view;
        // Depth first in child order, so the first match wins when texts repeat.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "[web] " + shadowOf((WebView) view).getLastLoadedUrl()
                    + (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                    ? shadowOf((WebView) view).getLastLoadDataWithBaseURL().data : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
