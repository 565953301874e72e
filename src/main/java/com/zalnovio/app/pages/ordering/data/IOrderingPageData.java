package com.zalnovio.app.pages.ordering.data;

import com.zalnovio.app.pages.data.IPageData;

import org.json.JSONObject;

/** An ordering page: its contents are the checkout feeds (shipping price, currency sign, payment providers). */
public interface IOrderingPageData extends IPageData<IOrderingPageData.IOrderingFeedData> {

    interface IOrderingFeedData {
        double getShippingPrice();

        String getCurrencySign();

        JSONObject getCustomTranslation();

        /** Null when the page offers no credit card payment; so the other two. */
        OrderingPaymentProvider getStripePaymentProvider();

        OrderingPaymentProvider getPaypalPaymentProvider();

        OrderingPaymentProvider getCashPaymentProvider();
    }
}
