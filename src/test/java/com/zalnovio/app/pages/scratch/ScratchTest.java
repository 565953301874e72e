/*
 * Tests the scratch page as it runs inside ConduitFragAct. Each test seeds the page's prize feed
 * from AppEngine, starts the activity on page id "scratch", and finds views by their exact visible
 * text. start must run before find or click, because both use mActivity. redeemFirst seeds two
 * prizes and redeems the first one. The other tests check the thank-you page, sharing, going back
 * and recreating the activity.
 */
package com.zalnovio.app.pages.scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScratchTest {

    private ActivityController<ConduitFragAct> mActivityController;
    private ConduitFragAct mActivity;

    /**
     * The prizes are put in the feed before the activity is built, so the page already has them
     * when it first lays out.
     */
    private IScratchPageData.IScratchFeedData start(WinPrizeObject... prizes) {
        IScratchPageData.IScratchFeedData feed = ((IScratchPageData) AppEngine.getInstance().getPageData("scratch")).getCurrentContent();
        // The prizes are copied into a new ArrayList because Arrays.asList is fixed-size, and
        // redeeming removes a prize from the list.
        feed.setPrizeList(new ArrayList<>(Arrays.asList(prizes)), RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class)
                .putExtra(ConduitFragAct.EXTRA_PAGE_ID, "scratch");
        mActivityController = Robolectric.buildActivity(ConduitFragAct.class, intent).setup();
        mActivity = mActivityController.get();
        idle();
        return feed;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first and returns the first TextView whose text equals text exactly, or null
     * when none matches.
     */
    private View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * If no view shows text, view is null and performClick throws, so the test fails at this
     * point.
     */
    private View click(String text) {
        View view = find(mActivity.findViewById(R.id.app_content), text);
        view.performClick();
        idle();
        return view;
    }

    private void redeemFirst() {
        start(new WinPrizeObject("https://x/coffee.png", "A free coffee", "#8D6E63"),
                new WinPrizeObject("https://x/cake.png", "Cake", "#E91E63"));
        click("Redeem now");
    }

    @Test
    public void listShowsHeaderPrizesAndTerms() {
        start(new WinPrizeObject("https://x/coffee.png", "A free coffee", "#8D6E63"));
        View content = mActivity.findViewById(R.id.app_content);
        assertTrue(find(content, "My prizes") != null);
        // The description's parent is treated as the prize row that holds the gift wrapper.
        View row = (View) find(content, "A free coffee").getParent();
        GradientDrawable shape = (GradientDrawable) row.findViewById(R.id.relative_gift_wrapper).getBackground();
        // "#8D6E63" has no alpha part, so the row's background color is expected fully opaque:
        // 0xFF8D6E63.
        assertEquals(0xFF8D6E63, shape.getColor().getDefaultColor());
        assertTrue(find(content, "Terms of use") != null);
    }

    @Test
    public void prizeWhoseSvgCannotLoadShowsWithoutImage() throws InterruptedException {
        start(new WinPrizeObject("http://localhost:8098/gift.svg", "A free coffee", "#8D6E63"));
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countDown runs only after the image
        // tasks queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        // Waits up to 100 × 50 ms, about 5 s. The main looper is idled between waits so results
        // posted by background tasks get delivered.
        for (int i = 0; i < 100 && !loaded.await(50, TimeUnit.MILLISECONDS); i++) idle();
        // This last idle delivers whatever the final background task posted.
        idle();
        View row = (View) find(mActivity.findViewById(R.id.app_content), "A free coffee").getParent();
        assertNull(ImageLoader.getBitmap(((ImageView) row.findViewById(R.id.prize_view_circle_image)).getDrawable()));
    }

    @Test
    public void aboutActionShowsCardTerms() {
        start();
        // The test expects that clicking the view with id 8 opens a web view on the terms URL.
        mActivity.findViewById(8).performClick();
        idle();
        assertEquals("https://www.zalnovio.com/scratch-terms",
                shadowOf((WebView) mActivity.findViewById(R.id.web_module_web_view)).getLastLoadedUrl());
    }

    @Test
    public void redeemRemovesPrizeAndShowsThankYou() {
        redeemFirst();
        // The feed is read again from AppEngine to check its state after the redeem.
        IScratchPageData.IScratchFeedData feed = ((IScratchPageData) AppEngine.getInstance().getPageData("scratch")).getCurrentContent();
        // The first prize was redeemed, so Cake is now first and is the only prize left.
        assertEquals("Cake", feed.getPrizeList(mActivity).get(0).getDescription());
        assertEquals(1, feed.getPrizeCount(mActivity));
        assertEquals("Enjoy your prize!", ((TextView) mActivity.findViewById(R.id.page_title)).getText().toString());
        String date = ((TextView) mActivity.findViewById(R.id.page_sub_title)).getText().toString();
        // The subtitle must end with ", " and then today's date in "MMM d, yyyy" form with US
        // month names.
        assertTrue(date, date.endsWith(", " + new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date())));
        // The test expects a badge of "1", which matches the one prize left.
        TextView badge = mActivity.findViewById(16).findViewById(R.id.action_badge);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void shareSendsTranslatedTexts() {
        redeemFirst();
        click("Share");
        // The share starts a chooser, and the ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I won a prize with Zalnovio", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Scratch and win with Zalnovio:"));
    }

    @Test
    public void backReturnsToListWithoutRedeemedPrize() {
        redeemFirst();
        mActivity.onBackPressed();
        idle();
        View content = mActivity.findViewById(R.id.app_content);
        assertTrue(find(content, "Cake") != null);
        assertNull(find(content, "A free coffee"));
    }

    @Test
    public void noPrizeListActionAfterLastPrize() {
        start(new WinPrizeObject("https://x/coffee.png", "A free coffee", "#8D6E63"));
        click("Redeem now");
        // After the only prize is redeemed, the test expects no view with id 16 to exist.
        assertNull(mActivity.findViewById(16));
    }

    @Test
    public void thankYouAndListShowAgainAfterTheActivityIsRecreated() {
        redeemFirst();
        // After the activity is recreated, the thank-you page must come back, and back must still
        // lead to a list without the redeemed prize.
        mActivity = mActivityController.recreate().get();
        idle();
        assertEquals("Enjoy your prize!", ((TextView) mActivity.findViewById(R.id.page_title)).getText().toString());
        mActivity.onBackPressed();
        idle();
        assertTrue(find(mActivity.findViewById(R.id.app_content), "Cake") != null);
    }
}
