package com.zalnovio.app.pages.store.data;

import com.zalnovio.app.pages.data.IPageData;

import org.json.JSONObject;

import java.util.List;

/** The store page: its products (the page's contents), collection id, currency sign and payment provider. */
public interface IStorePageData extends IPageData<IStorePageData.IStoreFeedItemData> {

    String getCollectionId();

    String getCurrencySign();

    JSONObject getPaymentProvider();

    JSONObject getFeedOverrideTranslation();

    /** The products a list shows. */
    interface IStoreFeedData {
        IStoreFeedItemData getFeedItem(int index);

        String getCollectionId();

        int getFeedItemsCount();

        /** Takes the feed's items anew from what it shows. */
        void refreshFeedSorting();
    }

    /** What can be bought: a product or one of its variants. */
    interface IStoreBaseFeedItemData {
        String getId();

        String getName();

        JSONObject getPaymentProviderJson();
    }

    interface IStoreFeedItemData extends IStoreBaseFeedItemData {
        double getPriceValue();

        String getThumbnailImage();

        int getStock();

        default boolean hasStock() {
            return getStock() > 0;
        }

        List<IStoreItemVariant> getOptions();

        void setCollectionId(String collectionId);
    }

    interface IStoreItemVariant extends IStoreBaseFeedItemData {
    }
}
