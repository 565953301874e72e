/*
 * Declares the store steps that StoreController implements: wishlist and cart files keyed by page
 * id, product details, the cart summary and the thank-you screen.
 */
package com.zalnovio.app.pages.store;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.store.data.IStorePageData;

import org.json.JSONObject;

/** The store page's steps: wishlist, cart, product details and the purchase's thank-you. */
public interface IStoreController {

    void openCartFeed(FragmentActivity activity, JSONObject paymentProvider, String currencySign);

    void updateCartBadge(IPageEnvironment environment, FragmentActivity activity);

    void openDetailsFragment(IStorePageData.IStoreFeedItemData item, FragmentActivity activity);

    IStorePageData.IStoreFeedData getActiveFeed();

    /**
     * Builds the wishlist file name from a page id.
     */
    String getWishlistUuid(String id);

    void setFeedAsWishlist(IStorePageData.IStoreFeedData feed);

    String getCartId(String pageId);

    String buildVariantText(IStorePageData.IStoreItemVariant variant, IStorePageData.IStoreFeedItemData item);

    /**
     * variant may be null, in which case StoreController stores the product's id for the cart
     * line.
     */
    void saveCartItem(IStorePageData.IStoreFeedItemData item, IStorePageData.IStoreItemVariant variant, int quantity,
                      String variantSpec, FragmentActivity activity);

    void removeItemFromWishlist(String itemId, FragmentActivity activity);

    int getWishlistSize(FragmentActivity activity);

    /**
     * purchased and wishlistEntry may be the same object; StoreController then shows the name
     * once.
     */
    void openSuccessFragment(FragmentActivity activity, IStorePageData.IStoreBaseFeedItemData purchased,
                             boolean addToBackStack, IStorePageData.IStoreBaseFeedItemData wishlistEntry);
}
