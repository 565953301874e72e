package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.app.pages.web_links.WebLinksPageLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAndLinksPagesTest {

    /**
     * Clicks every navigation child whose text equals the title, then idles the main looper so the
     * page switch the click posts has run before the caller reads the screen. Every child of the
     * row must be a TextView, or the cast throws.
     */
    private static void open(ConduitFragAct activity, String title) {
        ViewGroup navigation = activity.findViewById(R.id.navigation_row);
        for (int i = 0; i < navigation.getChildCount(); i++) {
            if (((TextView) navigation.getChildAt(i)).getText().equals(title)) navigation.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customPageShowsItsHtmlWithTheBaseCss() {
        ConduitFragAct activity = WebPageTest.start("web");
        open(activity, "About us");
        // The custom page's WebView is the first child of app_content. The shadow keeps only the
        // last loadDataWithBaseURL call.
        String data = shadowOf((android.webkit.WebView) ((ViewGroup) activity.findViewById(R.id.app_content)).getChildAt(0))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("<body style=\"padding: 10px;\"><h1>About Zalnovio</h1>"));
        // The page's HTML and the base CSS arrive in a single data string.
        assertTrue(data.contains("<style>body{margin:0;"));
        assertEquals("About us", ((TextView) activity.findViewById(R.id.header_title)).getText());
    }

    @Test
    public void linksPageListsItsLinksAndOpensThem() {
        ConduitFragAct activity = WebPageTest.start("links");
        assertEquals("Find us online", ((TextView) activity.findViewById(R.id.web_links_title)).getText());
        RecyclerView list = activity.findViewById(R.id.web_links_list);
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt
        // returns null. The bounds must leave room for both rows read below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View contact = list.getChildAt(0);
        assertEquals("Contact", ((TextView) contact.findViewById(R.id.link_title)).getText());
        assertEquals("Directions", ((TextView) list.getChildAt(1).findViewById(R.id.link_title)).getText());

        // Directions leaves the app through an ACTION_VIEW intent, while Contact below loads in
        // the in-app web view once the looper is idled.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://maps.example.com/zalnovio", started.getDataString());

        contact.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.zalnovio.com/contact", shadowOf(WebPageTest.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void unknownLayoutFallsBackToTheDefault() {
        // 99 matches no layout, so the default WIDTH_150 comes back.
        assertEquals(WebLinksPageLayout.WIDTH_150, WebLinksPageLayout.Companion.fromBackendValue(99));
    }
}
