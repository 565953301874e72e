/*
 * Carries one analytics event as five int codes and two string ids, filled through the nested
 * Builder's chained setters. toString turns the record into one line of space-separated name=value
 * pairs, and that line is what the application's registered analytics sink logs.
 */
package com.zalnovio.app.Analytics;

/** One analytics record. */
public class AnalyticsBuilderObject {

    private int mCategory, mAction, mStatus, mPaymentType, mProviderType;
    private String mItemId, mProviderId;

    @Override
    public String toString() {
        return "category=" + mCategory + " action=" + mAction + " status=" + mStatus + " paymentType=" + mPaymentType
                + " itemId=" + mItemId + " providerType=" + mProviderType + " providerId=" + mProviderId;
    }

    public static class Builder {
        private final AnalyticsBuilderObject mRecord = new AnalyticsBuilderObject();

        public Builder category(int category) { mRecord.mCategory = category; return this; }
        public Builder action(int action) { mRecord.mAction = action; return this; }
        public Builder status(int status) { mRecord.mStatus = status; return this; }
        public Builder paymentType(int paymentType) { mRecord.mPaymentType = paymentType; return this; }
        public Builder itemId(String itemId) { mRecord.mItemId = itemId; return this; }
        public Builder providerType(int providerType) { mRecord.mProviderType = providerType; return this; }
        public Builder providerId(String providerId) { mRecord.mProviderId = providerId; return this; }

        /**
         * Returns the builder's own record rather than a copy, so setters called on the same
         * builder afterwards change a record that was already built.
         */
        public AnalyticsBuilderObject build() {
            return mRecord;
        }
    }
}
