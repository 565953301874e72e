package com.zalnovio.app.pages.ordering.data;

import com.google.gson.annotations.SerializedName;

/** A payment provider the ordering page offers (credit card via Stripe, PayPal or cash). */
public class OrderingPaymentProvider {

    @SerializedName("providerId")
    private String mProviderId;

    public String getProviderId() {
        return mProviderId;
    }
}
