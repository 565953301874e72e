/*
 * Shows the loyalty program's credit history as a list in which each row shows an amount, points,
 * a status icon, an activity type and a time-ago label, and uploads a receipt for any row bound in
 * READY_FOR_UPLOAD state. Binding such a row swaps its content for a progress layout, stores the
 * item and its view holder as the pending pair, and starts uploadReceipt. The upload takes two
 * requests: a multipart post of the image files, whose JSON answer holds an image URL, then a JSON
 * post of that URL and the amount to the receipt service. Before each request the step reached is
 * written to the shared LPReceiptUtil instance, which the next upload attempt reads first. A
 * callback built for the row's holder repaints the row and turns pull to refresh and row clicks
 * back on; setRefreshable turned them off when the progress animation started.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.DateTime;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IPullToRefreshView;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.ILPController.FragmentType;
import com.zalnovio.app.pages.loyaltyprogram.LPController;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimationListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimatorListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.ProgressBarAnimation;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.CreditStatus;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramCreditItemData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramFeedData;
import com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler;
import com.zalnovio.app.views.EllipsizingTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header data is an ILoyaltyProgramFeedData and each row is one ILoyaltyProgramCreditItemData.
 * Header and row layouts are given as pairs of resource IDs, the second named with an _rtl suffix.
 */
public class LPMyRewardsListFragment extends BaseListFragment<ILoyaltyProgramFeedData, ILoyaltyProgramCreditItemData> {

    /**
     * The only view type key, used in both the header map and the row map.
     */
    protected static final int LAYOUT_TYPE_DEFAULT = 0;
    /**
     * Translation keys resolved through Utils.Strings with the controller's feed override
     * translation.
     */
    private static final String LMS_HEADER_TITLE = "{$LoyaltyProgramCreditHistoryTitle}";
    private static final String LMS_SENDING_RECEIPT = "{$LoyaltyProgramSendingReceipt}";
    public static final String LMS_UPLOADED_RECEIPT_FAILED_TOAST = "{$LoyaltyProgramUploadReceiptFailed}";
    private static final String LMS_UPLOADED_RECEIPT_SUCCESSFULLY_TOAST = "{$LoyaltyProgramUploadReceiptSuccess}";

    /**
     * Set to true once any feed item has more than 999 points and never cleared here. It is read
     * in processNewRowType, so it only widens rows whose views are created after the data arrives.
     */
    private boolean mAddPointsCellWidth = false;

    /**
     * Guards uploadReceipt so a second bind of a READY_FOR_UPLOAD row starts nothing while a
     * request is running. The success and fail callbacks clear it.
     */
    private boolean mUploading = false;

    /**
     * Mirrors the value last passed to setRefreshable. It is false from the start of the fake
     * progress animation until a callback runs, and it blocks opening the details page.
     */
    private boolean mClickEnabled = true;

    private ILPController mController;

    /**
     * The item from the last READY_FOR_UPLOAD row bound. onActivityResult, the callbacks and the
     * progress end listener all change this one item.
     */
    private ILoyaltyProgramCreditItemData mPendingItem;

    /**
     * The holder bound together with mPendingItem. onActivityResult uses it to show progress and
     * retry the upload.
     */
    private ItemViewHolder mPendingViewHolder;

    /**
     * The no-argument form passes a null controller up, so mController stays null until onCreate
     * builds one from the page data.
     */
    public LPMyRewardsListFragment() {
        super(null);
    }

    /**
     * Takes its page id from the controller's page data, so controller.getIPageData() must not be
     * null here.
     */
    public LPMyRewardsListFragment(ILPController controller) {
        super(controller);
        mController = controller;
        setPageId(controller.getIPageData().getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the no-argument constructor leaves mController null. The new LPController is also
        // made the data source, so both fields point to the same object.
        if (mController == null) {
            mController = new LPController(getPageData());
            mDataSource = mController;
        }
    }

    /**
     * This page adds no actions.
     */
    @Override
    protected void buildActions(IPageEnvironment env) {

    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> headerViewTypeMap = new SparseArray<Pair<Integer, Integer>>();
        // One header view type, mapped to a pair of layouts.
        headerViewTypeMap.put(LAYOUT_TYPE_DEFAULT, new Pair<Integer, Integer> (R.layout.loyalty_program_credit_history_header, R.layout.loyalty_program_credit_history_header_rtl));
        return headerViewTypeMap;
    }

    /**
     * Only the header title is set, translated from LMS_HEADER_TITLE.
     */
    @Override
    public boolean bindHeaderView(View view, ILoyaltyProgramFeedData item, int position) {
        TextView title = view.findViewById(R.id.title);
        Utils.Strings.setTranslatedString(title, LMS_HEADER_TITLE, mController.getFeedOverrideTranslation());
        return false;
    }

    /**
     * Wraps the default handler so the points width check runs before the adapter gets the data.
     */
    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<ILoyaltyProgramFeedData> getDataHandler() {
        return new AdapterController.DefaultDataHandler<ILPPageData.ILoyaltyProgramFeedData>() {
            @Override
            public void handleData(BaseAdapter adapter, ILoyaltyProgramFeedData feedData) {
                if (feedData != null) {

                    // Stops at the first item over 999. For example, points of 120, 1000 and 5 set
                    // the flag at the second item, while 999 alone does not.
                    for (int i = 0 ; i < feedData.getFeedItemsCount() ; i++) {
                        if (feedData.getFeedItem(i).getPoints() > 999) {
                            mAddPointsCellWidth = true;
                            break;
                        }
                    }
                }
                // Runs even when feedData is null, so the default handler still sees the empty
                // result.
                super.handleData(adapter, feedData);
            }
        };
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> rowViewTypeMap = new SparseArray<Pair<Integer, Integer>>();
        rowViewTypeMap.put(LAYOUT_TYPE_DEFAULT, new Pair<Integer, Integer> (R.layout.loyalty_program_credit_history_item, R.layout.loyalty_program_credit_history_item_rtl));
        return rowViewTypeMap;
    }

    /**
     * Runs once for each newly inflated row view. It caches the child views in a holder stored
     * under VIEW_HOLDER_TAG, and bindRow reads them back from that tag.
     */
    @Override
    public void processNewRowType(View view, int rowType) {
        ItemViewHolder holder = new ItemViewHolder();
        holder.mAmount = view.findViewById(R.id.amount);
        holder.mTimeAgo = view.findViewById(R.id.time_ago);
        holder.mActivityType = view.findViewById(R.id.activity_type);
        holder.mPoints = view.findViewById(R.id.points_value);
        holder.mPointsSign = view.findViewById(R.id.points_sign);
        holder.mStatusIcon = view.findViewById(R.id.status_icon);
        holder.mDivider = view.findViewById(R.id.divider);
        holder.mSmallDivider = view.findViewById(R.id.small_divider);
        holder.mPointsLayout = view.findViewById(R.id.points_layout);
        holder.mItemLayout = view.findViewById(R.id.item_layout);
        holder.mProgressBarLayout = view.findViewById(R.id.progress_bar_layout);
        holder.mProgressBarTitle = view.findViewById(R.id.progress_title);
        // The progress title is translated once per view here, not on every bind.
        Utils.Strings.setTranslatedString(holder.mProgressBarTitle, LMS_SENDING_RECEIPT, mController.getFeedOverrideTranslation());
        holder.mProgressBar = view.findViewById(R.id.receipt_send_progress_bar);

        view.setTag(VIEW_HOLDER_TAG, holder);

        if (mAddPointsCellWidth) {
            // 116 dp lets point values of four or more digits fit in the points cell.
            holder.mPointsLayout.setMinimumWidth(Utils.UI.convertDpToPx(116));
        }
    }

    @Override
    protected int getStubId() {
        return R.layout.loyalty_program_feed_display_list;
    }

    /**
     * Fills a row from the holder cached by processNewRowType. Visibility is reset at each bind
     * because the same view can be bound to a different item.
     */
    @Override
    public void bindRow(View view, int rowType, ILoyaltyProgramCreditItemData historyItem, int position, ViewGroup parent) {
        ItemViewHolder holder = (ItemViewHolder) view.getTag(VIEW_HOLDER_TAG);
        JSONObject translation = mController.getFeedOverrideTranslation();

        // displayPrice sets the amount view's visibility. The receipt check further down can still
        // hide it.
        displayPrice(historyItem, holder);

        //set status icon and points
        CreditStatus status = historyItem.getStatus();
        // A view that showed the progress layout for an earlier item returns to the normal layout,
        // unless this item is READY_FOR_UPLOAD.
        holder.mProgressBarLayout.setVisibility(View.GONE);
        holder.mItemLayout.setVisibility(View.VISIBLE);
        // When the status is null, neither points nor a status icon are set for this bind.
        if (null != status) {
            int points = historyItem.getPoints();
            displayPoints(holder, translation, points);

            switch (status) {
                case DENIED:
                    holder.mStatusIcon.setImageResource(R.drawable.error);
                    break;

                case APPROVED:
                    holder.mStatusIcon.setImageResource(R.drawable.approved);
                    break;

                case PENDING:
                    holder.mStatusIcon.setImageResource(R.drawable.pending);
                    break;

                case FAILED:
                    holder.mStatusIcon.setImageResource(R.drawable.error);
                    break;

                // The row shows only its progress layout and becomes the pending pair.
                // uploadReceipt does nothing while another upload is running.
                case READY_FOR_UPLOAD:
                    holder.mProgressBarLayout.setVisibility(View.VISIBLE);
                    holder.mItemLayout.setVisibility(View.GONE);
                    mPendingItem = historyItem;
                    mPendingViewHolder = holder;
                    uploadReceipt(holder, getCallback(holder));
                    break;

                default:
                    holder.mProgressBarLayout.setVisibility(View.GONE);
                    break;
            }
        }

        // For example, the activity name "Receipt" gives the key
        // "{$LoyaltyProgramMyRewardsReceipt}".
        String activityLMSKey = getActivityTypeLMSKey(historyItem.getActivityName());

        holder.mActivityType.setVisibility(View.VISIBLE);
        holder.mSmallDivider.setVisibility(View.VISIBLE);

        // Rows that are not receipts hide the amount and the small divider, whatever displayPrice
        // decided.
        if (!historyItem.isReceipt()) {
            holder.mAmount.setVisibility(View.GONE);
            holder.mSmallDivider.setVisibility(View.GONE);
        }

        if (null != activityLMSKey) {
            Strings.setTranslatedString(holder.mActivityType, activityLMSKey, translation);
        }

        long timeInUTCSeconds = historyItem.getTimeInUTCSeconds();
        // A time of zero or less leaves mTimeAgo untouched.
        if (timeInUTCSeconds > 0) {
            Utils.Strings.setTextToTextView(DateTime.toTimeAgo(timeInUTCSeconds, translation, true), holder.mTimeAgo);
        }
    }

    private String getActivityTypeLMSKey(String activityName) {
        return "{$LoyaltyProgramMyRewards" + activityName + "}";
    }

    /**
     * Formats points with the injected ILocalization and sets the translated sign. Negative points
     * leave both views as they were.
     */
    private void displayPoints(ItemViewHolder holder, JSONObject translation, int points) {
        if (points >= 0) {
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String pointsString = localization.formatNumber(points);
            holder.mPoints.setText(pointsString);
            Strings.setTranslatedString(holder.mPointsSign, "{$LoyaltyProgramPointsSign}", translation);
        }
    }

    /**
     * Hides the amount when it is negative, NaN, or the program's currency sign is blank.
     * Otherwise it shows the sign followed by the amount formatted as a float, so a sign "$" and
     * an amount of 12.5 give "$" plus formatNumber(12.5f).
     */
    public void displayPrice(ILoyaltyProgramCreditItemData historyItem, ItemViewHolder holder) {
        double priceValue = historyItem.getAmount();
        String currencySign = getCurrencySign();
        if (priceValue < 0 || Double.isNaN(priceValue)  || Utils.Strings.isBlankString(currencySign)) {
            holder.mAmount.setVisibility(View.GONE);
        }
        else {
            holder.mAmount.setVisibility(View.VISIBLE);
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            StringBuilder priceString = new StringBuilder();
            priceString.append(currencySign).append(localization.formatNumber((float)priceValue));
            setValueIfNotEmpty(holder.mAmount, priceString.toString());
        }
    }

    /**
     * Read from the program profile of the controller's page data on every call.
     */
    private String getCurrencySign() {
        return mController.getIPageData().getProgramProfile().getCurrencySign();
    }

    /**
     * Handles only request code 1 with RESULT_OK, and only when a pending pair exists. It shows
     * progress on the pending row and attaches the ready receipt stored for this page id. If there
     * is none, the item keeps its earlier details. It then retries the upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (mPendingViewHolder != null && mPendingItem != null) {
                mPendingViewHolder.mProgressBarLayout.setVisibility(View.VISIBLE);
                mPendingViewHolder.mItemLayout.setVisibility(View.GONE);
                LPReceiptUtil util = LPReceiptUtil.getInstance(getActivity(), mController.getIPageData().getId());
                LPReceiptDetails receiptDetails = util.getReadyForUploadReceipt();
                if (receiptDetails != null) {
                    mPendingItem.setReceiptDetails(receiptDetails);
                }
                uploadReceipt(mPendingViewHolder, getCallback(mPendingViewHolder));
            }
        }
    }

    @Override
    public void onItemClicked(int rowType, AdapterView<?> parent, View v, int position, long id) {
        super.onItemClicked(rowType, parent, v, position, id);
        // Row clicks open the details page only while mClickEnabled is true, that is, outside a
        // running upload.
        if (mClickEnabled) {
            mController.openNextFragment(getActivity(), FragmentType.MY_REWARDS_DETAILS, false, true);
        }
    }

    /**
     * Builds the result handler for one row's holder. Success shows the success toast and marks
     * the pending item PENDING. Failure shows the error icon and marks it FAILED. The failure
     * toast is shown by the request callbacks before they call fail. Both paths clear mUploading
     * and turn refresh and clicks back on.
     */
    public CallBack getCallback(final ItemViewHolder viewHolder) {
        return new CallBack() {
            @Override
            public void success(Object data) {
                showToast(LMS_UPLOADED_RECEIPT_SUCCESSFULLY_TOAST);
                if (viewHolder != null) {
                    viewHolder.mProgressBarLayout.setVisibility(View.GONE);
                    viewHolder.mItemLayout.setVisibility(View.VISIBLE);
                    if (mPendingItem != null) {
                        mPendingItem.setStatus(CreditStatus.PENDING);
                        viewHolder.mStatusIcon.setImageResource(R.drawable.pending);
                        String receiptLms = getActivityTypeLMSKey("Receipt");
                        Strings.setTranslatedString(viewHolder.mActivityType, receiptLms, mController.getFeedOverrideTranslation());
                        displayPrice(mPendingItem, viewHolder);
                        // Points use the fragment's getFeedOverrideTranslation, while the activity
                        // type above uses the controller's.
                        displayPoints(viewHolder, getFeedOverrideTranslation(), mPendingItem.getPoints());
                    }
                }
                mUploading = false;
                setRefreshable(true);
            }

            @Override
            public void fail(String reason) {
                if (viewHolder != null) {
                    viewHolder.mProgressBarLayout.setVisibility(View.GONE);
                    viewHolder.mItemLayout.setVisibility(View.VISIBLE);
                    // The icon is made visible as well, in case it was hidden for this row.
                    viewHolder.mStatusIcon.setVisibility(View.VISIBLE);
                    viewHolder.mStatusIcon.setImageResource(R.drawable.error);
                    String receiptLms = getActivityTypeLMSKey("Receipt");
                    Strings.setTranslatedString(viewHolder.mActivityType, receiptLms, mController.getFeedOverrideTranslation());
                    if (mPendingItem != null) {
                        mPendingItem.setStatus(CreditStatus.FAILED);
                    }
                }
                mUploading = false;
                setRefreshable(true);
            }
        };
    }

    /**
     * Builds the file list from the pending item's receipt details and hands it to uploadAquery.
     * File names that no longer exist on disk are logged and skipped. For example, with three
     * names and one missing file, two files are sent. If none exist, the callback's fail runs with
     * no request.
     */
    private void uploadReceipt(final ItemViewHolder viewHolder, CallBack callback) {
        if (!mUploading) {
            mUploading = true;
            Utils.Log.d(getClass().getName(), "upload receipt start");
            final ProgressBar progressBar = viewHolder.mProgressBar;
            final double amount;
            try {
                if (mPendingItem != null) {
                    LPReceiptDetails details = mPendingItem.getReceiptDetails();
                    if (details != null) {
                        amount = details.getAmount();
                        ArrayList<String> uploadFileNames = details.getFileNames();
                        if (uploadFileNames != null) {
                            List<File> uploadFiles = new ArrayList<File>();
                            for (int i = 0; i < uploadFileNames.size(); i++) {
                                String filePath = uploadFileNames.get(i);
                                File file = new File(filePath);
                                if (file.exists()) {
                                    uploadFiles.add(file);
                                }
                                else {
                                    Utils.Log.e(getClass().getName(), "Failed to upload file. file: " + filePath + " does not exist");
                                }
                            }
                            if (uploadFiles.size() > 0) {
                                // The fake animation starts only when uploadAquery reports that a
                                // request was sent.
                                if (uploadAquery(progressBar, uploadFiles, amount, callback)) {
                                    startFakeProgressBarAnimation(progressBar, new OnProgressEndListener() {

                                        @Override
                                        public void onProgressEnd() {
                                            // The animation can end before the server answers. The
                                            // row then shows PENDING, unless fail has already set
                                            // FAILED.
                                            if (viewHolder != null) {
                                                viewHolder.mProgressBarLayout.setVisibility(View.GONE);
                                                viewHolder.mItemLayout.setVisibility(View.VISIBLE);
                                                if (mPendingItem != null && mPendingItem.getStatus() != CreditStatus.FAILED) {
                                                    mPendingItem.setStatus(CreditStatus.PENDING);
                                                    viewHolder.mStatusIcon.setImageResource(R.drawable.pending);
                                                    String receiptLms = getActivityTypeLMSKey("Receipt");
                                                    Strings.setTranslatedString(viewHolder.mActivityType, receiptLms, mController.getFeedOverrideTranslation());
                                                    displayPrice(mPendingItem, viewHolder);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                callback.fail(null);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception from this process is logged here and goes no further.
                Utils.Log.e(getClass().getName(), "Failed to upload files", e);
            }
        }
    }

    /**
     * Sends the multipart image post and returns true once a request is on its way. The stored
     * upload step is checked first. MULTIPART_START with a stored image URL goes straight to the
     * receipt post. RECEIPT_URL_START clears the queued receipt, turns refresh back on and returns
     * false with no request.
     */
    private boolean uploadAquery (final View progressBar, List<File> uploadFiles, final double amount, final CallBack callback) {
        // A null page id is passed, so this reads the shared state without choosing a page.
        LPReceiptUtil queuedReceipt = LPReceiptUtil.getInstance(getActivity(), null);
        if (queuedReceipt != null) {
            LPReceiptUtil.UploadStep step = queuedReceipt.getUploadStep();
            String imageUrl = queuedReceipt.getUploadImageUrl();

            if (LPReceiptUtil.UploadStep.MULTIPART_START.equals(step) && imageUrl != null) {
                upload(amount, callback, imageUrl);
                return true;
            }

            if (LPReceiptUtil.UploadStep.RECEIPT_URL_START.equals(step)){
                clearQueuedReceipt();
                setRefreshable(true);
                return false;
            }
        }

        IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
        String url = serviceMap.getServiceEntry("IMAGE_UPLOADER_MULTI_POST").getUrl();

        // LinkedHashMap keeps the files in list order. Three files are sent as "source", "source1"
        // and "source2".
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        String uploadFileName = "source";
        int j = 0;
        for (File source : uploadFiles) {
            if (j > 0) {
                uploadFileName = "source" + j;
            }

            params.put(uploadFileName, source);
            j++;
        }
        AQuery query = new AQuery(getActivity());

        // The step is recorded before the request and the image URL is cleared. upload later
        // replaces both.
        setQueuedReceiptUploadStep(LPReceiptUtil.UploadStep.MULTIPART_START, null);

        // AQuery drives the given view as the request's progress and calls back with the parsed
        // JSON.
        query.progress(progressBar).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject jsonResponse, AjaxStatus status) {
                // A null response covers both a failed request and an answer that could not be
                // parsed. Either one gives the failure toast, clears the queue and calls fail.
                if (jsonResponse != null) {
                    uploadReceiptImageUrl(amount, jsonResponse, callback);
                }
                else {
                    showToast(LMS_UPLOADED_RECEIPT_FAILED_TOAST);
                    clearQueuedReceipt();
                    callback.fail(null);
                }
            }
        });
        // The response arrives later, through the callback above.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the view drops the queued receipt state and the pending item's receipt details.
        clearQueuedReceipt();
    }

    /** The upload's toast, while the page is attached. */
    private void showToast(String lmsKey) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(lmsKey, getFeedOverrideTranslation()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the shared receipt list and detaches receipt details from the pending item. Success,
     * failure and onDestroyView all call it.
     */
    public void clearQueuedReceipt() {
        LPReceiptUtil queuedReceipt = LPReceiptUtil.getInstance(getActivity(), null);
        queuedReceipt.restartReceiptList();
        if (mPendingItem != null) {
            mPendingItem.setReceiptDetails(null);
        }
    }

    /**
     * The step and the image URL are always written together, so a null URL clears any stored one.
     */
    public void setQueuedReceiptUploadStep(LPReceiptUtil.UploadStep step, String imageUrl) {
        LPReceiptUtil queuedReceipt = LPReceiptUtil.getInstance(getActivity(), null);
        queuedReceipt.setUploadStep(step);
        queuedReceipt.setUploadImageUrl(imageUrl);
    }

    /**
     * Takes "imageUrl" from the first element of the "result" array. A missing or empty array
     * counts as a failed upload.
     */
    private void uploadReceiptImageUrl(final double amount, final JSONObject jsonResponse, final CallBack callback) {
        JSONArray jArr = jsonResponse.optJSONArray("result");
        if (jArr != null && jArr.length() > 0) {
            String imageUrl = ParseUtils.getStringValueNotNull(jArr.optJSONObject(0), "imageUrl");
            upload(amount, callback, imageUrl);
        }
        else {
            showToast(LMS_UPLOADED_RECEIPT_FAILED_TOAST);
            clearQueuedReceipt();
            callback.fail(null);
        }
    }

    /**
     * Posts the image URL and amount as JSON to the receipt service. The access token is added to
     * the URL through UrlGenerator.
     */
    private void upload(final double amount, final CallBack callback, String imageUrl) {
        String accessToken = mController.getRegistrationDetails().getAccessToken();
        JSONObject accessTokenJSON = new JSONObject();
        try {
            accessTokenJSON.put("accessToken", accessToken);
        }
        catch (JSONException e) {}
        IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
        String url = serviceMap.getServiceEntry("LOYALTY_PROGRAM_RECEIPT_POST").getUrl();

        url = UrlGenerator.getInstance().generateUrl(url, accessTokenJSON);
        JSONObject data = new JSONObject();
        try {
            // putOpt skips null values, so a null image URL is left out of the body. An amount
            // that is NaN or infinite makes org.json throw, and that is handled as a failure.
            data.putOpt("imageUrl", imageUrl);
            data.putOpt("amount", amount);
        }
        catch (JSONException e) {
            clearQueuedReceipt();
            callback.fail(null);
            return;
        }

        AQuery aq = new AQuery(getActivity());
        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject jsonResponse, AjaxStatus status) {
                // A JSON answer updates the pending item from the response before success repaints
                // the row. The queue is cleared in both outcomes.
                if (jsonResponse != null) {
                    if (mPendingItem != null) {
                        mPendingItem.convertReceiptUploadResponse(jsonResponse);
                    }
                    callback.success(null);
                }
                else {
                    showToast(LMS_UPLOADED_RECEIPT_FAILED_TOAST);
                    callback.fail(null);
                }
                clearQueuedReceipt();
            }
        };
        // The body is sent as raw JSON bytes under AQuery's POST_ENTITY key, so the header states
        // the type.
        ajaxCallback.header("Content-Type", "application/json");
        // Recorded before the request, with the image URL, so the next uploadAquery call sees that
        // the second step has started.
        setQueuedReceiptUploadStep(LPReceiptUtil.UploadStep.RECEIPT_URL_START, imageUrl);
        aq.ajax(url, java.util.Collections.singletonMap(com.androidquery.util.Constants.POST_ENTITY, new org.apache.http.entity.ByteArrayEntity(data.toString().getBytes())), JSONObject.class, ajaxCallback);
    }

    /**
     * Plays an animation that does not follow the real request: the bar goes from 0 to 1000 over
     * 500 ms after a 500 ms delay, so it ends about one second after the start. Refresh and clicks
     * are turned off here, and only the upload callbacks turn them back on.
     */
    private void startFakeProgressBarAnimation(ProgressBar progressBar, final OnProgressEndListener onProgressEndListener) {
        setRefreshable(false);
        final int maxProgress = 1000;
        progressBar.setMax(maxProgress);
        final ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, maxProgress);
        anim.setDuration(500);
        anim.setStartOffset(500);
        anim.setAnimationListener(new AnimationListenerWrapper() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The send sound plays when the animation starts, after the start offset.
                MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.send_receipt);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onProgressEndListener != null) {
                    onProgressEndListener.onProgressEnd();
                }
            }
        });
        progressBar.startAnimation(anim);
    }

    /**
     * An AsyncTask form of the progress animation. onPreExecute resets the bar, and doInBackground
     * builds an ObjectAnimator that moves "progress" from 1 to 100 over 2500 ms with acceleration.
     */
    public class BackgroundAsyncTask extends AsyncTask<Void, Integer, Void> {

        private OnProgressEndListener mOnProgressEndListener;

        int mMyProgress = 0;
        private int mSleepTime = 1;
        ProgressBar mProgressBar;

        public BackgroundAsyncTask(ProgressBar progressBar){

            mProgressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            mProgressBar.setProgress(0);
        }


        @Override
        protected Void doInBackground(Void... params) {

            final ObjectAnimator animation = ObjectAnimator.ofInt(mProgressBar, "progress", 1, 100);
            animation.setDuration(2500);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.addListener(new AnimatorListenerWrapper() {

                @Override
                public void onAnimationStart(Animator animation) {
                    MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.send_receipt);

                }

                // On end it calls the listener, if one is set, and turns refresh back on.
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (mOnProgressEndListener != null) {
                        mOnProgressEndListener.onProgressEnd();
                    }
                    setRefreshable(true);
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            // Only the first value of each update is applied.
            mProgressBar.setProgress(progress[0]);
        }

    }

    /**
     * Called when the fake progress animation finishes.
     */
    private interface OnProgressEndListener {
        void onProgressEnd();
    }

    /**
     * Child views of one row, cached by processNewRowType and stored as the view's VIEW_HOLDER_TAG
     * tag.
     */
    private static class ItemViewHolder {
        public TextView mAmount;
        public TextView mTimeAgo;
        public TextView mActivityType;
        public TextView mPoints;
        public TextView mPointsSign;
        public ImageView mStatusIcon;
        public View mDivider;
        public View mSmallDivider;
        public ViewGroup mPointsLayout;
        public ViewGroup mItemLayout;
        public ViewGroup mProgressBarLayout;
        public TextView mProgressBarTitle;
        public ProgressBar mProgressBar;
    }

    /**
     * Turns pull to refresh on or off when the list view implements IPullToRefreshView.
     * mClickEnabled is set even when no view exists.
     */
    private void setRefreshable(boolean refreshable) {
        View view = getView();
        if (view != null) {
            ViewGroup adapterView = view.findViewById(R.id.adapter_view);
            if (adapterView instanceof IPullToRefreshView) {
                ((IPullToRefreshView) adapterView).setRefreshable(refreshable);
            }
        }
        mClickEnabled = refreshable;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view each time the page resumes.
        Utils.Usages.sendScreenAnalytics("frequentbuyer.myrewards_screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reports a back click each time the fragment detaches.
        Utils.Usages.sendAnalytics("frequentbuyer.myrewards.back_click", "frequentbuyer.myrewards", null, false);
    }
}
