/*
 * Shows the ordering payment step, listing only the payment methods that the controller's active
 * feed offers. Any earlier payment choice on the order is cleared first, and all three option rows
 * start hidden. A row becomes visible, gets its translated label and gets a listener only when the
 * feed returns a provider for it. Choosing a row stores a numeric provider type and the provider's
 * id on the order, then asks the controller to open the next step. With no active feed, no option
 * row is shown.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;

import org.json.JSONObject;

/**
 * Ordering step for choosing a payment option
 */
public class OrderingPaymentOptionsFragment extends ConduitFragment {
		
	private static final String LMS_CREDIT_CARD = "{$OrderingCreditCardTitle}";
	private static final String LMS_PAY_PAL = "{$OrderingPayPalTitle}";
	private static final String LMS_CASH = "{$OrderingCashTitle}";
	public static final String LMS_CHOOSE_PAYMENT = "{$OrderingChoosePaymentTitle}";
	
	private final IOrderingController mController;
	private Order mOrder;

	public OrderingPaymentOptionsFragment(IOrderingController controller) {
		this.mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		
		View rootView = inflater.inflate(isRtl ? R.layout.ordering_payment_options_layout_rtl : R.layout.ordering_payment_options_layout, container, false);
		
		JSONObject translation = getFeedOverrideTranslation();
		
		// Unlike the delivery step, the order is used here without a null check, both for clearing
		// and later from the click listeners.
		mOrder = mController.getOrder(getActivity());
		// Clearing here means returning to this step starts with no provider set until the user
		// taps one of the rows.
		mOrder.clearPaymentProvider();
		
		OrderingHeaderLayout headerLayout = rootView.findViewById(R.id.ordering_header_layout);
		// Tells the shared header which step of the flow is current.
		headerLayout.setStep(IOrderingController.Step.PAYMENT);
		
		TextView title = rootView.findViewById(R.id.title);
		Utils.Strings.setTranslatedString(title, LMS_CHOOSE_PAYMENT, translation);
				
		View creditCard = rootView.findViewById(R.id.credit_card_layout);
		View paypal = rootView.findViewById(R.id.paypal_layout);
		View cash = rootView.findViewById(R.id.cash_layout);

		// Hidden by default; each row is shown again only in the matching branch below, so a
		// method the feed lacks never appears.
		creditCard.setVisibility(View.GONE);
		paypal.setVisibility(View.GONE);
		cash.setVisibility(View.GONE);
		
		//Show payment options
		
		IOrderingPageData.IOrderingFeedData feed = mController.getActiveFeed();
		if(feed != null) {
            // Provider types: 1 = credit card, 0 = PayPal, 3 = cash
            OrderingPaymentProvider stripeProvider = feed.getStripePaymentProvider();
            if (stripeProvider != null) {
                creditCard.setVisibility(View.VISIBLE);
                TextView creditCardText = rootView.findViewById(R.id.credit_card);
                Utils.Strings.setTranslatedString(creditCardText, LMS_CREDIT_CARD, translation);
                // The listener captures the provider id read now, so a later change on the feed
                // does not reach an already built row.
                creditCard.setOnClickListener(createClickListener(1, stripeProvider.getProviderId()));
            }

            OrderingPaymentProvider paypalProvider = feed.getPaypalPaymentProvider();
            if (paypalProvider != null) {
                paypal.setVisibility(View.VISIBLE);
                TextView paypalText = rootView.findViewById(R.id.paypal);
                Utils.Strings.setTranslatedString(paypalText, LMS_PAY_PAL, translation);
                paypal.setOnClickListener(createClickListener(0, paypalProvider.getProviderId()));
            }

            OrderingPaymentProvider cashProvider = feed.getCashPaymentProvider();
            if (cashProvider != null) {
                cash.setVisibility(View.VISIBLE);
                TextView cashText = rootView.findViewById(R.id.cash);
                Utils.Strings.setTranslatedString(cashText, LMS_CASH, translation);
                cash.setOnClickListener(createClickListener(3, cashProvider.getProviderId()));
            }
		}
		
		LayoutApplier.getInstance().applyColors(rootView);
		
		return rootView;
	}

	/**
	 * Captures the type code and provider id for one row; on a tap it writes both to the order
	 * held by this fragment and then moves on.
	 */
	private View.OnClickListener createClickListener(final int type, final String providerId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder.setPaymentProviderType(type);
                mOrder.setPaymentProviderId(providerId);
                // Navigation happens only after both values are set, so the next step can read a
                // complete choice.
                openPaymentFragment();
            }
        };
    }
	
	private void openPaymentFragment() {
        // All three payment types lead to the same next fragment type; the stored provider type is
        // the only thing that tells them apart.
        mController.openNextFragment(getActivity(), IOrderingController.FragmentType.CREDIT_CARD_INFORMATION, false);
	}
	
	/**
	 * Returns null when there is no active feed, in which case the label lookups receive no custom
	 * translation.
	 */
	private JSONObject getFeedOverrideTranslation() {
        JSONObject jsonResult = null;

        IOrderingPageData.IOrderingFeedData feed = mController.getActiveFeed();
        if (feed != null) {
            jsonResult = feed.getCustomTranslation();
        }
        return jsonResult;
    }

}
