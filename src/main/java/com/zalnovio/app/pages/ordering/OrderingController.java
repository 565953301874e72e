/*
 * Drives the ordering checkout. getOrder keeps one Order for the whole flow, and openNextFragment
 * steps from delivery details to payment options; the credit card step opens the checkout page
 * instead of a fragment. Before opening that page, the controller registers itself with
 * ECommerceManager under ordering. The page's success or failure URL then comes back to
 * sendInternalMessage, which unregisters it, shows the outcome and, when paid, drops the order and
 * reloads the selected page. mActivity links the two halves, and isActive reports whether that
 * activity is still alive.
 */
package com.zalnovio.app.pages.ordering;

import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ordering checkout: delivery or take-out, delivery details, payment options, then the order's checkout page
 * in the internal browser; its result comes back through ECommerceManager (a paid order is done and cleared, an
 * unpaid one stays for another try).
 */
public class OrderingController extends BasePageController<IOrderingPageData>
        implements IOrderingController, ECommerceManager.ECommerceImplementer {

    private static final String ORDERING_CHECKOUT = "ORDERING_CHECKOUT";
    private static final String ORDERING_RESPONDER = "ordering";
    private static final String LMS_PAID = "{$OrderingPaid}";
    private static final String LMS_NOT_PAID = "{$OrderingNotPaid}";

    private Order mOrder;
    private FragmentActivity mActivity;

    public OrderingController(IPageData<?> data) {
        super(data);
    }

    @Override
    public Fragment getPageFragment() {
        return new OrderingDeliveryOptionsFragment(this);
    }

    @Override
    public Order getOrder(FragmentActivity activity) {
        // The currency sign is taken once, from the feed at creation; it is null when there is no
        // feed.
        if (mOrder == null) {
            mOrder = new Order(getActiveFeed() != null ? getActiveFeed().getCurrencySign() : null);
        }
        return mOrder;
    }

    @Override
    public IOrderingPageData.IOrderingFeedData getActiveFeed() {
        // Follows mSelectedTab, so the feed changes with the selected tab.
        return getIPageData().getContent(mSelectedTab);
    }

    @Override
    public void openNextFragment(FragmentActivity activity, FragmentType type, boolean addToBackStack) {
        if (type == FragmentType.CREDIT_CARD_INFORMATION) {
            openCheckoutPage(activity);
            return;
        }
        // Any type other than DELIVERY_DETAILS, here PAYMENT_OPTIONS, opens the payment options.
        Fragment fragment = type == FragmentType.DELIVERY_DETAILS
                ? new OrderingDeliveryDetailsFragment(this) : new OrderingPaymentOptionsFragment(this);
        Utils.Navigation.showOnContent(activity, fragment, true, addToBackStack);
    }

    /** The order's checkout page on the billing service, in the internal browser. */
    private void openCheckoutPage(FragmentActivity activity) {
        // Kept for the toast and the page reload in sendInternalMessage, which runs later.
        mActivity = activity;
        // Registration must come before the browser opens, so the result URL, keyed by ordering,
        // finds this controller.
        ECommerceManager.getInstance().setImplementer(ORDERING_RESPONDER, this);
        Order order = getOrder(activity);
        try {
            JSONObject provider = new JSONObject().put("type", order.getPaymentProviderType())
                    .put("providerId", order.getPaymentProviderId());
            JSONObject purchaseParams = new JSONObject()
                    .put("takeAway", order.isTakeAway())
                    .put("name", order.getName())
                    .put("phone", order.getPhone())
                    .put("address", order.getAddress())
                    .put("successUrl", resultUrl("success"))
                    .put("failureUrl", resultUrl("fail"));
            JSONObject params = new JSONObject()
                    .put("orderId", order.getId())
                    .put("globalAppId", AppEngine.getInstance().getAppId())
                    .put("provider", provider)
                    .put("purchaseParams", purchaseParams);
            String url = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(ORDERING_CHECKOUT).getUrl();
            Utils.Navigation.openInternalBrowser(activity, UrlGenerator.getInstance().generateUrl(url, params), true, null, null);
        } catch (JSONException e) {
            Utils.Log.e("OrderingController", "openCheckoutPage", e);
        }
    }

    private static String resultUrl(String result) {
        return new Uri.Builder().scheme("cimp").authority("shouldclose")
                .appendQueryParameter("key_name", ORDERING_RESPONDER).appendQueryParameter("result", result).build().toString();
    }

    @Override
    public boolean sendInternalMessage(String url) {
        ECommerceManager.getInstance().setImplementer(ORDERING_RESPONDER, null);
        // Only result=success counts as paid. fail, a missing result or anything else means not
        // paid, and the order is kept for another try.
        boolean paid = "success".equals(Uri.parse(url).getQueryParameter("result"));
        Toast.makeText(mActivity, Utils.Strings.getTranslatedText(paid ? LMS_PAID : LMS_NOT_PAID,
                getActiveFeed().getCustomTranslation()), Toast.LENGTH_LONG).show();
        if (paid) {
            // Clearing the order makes the next getOrder build a new one with a new id.
            mOrder = null;
            selectPage(mActivity, mSelectedTab);
        }
        return true;
    }

    @Override
    public boolean isActive() {
        // False before any checkout has been opened, and once that activity is destroyed.
        return mActivity != null && !mActivity.isDestroyed();
    }
}
