package com.zalnovio.app.pages.ordering;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;

/** The ordering checkout: its current order, its feed and its next screens. */
public interface IOrderingController {

    /** The checkout steps shown by OrderingHeaderLayout, with the title of each. */
    enum Step {
        DELIVERY(OrderingDeliveryOptionsFragment.LMS_CHOOSE_DELIVERY),
        PAYMENT(OrderingPaymentOptionsFragment.LMS_CHOOSE_PAYMENT);

        public final String lmsTitle;

        Step(String lmsTitle) {
            this.lmsTitle = lmsTitle;
        }
    }

    enum FragmentType {
        DELIVERY_DETAILS,
        PAYMENT_OPTIONS,
        CREDIT_CARD_INFORMATION
    }

    /** The order being checked out; a new one when there is none. */
    Order getOrder(FragmentActivity activity);

    IOrderingPageData.IOrderingFeedData getActiveFeed();

    void openNextFragment(FragmentActivity activity, FragmentType type, boolean addToBackStack);
}
