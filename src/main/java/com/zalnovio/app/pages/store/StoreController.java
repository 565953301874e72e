/*
 * Backs the store page with two per-page files: a wishlist file holding IWishlistItem entries, and
 * a cart file holding a JSON array saved as text. The active feed, a WishlistFeed by default, is
 * rebuilt on each loadFeed from the page's products whose ids are in the wishlist, and reaches the
 * list through the AdapterDataSource methods. saveCartItem appends cart lines, updateCartBadge
 * counts them for the cart action's badge, and openCartFeed lists them. Details and thank-you use
 * the same StoreInfoFragment of text lines. The last activity seen by renderUI or loadFeed is kept
 * for file reads that get no activity argument.
 */
package com.zalnovio.app.pages.store;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedData;
import com.zalnovio.app.pages.store.data.IStorePageData.IStoreFeedItemData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The store page: the wishlist (the page's products saved in the wishlist file), the cart (its own file) and their screens. */
public class StoreController extends BasePageController<IStorePageData>
        implements IStoreController, AdapterController.AdapterDataSource<IStoreFeedData, IStoreFeedItemData> {

    /**
     * Id of the page environment action whose badge shows the number of cart lines.
     */
    private static final int CART_ACTION_ID = 14;
    /**
     * Translation keys, resolved against the page's feed override translation.
     */
    private static final String LMS_KEY_CART_IS_EMPTY = "{$StoreCartIsEmpty}";
    private static final String LMS_KEY_IN_STOCK = "{$StoreInStock}";
    private static final String LMS_KEY_THANK_YOU = "{$StorePurchaseThankYou}";

    /**
     * Read by getPageFragment and WishlistFeed.refreshFeedSorting; it is null until renderUI or
     * loadFeed has run.
     */
    private FragmentActivity mActivity;
    private IStoreFeedData mActiveFeed = new WishlistFeed();

    public StoreController(IPageData<?> data) {
        super(data);
    }

    @Override
    protected boolean renderUI(FragmentActivity hostActivity, int index) {
        // Stored before delegating, so anything that reads mActivity while the page renders sees
        // this host.
        mActivity = hostActivity;
        return super.renderUI(hostActivity, index);
    }

    @Override
    public Fragment getPageFragment() {
        return new StoreWishlistFragment(this, pageData.getId(), mActivity, pageData.getCollectionId(),
                pageData.getCurrencySign(), pageData.getPaymentProvider());
    }

    @Override
    public void loadFeed(FragmentActivity activity, boolean refresh, CallBack<IStoreFeedData> callback) {
        // The refresh flag is not used. The active feed is rebuilt from the wishlist file on every
        // load and handed back at once through success.
        mActivity = activity;
        mActiveFeed.refreshFeedSorting();
        callback.success(mActiveFeed);
    }

    @Override
    public int getItemsCount(IStoreFeedData feed) {
        return feed.getFeedItemsCount();
    }

    @Override
    public IStoreFeedItemData getItem(IStoreFeedData feed, int index) {
        return feed.getFeedItem(index);
    }

    @Override
    public void setCurrentItem(int index) {
    }

    @Override
    public JSONObject getFeedOverrideTranslation() {
        return pageData.getFeedOverrideTranslation();
    }

    @Override
    public IStoreFeedData getActiveFeed() {
        return mActiveFeed;
    }

    @Override
    public void setFeedAsWishlist(IStoreFeedData feed) {
        // Replaces the active feed with any feed; the next loadFeed refreshes that feed instead.
        mActiveFeed = feed;
    }

    @Override
    public String getWishlistUuid(String id) {
        // A page id "42" gives "wishlist-42", and getCartId gives "cart-42", so each page has its
        // own files.
        return "wishlist-" + id;
    }

    @Override
    public String getCartId(String pageId) {
        return "cart-" + pageId;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<IWishlistItem> getWishlist(FragmentActivity activity) {
        Object wishlist = Utils.FileManager.getObjectFromFile(getWishlistUuid(pageData.getId()), activity);
        // A missing file reads as a new empty list, so callers can size it or remove from it
        // without a null check.
        return wishlist == null ? new ArrayList<>() : (ArrayList<IWishlistItem>) wishlist;
    }

    @Override
    public int getWishlistSize(FragmentActivity activity) {
        return getWishlist(activity).size();
    }

    @Override
    public void removeItemFromWishlist(String itemId, FragmentActivity activity) {
        ArrayList<IWishlistItem> wishlist = getWishlist(activity);
        // Drops every entry with this id, so duplicates go together; the list is saved back even
        // when nothing matched.
        wishlist.removeIf(item -> item.getId().equals(itemId));
        Utils.FileManager.saveObjectToFile(getWishlistUuid(pageData.getId()), wishlist, activity);
    }

    /** The cart's lines: {id, name, variant, quantity, price}. */
    private JSONArray getCart(FragmentActivity activity) {
        try {
            Object cart = Utils.FileManager.getObjectFromFile(getCartId(pageData.getId()), activity);
            // The cart is saved as JSON text; a missing file and text that does not parse both
            // give an empty cart.
            return cart == null ? new JSONArray() : new JSONArray((String) cart);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    @Override
    public void saveCartItem(IStoreFeedItemData item, IStorePageData.IStoreItemVariant variant, int quantity,
                             String variantSpec, FragmentActivity activity) {
        try {
            // Each call appends a new line, even for an id already in the cart. The line's id is
            // the variant's when one is given, otherwise the product's, while the name and price
            // stay the product's.
            JSONArray cart = getCart(activity).put(new JSONObject().put("id", (variant == null ? item : variant).getId())
                    .put("name", item.getName()).put("variant", variantSpec).put("quantity", quantity).put("price", item.getPriceValue()));
            Utils.FileManager.saveObjectToFile(getCartId(pageData.getId()), cart.toString(), activity);
        } catch (JSONException e) {
            // On a JSON error the cart file is left as it was.
            Utils.Log.e("StoreController", "saveCartItem", e);
        }
    }

    @Override
    public void updateCartBadge(IPageEnvironment environment, FragmentActivity activity) {
        IPageEnvironment.Action cartAction = environment.getAction(CART_ACTION_ID);
        // Counts lines, not quantities: lines with quantities 3 and 1 give the badge "2". An empty
        // cart passes null to clear the badge.
        int count = getCart(activity).length();
        if (cartAction != null) {
            cartAction.setBadge(count > 0 ? String.valueOf(count) : null);
        }
    }

    @Override
    public String buildVariantText(IStorePageData.IStoreItemVariant variant, IStoreFeedItemData item) {
        // An empty string means no variant, and openCartFeed then leaves out the parentheses.
        return variant == null ? "" : variant.getName();
    }

    private String price(double value, String currencySign) {
        // The currency sign comes straight before the number, which is narrowed to float for
        // formatting.
        return currencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float) value);
    }

    @Override
    public void openCartFeed(FragmentActivity activity, JSONObject paymentProvider, String currencySign) {
        JSONArray cart = getCart(activity);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.optJSONObject(i);
            String variant = line.optString("variant");
            // Name "Shirt", variant "Red", quantity 2 and price 9.5 make "Shirt (Red) x2", then
            // two spaces, then the sign and the formatted 19.
            lines.add(line.optString("name") + (variant.isEmpty() ? "" : " (" + variant + ")") + " x" + line.optInt("quantity")
                    + "  " + price(line.optDouble("price") * line.optInt("quantity"), currencySign));
        }
        // An empty cart still opens the screen, with the translated empty-cart text as its one
        // line.
        if (lines.isEmpty()) {
            lines.add(Utils.Strings.getTranslatedText(LMS_KEY_CART_IS_EMPTY, getFeedOverrideTranslation()));
        }
        Utils.Navigation.showOnContent(activity, new StoreInfoFragment(null, lines), false, true);
    }

    @Override
    public void openDetailsFragment(IStoreFeedItemData item, FragmentActivity activity) {
        // Lines are the name, the price with the page's currency sign, and the translated in-stock
        // label followed by the stock count.
        Utils.Navigation.showOnContent(activity, new StoreInfoFragment(item.getThumbnailImage(), List.of(item.getName(),
                price(item.getPriceValue(), pageData.getCurrencySign()),
                Utils.Strings.getTranslatedText(LMS_KEY_IN_STOCK, getFeedOverrideTranslation()) + " " + item.getStock())), false, true);
    }

    @Override
    public void openSuccessFragment(FragmentActivity activity, IStorePageData.IStoreBaseFeedItemData purchased,
                                    boolean addToBackStack, IStorePageData.IStoreBaseFeedItemData wishlistEntry) {
        List<String> lines = new ArrayList<>(List.of(Utils.Strings.getTranslatedText(LMS_KEY_THANK_YOU, getFeedOverrideTranslation()),
                wishlistEntry.getName()));
        // Compared by reference: the purchased name is added only when it is a different object
        // from the wishlist entry.
        if (purchased != wishlistEntry) {
            lines.add(purchased.getName());
        }
        Utils.Navigation.showOnContent(activity, new StoreInfoFragment(null, lines), false, addToBackStack);
    }

    /** The wishlist feed: the page's products whose ids stand in the wishlist file, in the page's order. */
    private class WishlistFeed implements IStoreFeedData {
        private final List<IStoreFeedItemData> mItems = new ArrayList<>();

        @Override
        public IStoreFeedItemData getFeedItem(int index) {
            return mItems.get(index);
        }

        @Override
        public String getCollectionId() {
            return pageData.getCollectionId();
        }

        @Override
        public int getFeedItemsCount() {
            return mItems.size();
        }

        @Override
        public void refreshFeedSorting() {
            // Wishlist ids are gathered first so the products can be checked against them in one
            // pass.
            List<String> ids = new ArrayList<>();
            for (IWishlistItem item : getWishlist(mActivity)) {
                ids.add(item.getId());
            }
            mItems.clear();
            IStoreFeedItemData product;
            // Walks the page's products by index until getContent returns null. Products keep the
            // page's order, and a repeated wishlist id adds its product once.
            for (int i = 0; (product = pageData.getContent(i)) != null; i++) {
                if (ids.contains(product.getId())) {
                    mItems.add(product);
                }
            }
        }
    }
}
