/*
 * Drives the store page's wishlist through a Robolectric activity. Each test seeds the
 * "wishlist-store" file with product ids before launching, then reads results back from the same
 * file and from the visible texts. Several tests start the stub backend on their own port, so HTTP
 * flows such as checkout redirects and image uploads run for real. After each click the main
 * looper is idled, so posted work settles before anything is asserted.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnovio.app.pages.generic.PullToRefreshListView;
import com.zalnovio.app.pages.store.IWishlistItem;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class StoreWishlistTest {

    private ActivityController<ConduitFragAct> mAppController;
    private ConduitFragAct mApp;

    /**
     * Ids are stored as wishlist entries before the activity starts, so the page reads them on its
     * first load.
     */
    private void start(String... ids) {
        ArrayList<IWishlistItem> wishlist = new ArrayList<>();
        for (String id : ids) wishlist.add(new IWishlistItem.Entry(id));
        // With no ids the save is skipped, so the page starts without any file written by this
        // helper.
        if (ids.length > 0) Utils.FileManager.saveObjectToFile("wishlist-store", wishlist, RuntimeEnvironment.getApplication());
        mAppController = Robolectric.buildActivity(ConduitFragAct.class, new Intent(RuntimeEnvironment.getApplication(),
                ConduitFragAct.class).putExtra(ConduitFragAct.EXTRA_PAGE_ID, "store")).setup();
        mApp = mAppController.get();
        // Idling lets the page's posted loading finish before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> wishlist() {
        List<String> ids = new ArrayList<>();
        // Reads the file the app itself writes, so a change made through the UI only counts once
        // it is persisted.
        for (Object item : (List<?>) Utils.FileManager.getObjectFromFile("wishlist-store", mApp)) ids.add(((IWishlistItem) item).getId());
        return ids;
    }

    private ViewGroup row(int index) {
        ListView list = ((PullToRefreshListView) mApp.findViewById(R.id.adapter_view)).getListView();
        // getChildAt counts only the rows laid out on screen, so index 0 is the first visible row.
        return (ViewGroup) list.getChildAt(index);
    }

    /** The texts on screen (of visible views), one per line. */
    private static String screen(View view) {
        // Views that are hidden or gone, together with all their children, contribute nothing, so
        // a hidden empty view or price does not appear in the text.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Texts are collected depth-first with one newline each, so a row with name, price and
        // button reads "Linen shirt\n$39.90\nAdd to cart\n".
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(screen(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    private String content() {
        return screen(mApp.findViewById(R.id.app_content));
    }

    private void choose(int row, int button) {
        // The row's cart icon opens an alert dialog. The chosen button of the latest dialog is
        // clicked to pick the action.
        row(row).findViewById(R.id.wishlist_to_cart_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wishlistShowsTheSavedProductsWithPriceAndStock() {
        start("p3", "p1");
        assertEquals("Linen shirt\n$39.90\nAdd to cart\n", screen(row(0)));
        // An out-of-stock product shows that label in place of its price.
        assertEquals("Straw hat\nOut of stock\nAdd to cart\n", screen(row(1)));
        assertEquals(2, ((PullToRefreshListView) mApp.findViewById(R.id.adapter_view)).getListView().getChildCount());
    }

    /** Touches the row: down at x 10, then each action at its x. */
    private static void touch(View row, int[]... events) {
        // Every event shares the same timestamps and a y of 10. Only the action and x vary, so a
        // move to 150 is a 140-pixel horizontal drag.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Each int pair is {action, x}.
        for (int[] event : events) row.dispatchTouchEvent(MotionEvent.obtain(now, now, event[0], event[1], 10, 0));
    }

    @Test
    public void tapOnARowShowsTheProductsDetails() {
        start("p1");
        // A down and an up at the same x count as a tap rather than a swipe.
        touch(row(0), new int[]{MotionEvent.ACTION_UP, 10});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Linen shirt\n$39.90\nIn stock: 5\n", content());
    }

    @Test
    public void swipeThenDeleteRemovesThatItemFromTheFile() {
        start("p1", "p2", "p3");
        ViewGroup row = row(1);
        // A 140-pixel drag to the right is expected to open the row fully.
        touch(row, new int[]{MotionEvent.ACTION_MOVE, 150}, new int[]{MotionEvent.ACTION_UP, 150});
        // Fully open means the front layout is shifted by exactly the width of the hidden delete
        // panel behind it.
        assertEquals(row.findViewById(R.id.bottom_wrapper).getWidth(), (int) row.findViewById(R.id.cart_item_root_layout).getTranslationX());
        row.findViewById(R.id.bottom_wrapper).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("p1", "p3"), wishlist());
        assertEquals("Linen shirt\n$39.90\nAdd to cart\nStraw hat\nOut of stock\nAdd to cart\n", content());
    }

    @Test
    public void addToCartMovesTheItemToTheCartAndSetsTheBadge() {
        start("p1", "p2");
        // On a row's dialog, the negative button is the cart choice and the positive one is buy
        // now, as buyNow uses it.
        choose(1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("p1"), wishlist());
        // The view with id 14 holds the badge and opens the cart when clicked.
        View cart = mApp.findViewById(14);
        assertEquals("1", ((TextView) cart.findViewById(R.id.action_badge)).getText().toString());
        cart.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canvas sneakers (Size 41) x1  $65\n", content());
    }

    @Test
    public void buyNowEndsUnpaidByDefaultAndWhenPaidRemovesTheItemAndThanks() throws Exception {
        // The checkout flow needs the stub backend. It is stopped in the finally block, so a
        // failed assert does not leave the port bound.
        HttpServer server = Backend.start(8086);
        try {
            start("p1");
            buyNow();
            // A checkout that is not marked paid leaves the item in the wishlist and the page
            // unchanged.
            assertEquals(List.of("p1"), wishlist());
            assertEquals("Linen shirt\n$39.90\nAdd to cart\n", content());

            // Marks this checkout path as paid, so the second run ends on the thank-you screen and
            // removes the item.
            Backend.setPaid("/store/checkout/p1");
            buyNow();
            assertEquals(List.of(), wishlist());
            assertEquals("Thank you for your purchase!\nLinen shirt\n", content());
        } finally {
            server.stop(0);
        }
    }

    /** Buy now on the first row, then the browser follows the checkout page's redirect. */
    private void buyNow() throws Exception {
        choose(0, AlertDialog.BUTTON_POSITIVE);
        WebView browser = mApp.findViewById(R.id.web_module_web_view);
        String checkout = shadowOf(browser).getLastLoadedUrl();
        // The URL is used as the assert message, so a failure shows which page was loaded.
        assertTrue(checkout, checkout.contains("failureUrl"));
        // The loaded checkout URL names port 8080 while this backend listens on 8086, so the port
        // is rewritten before the page is fetched.
        HttpURLConnection page = (HttpURLConnection) new URL(checkout.replace(":8080/", ":8086/")).openConnection();
        // Redirects are not followed, so the Location header can be read and handed to the
        // WebViewClient as a browser redirect would be.
        page.setInstanceFollowRedirects(false);
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, page.getHeaderField("Location"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void svgThumbnailFromTheBackendShowsAsAWhiteSilhouette() throws Exception {
        HttpServer server = Backend.start(8091);
        try {
            HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:8091/images/logo.svg").openConnection();
            post.setDoOutput(true);
            // A 4x2 SVG whose left 2x2 half is filled with a colour. The backend stores it and
            // replies with JSON holding its URL.
            post.getOutputStream().write(("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"4\" height=\"2\">"
                    + "<rect width=\"2\" height=\"2\" fill=\"#336699\"/></svg>").getBytes());
            String url = new JSONObject(new String(post.getInputStream().readAllBytes())).getString("url");
            ImageView image = new ImageView(RuntimeEnvironment.getApplication());
            ImageLoader.getInstance().loadImage(image, url, new ImageLoaderCallbackWrapper() {
                @Override
                public void success(String url, ImageView view, Bitmap bitmap, int failCount) {
                    view.setImageBitmap(bitmap);
                }
            });
            // Loading happens off the main thread. The loop polls up to 100 times at 50 ms, about
            // 5 seconds, and idles the main looper each time so the posted success callback can
            // set the drawable.
            for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals("4x2", bitmap.getWidth() + "x" + bitmap.getHeight());
            int[] pixels = new int[8];
            // Reads both rows with a stride of 4, so pixels 0 to 3 are the top row and 4 to 7 the
            // bottom row.
            bitmap.getPixels(pixels, 0, 4, 0, 0, 4, 2);
            int white = Color.WHITE;
            // The filled left half is expected to become opaque white whatever its colour, while
            // the unfilled right half stays fully transparent (0).
            assertArrayEquals(new int[]{white, white, 0, 0, white, white, 0, 0}, pixels);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void buyNowOnAnItemWithoutItsOwnProviderChecksOutWithThePagesProvider() throws Exception {
        // p4 is the product used here that has no provider of its own.
        start("p4");
        choose(0, AlertDialog.BUTTON_POSITIVE);
        Uri checkout = Uri.parse(shadowOf((WebView) mApp.findViewById(R.id.web_module_web_view)).getLastLoadedUrl());
        // The provider query parameter holds a JSON object, and its providerId must be the page's
        // one.
        assertEquals("zalnovio-pay", new JSONObject(checkout.getQueryParameter("provider")).getString("providerId"));
    }

    @Test
    public void cartAndWishlistShowAgainWhenTheActivityIsRecreated() {
        start("p1");
        mApp.findViewById(14).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds the activity, so mApp must be replaced or later lookups would hit the
        // destroyed one.
        mApp = mAppController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your cart is empty\n", content());
        // Back from the restored cart must still return to the wishlist, so the back stack
        // survives recreation as well.
        mApp.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Linen shirt\n$39.90\nAdd to cart\n", content());
    }

    @Test
    public void emptyWishlistShowsTheEmptyView() {
        // Without ids no file is saved, which is expected to leave only the empty view visible.
        start();
        assertEquals("Your wishlist is empty\n", content());
    }
}
