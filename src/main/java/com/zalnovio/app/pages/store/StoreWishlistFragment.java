/*
 * Shows a store page's saved wishlist as a swipeable list where each item can be deleted, moved to
 * the cart or bought at once through an in-app browser checkout. The wishlist lives in a file
 * named "wishlist-" plus the page id. onCreate loads it, and the data handler reloads it, reorders
 * it to match the feed and saves it back, so row positions line up with list indexes. bindRow
 * wires the swipe-to-delete action and the cart dialog. Buying builds a checkout URL that carries
 * success and fail callback URLs and registers this fragment under "wishlist" with
 * ECommerceManager. sendInternalMessage then handles the result, deferring the success screen to
 * onResume when the fragment is paused.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.SwipeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreWishlistFragment extends BaseListFragment<IStorePageData.IStoreFeedData, IStorePageData.IStoreFeedItemData> implements ECommerceManager.ECommerceImplementer {
    private static final String KEY_ID = "id";

    /**
     * File key for the persisted wishlist, built as "wishlist-" plus mPageId in onCreate and again
     * in every handleData call.
     */
    private String mWishlistId;
    /**
     * In-memory copy of the persisted wishlist; once handleData has run it holds only items
     * present in the feed, in feed order, so a row position can index it directly.
     */
    private ArrayList<IWishlistItem> mWishlistArray;
    private Context mContext;
    private String mCurrencySign;
    private IStoreController mController;
    private String mPageId;
    private String mCollectionId;
    private JSONObject mPaymentProviderJson;
    private static final String PROVIDER_KEY = "provider";

    /**
     * Set when a success result arrives while the fragment is paused; onResume consumes it and
     * clears it.
     */
    private boolean mNeedToOpenSuccessFragment = false;
    /**
     * True only between onResume and onPause; sendInternalMessage uses it to choose between acting
     * on a success now and deferring it.
     */
    private boolean mResumed = false;
    private static final String SUCCESS_URL_KEY = "successUrl";
    private static final String FAIL_URL_KEY = "failureUrl";
    private static final String WISHLIST_RESPONDER = "wishlist";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String GLOBAL_APP_ID_KEY = "globalAppId";
    private static final String STORE_CHECKOUT_BUYNOW = "STORE_CHECKOUT_BUYNOW";
    private static final String PURCHASE_PARAMS_KEY = "purchaseParams";
    private static final String QUANTITY_KEY = "quantity";
    /**
     * Quantity picked in the verification dialog, defaulting to 1; startBuyProcess copies it into
     * the purchase params.
     */
    private int mQuantity = 1;
    private static final String FAIL_KEY = "fail";
    private static final String SUCCESS_KEY = "success";
    /**
     * Lets onResume skip refreshData on the first resume; every later resume reloads the list.
     */
    private boolean mFirstTimeResume = true;
    /**
     * Wishlist row item chosen for buy now; its id is what gets removed from the wishlist after a
     * successful purchase.
     */
    private IStorePageData.IStoreBaseFeedItemData mEntry;
    /**
     * What was actually sent to checkout, either the selected variant or the item itself; its id
     * and payment provider feed the result analytics.
     */
    private IStorePageData.IStoreBaseFeedItemData mCurrentEntry;

    /**
     * Translation keys, resolved against getFeedOverrideTranslation when set on a view.
     */
    private static final String LMS_KEY_STORE_WISHLIST_IS_EMPTY = "{$WishlistIsEmpty}";
    private static final String LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK = "{$StoreCartItemOutOfStock}";

    private static final String PROVIDER_ID_KEY = "providerId";
    private static final String TYPE_KEY = "type";
    private IPageEnvironment.Action mCartAction;

    /**
     * With a null controller, onCreate builds a StoreController from the page data instead.
     */
    public StoreWishlistFragment() {
        super(null);
    }

    /**
     * Supplies every dependency up front, so the rebuild in onCreate is skipped because
     * mController is already non-null.
     */
    public StoreWishlistFragment(StoreController controller, String pageId, FragmentActivity ctx, String collectionId, String currency, JSONObject provider) {
        super(controller);
        mController = controller;
        mPageId = pageId;
        mContext = ctx;
        mCurrencySign = currency;
        mCollectionId = collectionId;
        mPaymentProviderJson = provider;
        setPageId(pageId);
    }

    @Override
    public void onCreate(Bundle savedInBundle) {
        super.onCreate(savedInBundle);
        // Only the no-argument path reaches this branch; it sets both mDataSource and mController
        // to the same new controller so the base list and this fragment share it.
        if (mController == null) {
            IStorePageData page = (IStorePageData) getPageData();
            StoreController controller = new StoreController(page);
            mDataSource = controller;
            mController = controller;
            mPageId = page.getId();
            mContext = getActivity();
            mCurrencySign = page.getCurrencySign();
            mCollectionId = page.getCollectionId();
            mPaymentProviderJson = page.getPaymentProvider();
        }
        mWishlistId = "wishlist-" + mPageId;
        // Loaded after the controller fields are set because the file name depends on mPageId and
        // reading it needs mContext.
        mWishlistArray = ( ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(mWishlistId, mContext);
    }

    @Override
    protected void buildActions(IPageEnvironment environment) {
        // Toolbar cart action; pressing it opens the cart feed with this page's payment provider
        // and currency sign.
        mCartAction = new IPageEnvironment.Action.Builder()
                .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                    @Override
                    public void onActionPressed(IPageEnvironment.Action action) {
                        mController.openCartFeed(getActivity(), mPaymentProviderJson, mCurrencySign);
                    }
                })
                .setActionTitle("cart", getFeedOverrideTranslation())
                .setActionId(14)
                .setActionIcon(R.drawable.cart)
                .setActionPriority(1)
                .build();

        environment.addAction(mCartAction);
        // The badge is refreshed once the action has been added, so it reflects the current cart.
        mController.updateCartBadge(environment, getActivity());

    }

    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
        final View emptyView = inflater.inflate(R.layout.store_no_items, parent, false);

        ImageView emptyViewIcon = emptyView.findViewById(R.id.no_items_image);
        TextView emptyViewTitle = emptyView.findViewById(R.id.no_items_title);
        TextView emptyViewDescription = emptyView.findViewById(R.id.no_items_description);

        FrameLayout keepShoppingLayout = emptyView.findViewById(R.id.keep_shopping_layout);
        // The empty view keeps only the translated title and icon; the keep-shopping block and the
        // description are hidden.
        keepShoppingLayout.setVisibility(View.GONE);

        StoreUtils.setTranslatedString(emptyViewTitle, LMS_KEY_STORE_WISHLIST_IS_EMPTY, getFeedOverrideTranslation());
        emptyViewDescription.setVisibility(View.GONE);
        int imageId = R.drawable.wishlist_no_items;
        ImageLoader.getInstance().loadImage(emptyViewIcon, imageId);
        LayoutApplier.getInstance().applyColors(emptyView);
        return emptyView;
    }

    @Override
    public void onItemClicked(int type, AdapterView<?> adapterView, View view, int index, long id) {
        // Looks up the tapped item by the adapter id cast to int, not by list index, in the
        // controller's active feed.
        mController.openDetailsFragment(mController.getActiveFeed().getFeedItem((int)id), getActivity());
    }

    @Override
    public int getRowType(IStorePageData.IStoreFeedItemData entry, int index) {
        // Every row uses type 0, the only key registered in getRowViewTypesMap.
        return 0;
    }

    /**
     * The index must be the row position, which matches mWishlistArray only because handleData
     * reorders it into feed order. Removing the last item deletes the file instead of saving an
     * empty list. Either way the list reloads through refreshData.
     */
    private void deleteWishlistItem(int index) {
        IWishlistItem itemToDelete = mWishlistArray.get(index);
        mWishlistArray.remove(index);

        if (mWishlistArray.size() == 0) {
            Utils.FileManager.deleteObjectFile(mWishlistId, mContext);
            refreshData(false);
        } else {
            Utils.FileManager.saveObjectToFile(mWishlistId, mWishlistArray, getActivity());
            refreshData(false);
        }

        // The final flag is computed after the removal, so it is true exactly when this delete
        // emptied the wishlist.
        Utils.Usages.sendListInteractionUsage(2,
                itemToDelete.getId(),
                mController.getWishlistUuid(mController.getActiveFeed().getCollectionId()),
                0,
                2,
                1,
                itemToDelete.getId(), false, mWishlistArray.size() == 0);
    }

    private IStoreController getController() {
        return mController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        LayoutApplier.getInstance().applyColors(view);

        // Marks the active feed as the wishlist before the view is returned and shown.
        getController().setFeedAsWishlist(mController.getActiveFeed());

        Utils.Usages.sendModuleOpenedUsage(mController.getWishlistUuid(mCollectionId),
                2,
                0,
                mController.getCartId(mPageId));
        return view;
    }

    /**
     * Caches a row's subviews; processNewRowType stores it under VIEW_HOLDER_TAG and bindRow reads
     * it back.
     */
    private static class CartViewHolder {
        EllipsizingTextView itemName;
        ImageView itemImage;
        ImageView itemDefaultImage;
        TextView itemPrice;
        LinearLayout outOfStockLayout;
        TextView outOfStockText;
        ImageView addToCartIcon;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> rowViewTypes = new SparseArray<>();
        // Row type 0 maps to a pair of layouts, the left-to-right one first and its RTL
        // counterpart second.
        rowViewTypes.put(0,
                new Pair<>(R.layout.wishlist_list_item, R.layout.wishlist_list_item_rtl));
        return rowViewTypes;
    }

    @Override
    public void processNewRowType(View convertView, int viewType) {
        CartViewHolder holder = new CartViewHolder();
        holder.itemName = convertView.findViewById(R.id.catalog_name);
        holder.itemImage = convertView.findViewById(R.id.catalog_item_image);
        holder.itemDefaultImage = convertView.findViewById(R.id.catalog_item_default_image);
        holder.itemPrice = convertView.findViewById(R.id.catalog_item_price);
        holder.outOfStockLayout = convertView.findViewById(R.id.cart_item_out_of_stock_layout);
        holder.outOfStockText = convertView.findViewById(R.id.cart_item_out_of_stock_text);
        holder.addToCartIcon = convertView.findViewById(R.id.wishlist_to_cart_icon);
        convertView.setTag(VIEW_HOLDER_TAG, holder);
    }

    @Override
    public void bindRow(View convertView, int viewType, final IStorePageData.IStoreFeedItemData data, final int position, ViewGroup parent) {
        // Relies on processNewRowType having tagged this view when it was created.
        CartViewHolder holder = (CartViewHolder) convertView.getTag(VIEW_HOLDER_TAG);
        final ViewGroup itemRootLayout = convertView.findViewById(R.id.cart_item_root_layout);
        final SwipeLayout swipeLayout = convertView.findViewById(R.id.cart_item_swipe_layout);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Swipe direction mirrors the layout: in RTL the delete panel is dragged from the right
        // edge, otherwise from the left.
        if (mIsRTL) {
            swipeLayout.setLeftSwipeEnabled(true);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
        } else {
            swipeLayout.setRightSwipeEnabled(true);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView.findViewById(R.id.bottom_wrapper));

        }

        // Rows are recycled, so earlier listeners are dropped first; without this each rebind
        // would add one more listener to the same layout.
        swipeLayout.removeAllSwipeListener();
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Swallow touches on the row while the delete action is revealed
                itemRootLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores normal touch handling once the delete panel is hidden again.
                itemRootLayout.setOnTouchListener(null);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });


        // The click handler captures the position this row was bound at and deletes that index
        // from mWishlistArray.
        ViewGroup deleteHandler = convertView.findViewById(R.id.bottom_wrapper);
        deleteHandler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteWishlistItem(position);
            }
        });

        holder.itemName.setText(data.getName());
        // Currency sign prefixed to the localized form of the price, with the double narrowed to
        // float; with sign "$" and price 12.5 the text is "$" followed by formatNumber(12.5f).
        final String price = mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float) data.getPriceValue());

        holder.itemPrice.setText(price);

        // A blank thumbnail URL shows the placeholder image and hides the real image view.
        if(Utils.Strings.isBlankString(data.getThumbnailImage())) {
            holder.itemDefaultImage.setVisibility(View.VISIBLE);
            holder.itemImage.setVisibility(View.GONE);
        } else {
            holder.itemDefaultImage.setVisibility(View.GONE);
            holder.itemImage.setVisibility(View.VISIBLE);

            // The callback only sets the loaded bitmap; nothing is done on failure, so the view
            // keeps whatever it showed before.
            ImageLoader.getInstance().loadImage((ImageView) convertView.findViewById(R.id.catalog_item_image), data.getThumbnailImage(), new ImageLoaderCallbackWrapper() {
                @Override
                public void success(String url, ImageView view, Bitmap bitmap, int statusCode) {
                    view.setImageBitmap(bitmap);
                }
            });
        }

        // Out of stock dims the image, shows the translated label, hides the price and disables
        // add-to-cart. The else branch resets all four because a recycled row may still carry the
        // previous item's state.
        if (!data.hasStock()) {
            holder.itemImage.setAlpha(0.5f);
            holder.outOfStockLayout.setVisibility(View.VISIBLE);
            Utils.Strings.setTranslatedString(holder.outOfStockText, LMS_KEY_STORE_CART_ITEM_OUT_OF_STOCK, getFeedOverrideTranslation());
            holder.itemPrice.setVisibility(View.GONE);
            holder.addToCartIcon.setEnabled(false);
        } else {
            holder.itemImage.setAlpha(1.0f);
            holder.outOfStockLayout.setVisibility(View.GONE);
            holder.itemPrice.setVisibility(View.VISIBLE);
            holder.addToCartIcon.setEnabled(true);
        }

        // Opens the wishlist-to-cart dialog for this row with an initial quantity of 1.
        holder.addToCartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerificationDialog verificationDialog = new VerificationDialog(getActivity(), R.style.verificationDialogStyle, data,
                        null, getFeedOverrideTranslation(), 1, mPaymentProviderJson,
                        VerificationDialog.VerificationDialogType.WishlistToCart, mCurrencySign, new VerificationDialog.VerificationButtonsListener() {
                    @Override
                    public void OnPositiveButtonClicked(IStorePageData.IStoreItemVariant selectedVariant, int quantity) { // buy now
                        // Buy now: mQuantity and mEntry are set before startBuyProcess, which
                        // reads mQuantity, and before sendInternalMessage, which reads mEntry.
                        mQuantity = quantity;
                        mEntry = data;
                        // Checkout targets the selected variant when one was chosen, otherwise the
                        // item itself.
                        if(selectedVariant != null) {
                            startBuyProcess(selectedVariant);
                        } else {
                            startBuyProcess(data);
                        }
                    }

                    @Override
                    public void OnNegativeButtonClicked(IStorePageData.IStoreItemVariant selectedVariant, int quantity) {
                        // Add to cart
                        if(data.getOptions() != null && data.getOptions().size() > 0) {
                            String variantSpec = mController.buildVariantText(selectedVariant, data);
                            mController.saveCartItem(data, selectedVariant, quantity, variantSpec, getActivity());
                        } else {
                            mController.saveCartItem(data, null, quantity, "", getActivity());
                        }


                        // Moving to the cart: the item is removed from the wishlist after it is
                        // saved to the cart, then the usage is logged, the cart badge is updated
                        // and the list reloads.
                        mController.removeItemFromWishlist(data.getId(), getActivity());

                        Utils.Usages.sendListInteractionUsage(2,
                                data.getId(),
                                mController.getWishlistUuid(mController.getActiveFeed().getCollectionId()),
                                0,
                                2,
                                1,
                                mController.getWishlistUuid(mPageId), false, mController.getWishlistSize(getActivity()) == 0);

                        mController.updateCartBadge(Injector.getInstance().inject(IPageEnvironment.class), getActivity());

                        refreshData(false);
                    }
                });

                verificationDialog.show();
            }
        });
        LayoutApplier.getInstance().applyColors(convertView);
    }

    private void startBuyProcess(IStorePageData.IStoreBaseFeedItemData entry) {
        // A null entry does nothing.
        if(entry != null) {
            try {
                mCurrentEntry = entry;
                // Registers this fragment before the browser opens so the checkout's callback URL
                // reaches sendInternalMessage, whose finally block unregisters it.
                ECommerceManager.getInstance().setImplementer(WISHLIST_RESPONDER, this);

                IServiceMap serviceMap = Injector.getInstance().inject(IServiceMap.class);
                IServiceMap.IServiceMapEntry serviceEntry = serviceMap.getServiceEntry(STORE_CHECKOUT_BUYNOW);

                JSONObject params = new JSONObject();
                params.put(PRODUCT_ID_KEY, entry.getId());
                params.put(GLOBAL_APP_ID_KEY,
                        AppEngine.getInstance().getAppId());
                // A provider on the item overrides the page-level provider passed in at
                // construction.
                JSONObject itemProviderJson = entry.getPaymentProviderJson();
                params.put(PROVIDER_KEY,
                        itemProviderJson == null ? mPaymentProviderJson : itemProviderJson);


                JSONObject purchaseParams = new JSONObject();
                purchaseParams.put(QUANTITY_KEY, mQuantity);
                // Adds the success and failure callback URLs next to the quantity.
                addResultParams(purchaseParams);

                params.put(PURCHASE_PARAMS_KEY, purchaseParams);

                // The checkout URL comes from the buy-now service entry filled with params, which
                // include productId, globalAppId, provider and purchaseParams.
                String url = UrlGenerator.getInstance().generateUrl(serviceEntry.getUrl(), params);

                Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, mCurrentEntry.getId());
                // Logs the start of a purchase with status 0; sendInternalMessage later logs
                // status 1 on success and 2 on any other result.
                Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(17).status(0)
                        .paymentType(1).itemId(entry.getId())
                        .providerType(params.getJSONObject(PROVIDER_KEY).optInt(TYPE_KEY))
                        .providerId(params.getJSONObject(PROVIDER_KEY).optString(PROVIDER_ID_KEY)).build());
            } catch (Exception exception) {
                // Any exception, such as a missing service entry or a JSON error, is logged, and
                // the browser is not opened if the failure comes before that call.
                Utils.Log.e("StoreDetailsFragment", "startBuyProcess", exception);
            }
        }
    }

    private void addResultParams(JSONObject params) {
        try {
            Uri.Builder successNotificationBuilder = new Uri.Builder();
            successNotificationBuilder.scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", WISHLIST_RESPONDER).appendQueryParameter("result","success");
            Uri.Builder failNotificationBuilder = new Uri.Builder();
            failNotificationBuilder.scheme("cimp").authority("shouldclose").appendQueryParameter("key_name", WISHLIST_RESPONDER).appendQueryParameter("result","fail");
            params.put(SUCCESS_URL_KEY, successNotificationBuilder.build().toString());
            params.put(FAIL_URL_KEY, failNotificationBuilder.build().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean sendInternalMessage(String url) {
        try {
            Uri uri = Uri.parse(url);
            String result = uri.getQueryParameter("result");

            if (result.equals(SUCCESS_KEY)) {

                // When resumed, the bought item leaves the wishlist and the success screen opens
                // at once; otherwise onResume does both later.
                if (mResumed) {
                    mController.removeItemFromWishlist(mEntry.getId(), getActivity());
                    Utils.Usages.sendListInteractionUsage(2,
                            mCurrentEntry.getId(),
                            mController.getWishlistUuid(mController.getActiveFeed().getCollectionId()),
                            0,
                            2,
                            1,
                            mController.getWishlistUuid(mPageId), false, mController.getWishlistSize(getActivity()) == 0);

                    mController.openSuccessFragment(getActivity(), mCurrentEntry, true, mEntry);
                } else {
                    mNeedToOpenSuccessFragment = true;
                }

                Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(17).status(1)
                        .paymentType(1).itemId(mCurrentEntry.getId())
                        .providerType(mCurrentEntry.getPaymentProviderJson().optInt(TYPE_KEY))
                        .providerId(mCurrentEntry.getPaymentProviderJson().optString(PROVIDER_ID_KEY)).build());

            } else {
                Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(17).status(2)
                        .paymentType(1).itemId(mCurrentEntry.getId())
                        .providerType(mCurrentEntry.getPaymentProviderJson().optInt(TYPE_KEY))
                        .providerId(mCurrentEntry.getPaymentProviderJson().optString(PROVIDER_ID_KEY)).build());
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            ECommerceManager.getInstance().setImplementer(WISHLIST_RESPONDER, null);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ECommerceManager is refreshed on every resume, before any deferred success is handled.
        ECommerceManager.getInstance().refresh();
        // Completes a success that arrived while paused, using the mEntry and mCurrentEntry stored
        // when the purchase started, then clears the flag so it runs once.
        if (mNeedToOpenSuccessFragment) {
            mController.getActiveFeed().getFeedItem(0).setCollectionId(mWishlistArray.get(0).getId());

            mController.removeItemFromWishlist(mEntry.getId(), getActivity());
            Utils.Usages.sendListInteractionUsage(2,
                    mCurrentEntry.getId(),
                    mController.getWishlistUuid(mController.getActiveFeed().getCollectionId()),
                    0,
                    2,
                    1,
                    mController.getWishlistUuid(mPageId), false, mController.getWishlistSize(getActivity()) == 0);
            mController.openSuccessFragment(getActivity(), mCurrentEntry, true, mEntry);
            mNeedToOpenSuccessFragment = false;
        }
        mResumed = true;
        // Later resumes reload the list to reflect wishlist and cart changes made while the
        // fragment was hidden.
        if (!mFirstTimeResume) {

            refreshData(false);
        }
        mFirstTimeResume = false;

    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, success results are deferred to the next onResume.
        mResumed = false;
    }

    @Override
    public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int controllerType) {
        // The argument is ignored; navigation type 5 is always requested.
        return super.getFeedNavigation(5);
    }

    @Override
    public AdapterController.AdapterDataSource.OnDataCompletionHandler<IStorePageData.IStoreFeedData> getDataHandler() {
        return new AdapterController.AdapterDataSource.OnDataCompletionHandler<IStorePageData.IStoreFeedData>() {
            @Override
            public void handleData(BaseAdapter baseAdapter, IStorePageData.IStoreFeedData feed) {
                // Re-reads the file on every data delivery, so removals made through the
                // controller are picked up.
                mWishlistId = "wishlist-" + mPageId;
                mWishlistArray = (ArrayList<IWishlistItem>) Utils.FileManager.getObjectFromFile(mWishlistId, mContext);

                ArrayList<IWishlistItem> wishlistInFeedOrder = new ArrayList<>();
                if ( mWishlistArray != null )
                {
                    IStorePageData.IStoreFeedItemData itemData;
                    // Walks the feed and keeps the first wishlist match for each feed item, so the
                    // result follows feed order and drops wishlist entries missing from the feed.
                    // For example, feed [B, A, C] with wishlist [A, B, X] gives [B, A].
                    for (int i = 0; i < feed.getFeedItemsCount(); i++) {
                        itemData = feed.getFeedItem(i);
                        for ( IWishlistItem wishlistItem : mWishlistArray )
                        {
                            if (itemData.getId().equals(wishlistItem.getId()))
                            {
                                wishlistInFeedOrder.add(wishlistItem);
                                break;
                            }
                        }
                    }
                }

                // The feed is resorted and the adapter notified before the reordered list is
                // stored.
                feed.refreshFeedSorting();
                baseAdapter.notifyDataSetChanged();

                mWishlistArray = wishlistInFeedOrder;
                // The reordered list, possibly empty, is written back, so entries not found in the
                // feed are also removed from the file.
                Utils.FileManager.saveObjectToFile(mWishlistId, mWishlistArray, getActivity());
            }
        };
    }

    @Override
    public boolean isActive() {
        // Always reports active.
        return true;
    }
}
