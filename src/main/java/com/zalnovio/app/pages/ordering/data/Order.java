/*
 * Holds one checkout's choices, filled in step by step by the ordering screens and read by the
 * checkout page request. Its id is random and fixed per instance, so clearing a paid order and
 * making a new one gives a new id.
 */
package com.zalnovio.app.pages.ordering.data;

import java.util.UUID;

/** The order being checked out: delivery or take-away, the customer's details and the chosen payment provider. */
public class Order {

    /**
     * The payment type while none is chosen, and after clearPaymentProvider.
     */
    public static final int NO_PAYMENT_PROVIDER = -1;

    /**
     * Sent as orderId with the checkout page request.
     */
    private final String mId = UUID.randomUUID().toString();
    private final String mCurrencySign;
    private boolean mTakeAway;
    private String mName;
    private String mPhone;
    private String mAddress;
    /**
     * Stays NO_PAYMENT_PROVIDER until setPaymentProviderType is called; the checkout request sends
     * it as it is.
     */
    private int mPaymentProviderType = NO_PAYMENT_PROVIDER;
    private String mPaymentProviderId;

    public Order(String currencySign) {
        mCurrencySign = currencySign;
    }

    public String getId() {
        return mId;
    }

    public String getCurrencySign() {
        return mCurrencySign;
    }

    public boolean isTakeAway() {
        return mTakeAway;
    }

    public void setTakeAway(boolean takeAway) {
        mTakeAway = takeAway;
    }

    public String getName() {
        return mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getAddress() {
        return mAddress;
    }

    /** The delivery details; the address is null for take-away. */
    public void setDeliveryDetails(String name, String phone, String address) {
        mName = name;
        mPhone = phone;
        mAddress = address;
    }

    /** 1 = credit card, 0 = PayPal, 3 = cash. */
    public int getPaymentProviderType() {
        return mPaymentProviderType;
    }

    public void setPaymentProviderType(int type) {
        mPaymentProviderType = type;
    }

    public String getPaymentProviderId() {
        return mPaymentProviderId;
    }

    public void setPaymentProviderId(String id) {
        mPaymentProviderId = id;
    }

    /**
     * Resets both provider fields together, so no id is left behind with an unset type.
     */
    public void clearPaymentProvider() {
        mPaymentProviderType = NO_PAYMENT_PROVIDER;
        mPaymentProviderId = null;
    }
}
