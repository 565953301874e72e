package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;
import com.zalnovio.app.pages.ordering.IOrderingController;
import com.zalnovio.app.pages.ordering.OrderingDeliveryOptionsFragment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    /**
     * JUnit makes a new instance for every test method, so each test starts a fresh activity on
     * the ordering page.
     */
    private final ConduitFragAct mActivity = WebPageTest.start("ordering");

    private <T extends View> T view(int id) {
        return mActivity.findViewById(R.id.app_content).findViewById(id);
    }

    /**
     * The idle lets the fragment transaction that the click posts finish before the next lookup.
     */
    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the delivery details, continues and picks the payment provider: the checkout page's params. */
    private JSONObject checkout(int provider) throws Exception {
        ((TextView) view(R.id.delivery_name)).setText("Ana");
        ((TextView) view(R.id.delivery_phone)).setText("555-0101");
        ((TextView) view(R.id.delivery_address)).setText("1 Main St");
        click(R.id.delivery_continue);
        click(provider);
        // The provider click loads the checkout page. Its provider and purchaseParams query
        // parameters are JSON, which getQueryParameter decodes.
        Uri page = Uri.parse(shadowOf(WebPageTest.webView(mActivity)).getLastLoadedUrl());
        return new JSONObject()
                .put("provider", new JSONObject(page.getQueryParameter("provider")))
                .put("purchase", new JSONObject(page.getQueryParameter("purchaseParams")));
    }

    @Test
    public void deliveryShowsTheShippingPriceAndTakeOutLeavesTheAddressOut() throws Exception {
        // The delivery label carries the page's shipping price.
        assertEquals("Delivery (+$4.50)", ((TextView) view(R.id.delivery)).getText().toString());
        assertEquals("Take-out at the counter", ((TextView) view(R.id.take_out)).getText().toString());
        click(R.id.take_out);
        assertEquals(View.GONE, view(R.id.delivery_address).getVisibility());
        JSONObject purchase = checkout(R.id.cash_layout).getJSONObject("purchase");
        assertEquals(true, purchase.getBoolean("takeAway"));
        assertEquals("Ana", purchase.getString("name"));
        // Take-out sends no address at all, not an empty one.
        assertFalse(purchase.has("address"));
    }

    @Test
    public void deliveryOptionsWithNoFeedAndNoOrderShowAndGoOn() {
        // A one-element array, because the anonymous controller can only capture effectively final
        // locals.
        IOrderingController.FragmentType[] opened = {null};
        // A null order and a null feed must still render the options, with the label dropping its
        // price, and must still move on.
        Utils.Navigation.showOnContent(mActivity, new OrderingDeliveryOptionsFragment(new IOrderingController() {
            public Order getOrder(FragmentActivity activity) { return null; }
            public IOrderingPageData.IOrderingFeedData getActiveFeed() { return null; }
            public void openNextFragment(FragmentActivity activity, FragmentType type, boolean addToBackStack) { opened[0] = type; }
        }), false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delivery", ((TextView) view(R.id.delivery)).getText().toString());
        click(R.id.take_out);
        assertEquals(IOrderingController.FragmentType.DELIVERY_DETAILS, opened[0]);
    }

    @Test
    public void paymentShowsOnlyThePagesProvidersAndAChoiceStoresItsTypeAndId() throws Exception {
        click(R.id.delivery);
        assertEquals(View.VISIBLE, view(R.id.delivery_address).getVisibility());
        ((TextView) view(R.id.delivery_name)).setText("Ana");
        click(R.id.delivery_continue);
        // Only the providers the page lists are shown; PayPal is not among them here.
        assertEquals(View.VISIBLE, view(R.id.credit_card_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.paypal_layout).getVisibility());
        assertEquals("Cash", ((TextView) view(R.id.cash)).getText().toString());
        // Back returns to the details step, where checkout fills the fields again and takes the
        // card provider.
        mActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject params = checkout(R.id.credit_card_layout);
        assertEquals(1, params.getJSONObject("provider").getInt("type"));
        assertEquals("acct_zalnovio_stripe", params.getJSONObject("provider").getString("providerId"));
        assertEquals("1 Main St", params.getJSONObject("purchase").getString("address"));
    }

    /** The browser follows the checkout page (on the test's own backend) to its result; the page's URL. */
    private String pay() throws Exception {
        WebView browser = WebPageTest.webView(mActivity);
        // Checkout URLs point at port 8080. Redirecting to 8099 reaches the backend this test
        // started. A URL without ":8080/" is left unchanged.
        String page = shadowOf(browser).getLastLoadedUrl().replace(":8080/", ":8099/");
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed so that the Location header, the result URL, can be passed to
        // the WebViewClient as the browser's next navigation.
        connection.setInstanceFollowRedirects(false);
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, connection.getHeaderField("Location"));
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void paymentEndsUnpaidByDefaultAndPaidWhenTheTestSetsIt() throws Exception {
        // A separate port for this test. Stopping it in finally frees the port for later runs.
        HttpServer backend = Backend.start(8099);
        try {
            click(R.id.take_out);
            checkout(R.id.cash_layout);
            String page = pay();
            assertEquals("The payment did not go through: please try again", ShadowToast.getTextOfLatestToast());
            // Picking cash again reloads the same checkout URL, so setPaid below marks the path
            // the next pay() requests.
            click(R.id.cash_layout);

            Backend.setPaid(new URL(page).getPath());
            assertEquals(page, pay());
            assertEquals("Thank you: your order is paid", ShadowToast.getTextOfLatestToast());
            // A paid order clears the back stack and lands on the delivery options.
            assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(View.VISIBLE, view(R.id.take_out).getVisibility());
        } finally {
            backend.stop(0);
        }
    }
}
