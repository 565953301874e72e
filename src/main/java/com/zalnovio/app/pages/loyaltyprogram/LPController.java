/*
 * Builds the loyalty page's feed of credits. loadFeed fetches the member's credits from the
 * LOYALTY_PROGRAM_CREDITS_GET service through get, puts a pending receipt in front of them, and
 * keeps the result as the active feed that setCurrentItem and getActiveFeed then use. Every
 * service URL carries the member's access token from getRegistrationDetails. Each network call
 * runs on a new thread, and its callback is posted back to the main thread, so callbacks may touch
 * views.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.JsonData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.CreditStatus;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramCreditItemData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramFeedData;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPMyRewardsDetailsFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPMyRewardsListFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The loyalty page: the member's credits from the backend, the receipt waiting for upload first. */
public class LPController extends BasePageController<ILPPageData> implements ILPController {

    /**
     * Preference key from which the access token is read; it is also passed to LPSignIn.register
     * when no token is stored.
     */
    public static final String ACCESS_TOKEN_KEY = "loyalty_program_access_token";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Bound to the main looper, so replies from the worker threads in get reach their callbacks on
     * the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by a successful loadFeed; null until then.
     */
    private ILoyaltyProgramFeedData mActiveFeed;

    public LPController(IPageData<?> data) {
        super(data);
    }

    @Override
    public Fragment getPageFragment() {
        return new LPMyRewardsListFragment(this);
    }

    @Override
    public void loadFeed(FragmentActivity activity, boolean refresh, final CallBack<ILoyaltyProgramFeedData> callback) {
        final LPReceiptUtil receiptUtil = LPReceiptUtil.getInstance(activity, pageData.getId());
        get(serviceUrl("LOYALTY_PROGRAM_CREDITS_GET", null), new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject credits) {
                try {
                    JSONArray items = new JSONArray();
                    // A receipt that LPReceiptUtil reports as ready for upload becomes the first
                    // item. It is built in the same JSON shape as a credit, with points -1 and
                    // status READY_FOR_UPLOAD, so the feed parses it like the rest; its amount and
                    // details come from the stored receipt.
                    LPReceiptDetails receipt = receiptUtil.getReadyForUploadReceipt();
                    if (receipt != null) {
                        items.put(new JSONObject().put("receipt", true).put("activityName", "Receipt").put("points", -1)
                                .put("status", CreditStatus.READY_FOR_UPLOAD.name()).put("amount", receipt.getAmount())
                                .put("receiptDetails", receipt));
                    }
                    // A reply without a data array gives a feed holding only the pending receipt,
                    // or an empty feed.
                    JSONArray data = credits.optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++) {
                        items.put(data.get(i));
                    }
                    // The feed is stored before the callback runs, so the callback can already use
                    // getActiveFeed.
                    mActiveFeed = JsonData.create(ILoyaltyProgramFeedData.class, new JSONObject().put("items", items));
                    callback.success(mActiveFeed);
                } catch (JSONException e) {
                    // A malformed item reaches the caller as a failure, and mActiveFeed keeps its
                    // previous value.
                    callback.fail(e.getMessage());
                }
            }

            @Override
            public void fail(String reason) {
                callback.fail(reason);
            }
        });
    }

    @Override
    public int getItemsCount(ILoyaltyProgramFeedData feed) {
        return feed.getFeedItemsCount();
    }

    @Override
    public ILoyaltyProgramCreditItemData getItem(ILoyaltyProgramFeedData feed, int index) {
        return feed.getFeedItem(index);
    }

    @Override
    public void setCurrentItem(int index) {
        // Must follow a successful loadFeed, since mActiveFeed is null before that.
        mActiveFeed.setCurrentItemIndex(index);
    }

    @Override
    public JSONObject getFeedOverrideTranslation() {
        return pageData.getFeedOverrideTranslation();
    }

    @Override
    public ILoyaltyProgramFeedData getActiveFeed() {
        return mActiveFeed;
    }

    @Override
    public void getReceipt(int receiptId, CallBack<JSONObject> callback) {
        get(serviceUrl("LOYALTY_PROGRAM_RECEIPT_GET", receiptId), callback);
    }

    @Override
    public void openNextFragment(FragmentActivity activity, FragmentType type, boolean animate, boolean addToBackStack) {
        Utils.Navigation.showOnContent(activity, new LPMyRewardsDetailsFragment(this), animate, addToBackStack);
    }

    /** The member's token, kept in the preferences by the sign-in. */
    @Override
    public IRegistrationDetails getRegistrationDetails() {
        String token = PreferencesWrapper.getStringValue(ACCESS_TOKEN_KEY, null);
        // Without a stored token, LPSignIn.register supplies one for the key.
        final String accessToken = token != null ? token : LPSignIn.register(ACCESS_TOKEN_KEY);
        // The token is fixed at this call; picking up a later sign-in needs a new call to
        // getRegistrationDetails.
        return () -> accessToken;
    }

    /** The service's URL for the member, with {id} filled when an id is given. */
    private String serviceUrl(String service, Integer id) {
        JSONObject params = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so calls without an id send no id
            // parameter. The token is read anew on every call.
            params.put("id", id).put("accessToken", getRegistrationDetails().getAccessToken());
        } catch (JSONException e) {
            // A failed put gives a null URL, which get passes on to AjaxCallback.http.
            return null;
        }
        return UrlGenerator.getInstance().generateUrl(Injector.getInstance().inject(IServiceMap.class).getServiceEntry(service).getUrl(), params);
    }

    /** GETs the URL off the main thread and answers with its JSON on the main thread. */
    private void get(final String url, final CallBack<JSONObject> callback) {
        // Each request runs on its own new thread, so calls can overlap and answer in any order.
        new Thread(() -> {
            final Object reply = AjaxCallback.http(url, null, TIMEOUT_MS);
            mMainHandler.post(() -> {
                // Any reply that is not a JSONObject, whatever AjaxCallback.http returned instead,
                // is reported as fail with a null reason.
                if (reply instanceof JSONObject) {
                    callback.success((JSONObject) reply);
                } else {
                    callback.fail(null);
                }
            });
        }).start();
    }
}
