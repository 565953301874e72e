/*
 * Shows the detail screen for one loyalty-program credit item: its amount with currency sign,
 * points and status, activity type, how long ago it happened, and, for receipts, the receipt image
 * fetched from the server. The item comes from the controller's active feed. When the fragment is
 * recreated without a controller, onCreate instead parses the JSON copy kept in the arguments and
 * builds a fresh LPController. onCreateView picks the RTL or LTR layout and fills the text views.
 * onViewCreated then asks the controller for the receipt, and displayItemInformation either loads
 * its image or hides the loading indicator.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.JsonData;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class LPMyRewardsDetailsFragment extends ConduitFragment {

    /**
     * Null after system recreation, in which case onCreate builds one from the page data.
     */
    private ILPController mController;
    /**
     * Stays null if the stored JSON cannot be parsed; onCreateView then falls back to the
     * controller's current feed item.
     */
    private ILPPageData.ILoyaltyProgramCreditItemData mFeedItem;
    private int mActivityType;
    /**
     * Argument key for the item's JSON text, which lets onCreate rebuild the item after
     * recreation.
     */
    private static final String ARG_ITEM = "item";

    /**
     * Used when the system recreates the fragment; mController stays null, which onCreate detects.
     */
    public LPMyRewardsDetailsFragment() {
    }

    public LPMyRewardsDetailsFragment(ILPController controller) {
        mController = controller;
        setPageId(controller.getIPageData().getId());
        // Stores the item's toString text, which onCreate later parses back as a JSONObject.
        requireArguments().putString(ARG_ITEM, controller.getActiveFeed().getCurrentFeedItem().toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment takes this branch; one built with a controller keeps mFeedItem
        // null until onCreateView reads the live feed item.
        if (mController == null) {
            mController = new LPController(getPageData());
            try {
                // A parse failure is only logged and leaves mFeedItem null.
                mFeedItem = JsonData.create(ILPPageData.ILoyaltyProgramCreditItemData.class, new JSONObject(requireArguments().getString(ARG_ITEM)));
            } catch (JSONException e) {
                Utils.Log.e(getClass().getName(), "Cannot read the item", e);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        
        int resource = R.layout.loyalty_program_my_rewards_details;
        
        // Right-to-left app data selects a mirrored layout; both layouts need every view id looked
        // up below, since the results are used without null checks.
        if (appData.isRtl()) {
            resource = R.layout.loyalty_program_my_rewards_details_rtl;
        }
        
        View view = inflater.inflate(resource, container, false);

        // These override translations feed every translated label below, as well as the time-ago
        // text and the points sign.
        JSONObject translations = mController.getFeedOverrideTranslation();

        if (mFeedItem == null) {
            mFeedItem = mController.getActiveFeed().getCurrentFeedItem();
        }
        mActivityType = mFeedItem.getActivityType();
        
        View imageLoader = view.findViewById(R.id.image_loader);
        // Receipt items show the loader until the request started in onViewCreated completes;
        // other items hide it at once.
        if(mFeedItem.isReceipt()){
            imageLoader.setVisibility(View.VISIBLE);
        } else {
            imageLoader.setVisibility(View.INVISIBLE);
            // in case of a points only transaction, the image loading callback will not be called.
            displayItemInformation(null);
        }
        view.findViewById(R.id.status_icon).setVisibility(View.GONE);
        TextView amount = view.findViewById(R.id.amount);
        EllipsizingTextView timeAgo = view.findViewById(R.id.time_ago);
        TextView activityType = view.findViewById(R.id.activity_type);
        TextView pointsValue = view.findViewById(R.id.points_value);
        TextView pointsSign = view.findViewById(R.id.points_sign);
        ImageView statusIcon = view.findViewById(R.id.status);
        TextView statusName = view.findViewById(R.id.status_text);
        View dividerView = view.findViewById(R.id.small_divider);
        ViewGroup pointsLayout = view.findViewById(R.id.points_layout);

        // Order matters for the amount view: displayPrice may show it, and displayActivityType
        // then hides it again for non-receipt items.
        displayPrice(mFeedItem, amount);
        displayStatus(translations, pointsValue, pointsSign, statusIcon, statusName, pointsLayout);
        displayActivityType(mFeedItem, translations, amount, activityType, dividerView);
        displayTimeAgo(translations, timeAgo);

        ImageView zigzag = view.findViewById(R.id.zigzag);
        // Tints the zigzag edge white before applyColors runs over the whole view.
        zigzag.setColorFilter(Color.WHITE);
        LayoutApplier.getInstance().applyColors(view);

        return view;
    }

    private void displayTimeAgo(JSONObject translations, EllipsizingTextView timeAgo) {

        long timeInUTCSeconds = mFeedItem.getTimeInUTCSeconds();

        // A zero or negative timestamp leaves the time-ago view with its layout text.
        if (timeInUTCSeconds > 0) {
            String timeAgoText = Utils.DateTime.toTimeAgo(timeInUTCSeconds, translations, true);
            Utils.Strings.setTextToTextView(timeAgoText, timeAgo);
        }
    }

    /**
     * Builds a translation key from the activity name and optional status name; for example,
     * activity "Purchase" with a status whose getName is "Approved" gives
     * {$LoyaltyProgramMyRewardsPurchaseApproved}, and a null status gives
     * {$LoyaltyProgramMyRewardsPurchase}.
     */
    private String getActivityTypeAndStatusLMSKey(String activityName, ILPPageData.CreditStatus pointsStatus) {
        String key = "{$LoyaltyProgramMyRewards";
        key += activityName;
        if (pointsStatus != null) {
            key += pointsStatus.getName();
        }
        key+="}";
        return key;
    }

    private void displayActivityType(ILPPageData.ILoyaltyProgramCreditItemData feedItem, JSONObject translations, TextView amountView, TextView activityTypeView, View dividerView) {
        // Passes a null status so the activity label key depends only on the activity name.
        String key = getActivityTypeAndStatusLMSKey(feedItem.getActivityName(), null);
        activityTypeView.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        // Non-receipt items show neither amount nor divider, overriding what displayPrice set.
        if (!feedItem.isReceipt()) {
            amountView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
        Utils.Strings.setTranslatedString(activityTypeView, key, translations);
    }

    private void displayStatus(JSONObject translations, TextView pointsValue, TextView pointsSign, ImageView statusIcon, TextView statusName, ViewGroup pointsLayout) {
        ILPPageData.CreditStatus status = mFeedItem.getStatus();
        // Items without a status leave the points, icon and status text as inflated.
        if (status != null) {
            String statusKey = getActivityTypeAndStatusLMSKey(mFeedItem.getActivityName(), status);
            int points = mFeedItem.getPoints();
            displayPoints(pointsValue, pointsSign, translations, points);
            // DENIED and FAILED share the error icon; any other status keeps the layout's image.
            switch (status) {
                case APPROVED:
                    statusIcon.setImageResource(R.drawable.approved);
                    break;
                case PENDING:
                    statusIcon.setImageResource(R.drawable.pending);
                    break;
                case DENIED:
                    statusIcon.setImageResource(R.drawable.error);
                    break;
                case FAILED:
                    statusIcon.setImageResource(R.drawable.error);
                    break;
            }
            Utils.Strings.setTranslatedString(statusName, statusKey, translations);
            // Totals of four digits or more, such as 1000, set a minimum width of 116dp converted
            // to pixels for the points block.
            if (points > 999) {
                pointsLayout.setMinimumWidth(Utils.UI.convertDpToPx(116));
            }
        }
    }

    private void displayPoints(TextView pointsValue, TextView pointsSign, JSONObject translations, int points) {
        // Negative points leave both views as inflated; zero is still shown.
        if (points >= 0) {
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String formattedPoints = localization.formatNumber(points);
            pointsValue.setText(formattedPoints);
            Utils.Strings.setTranslatedString(pointsSign, "{$LoyaltyProgramPointsSign}", translations);
        }
    }

    /**
     * Hides the amount when it is negative or NaN, or when the page has no currency sign; zero is
     * shown. The amount is narrowed to float before localized formatting and is prefixed with the
     * sign.
     */
    public void displayPrice(ILPPageData.ILoyaltyProgramCreditItemData feedItem, TextView amountView) {
        double amount = feedItem.getAmount();

        String currSign = getCurrencySign();

        boolean showAmount = true;

        // check for invalid amount
        if (amount < 0 || Double.isNaN(amount)) {
            showAmount = false;
        }

        // show only if amount is valid and currency sign is set
        if (!Utils.Strings.isBlankString(currSign) && showAmount) {
            amountView.setVisibility(View.VISIBLE);
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String formattedAmount = localization.formatNumber((float)amount);
            String input = currSign + formattedAmount;
            // The input always starts with a non-blank sign, so setValueIfNotEmpty takes its
            // show-and-set path here.
            setValueIfNotEmpty(amountView, input);
        } else {
            // hide
            amountView.setVisibility(View.GONE);
        }
    }

    private String getCurrencySign() {
        return mController.getIPageData().getProgramProfile().getCurrencySign();
    }

    /**
     * Shows the view and sets its text for a non-blank value, otherwise hides it; returns the view
     * only in the shown case and does nothing for a null view.
     */
    private View setValueIfNotEmpty(View view, String value) {
        if (view != null) {
            if (!Utils.Strings.isBlankString(value)) {
                view.setVisibility(View.VISIBLE);
                if (view instanceof TextView) {
                    TextView tv = (TextView)view;
                    tv.setText(value);
                }
                return view;
            }
            view.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onViewCreated runs after onCreateView, so mFeedItem is already filled here; only receipt
        // items start the request.
        if (mFeedItem != null && mFeedItem.isReceipt()) {
            int id = mFeedItem.getId();
            CallBack<JSONObject> loadItemCallback = new CallBack<JSONObject>() {

                @Override
                public void success(JSONObject result) {
                    // A reply without a data object and any failure both fall back to null, which
                    // hides the loader.
                    if (result != null) {
                        JSONObject data = result.optJSONObject("data");
                        if (data != null) {
                            // optString gives an empty string rather than null when imageUrl is
                            // missing, so that case still goes to the image loader.
                            String imageUrl = data.optString("imageUrl");
                            displayItemInformation(imageUrl);
                            return;
                        }
                    }
                    displayItemInformation(null);
                }

                @Override
                public void fail(String error) {
                    displayItemInformation(null);
                }
            };
            // The reply may arrive after the view is destroyed; displayItemInformation checks
            // getView for that.
            mController.getReceipt(id, loadItemCallback);
        }
    }

    /**
     * Loads the receipt image, or hides the image loader when there is no url.
     *
     * @param url the url of the receipt image
     */
    private void displayItemInformation(String url) {
        View view = getView();
        // A null view, as after the view is destroyed, skips all updates.
        if (view != null) {
            ImageView receiptImage = view.findViewById(R.id.receipt_image);

            if (url != null) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.loadImage(receiptImage, url, -1);
            } else {
                view.findViewById(R.id.image_loader).setVisibility(View.INVISIBLE);
            }
        }
    }
}
