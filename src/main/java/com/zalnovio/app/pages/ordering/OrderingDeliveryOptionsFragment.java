/*
 * Shows the ordering step where the customer picks delivery or take-out, with both labels taken
 * from translation keys and the active feed's custom translation. When the feed's shipping price
 * is above zero, the delivery label gets the price appended in a smaller, tinted style. Tapping
 * either option records the choice on the order the controller returns, if one exists, and asks
 * the controller to open the delivery details step. The controller is given at construction, and
 * the view relies on it for the order, the feed and navigation.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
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

import org.json.JSONObject;

public class OrderingDeliveryOptionsFragment extends ConduitFragment {
	
	public static final String LMS_CHOOSE_DELIVERY = "{$OrderingChooseDeliveryTitle}";
	private static final String LMS_DELIVERY = "{$OrderingDeliveryTitle}";
	
	private final IOrderingController mController; 
	private Order mOrder;
	
	public OrderingDeliveryOptionsFragment(IOrderingController controller) {
		this.mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The right-to-left flag only picks which of the two layout files is inflated; the code
		// below looks up the same view ids in either one.
		final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		
		View rootView = inflater.inflate(isRtl ? R.layout.ordering_choose_delivery_layout_rtl : R.layout.ordering_choose_delivery_layout, container, false);
		
		JSONObject translation = getFeedOverrideTranslation();
		
		// Kept in a field so the click listeners below read the order held when the view was
		// built; it may be null, and both listeners check for that.
		mOrder = mController.getOrder(getActivity());
		
		// Falls back to a dollar sign when there is no order, so the price suffix can still be
		// built.
		String currencySign = mOrder != null ? mOrder.getCurrencySign() : "$";	
		
		TextView headerText = rootView.findViewById(R.id.title);
		Utils.Strings.setTranslatedString(headerText, LMS_CHOOSE_DELIVERY, translation);
		
		TextView delivery = rootView.findViewById(R.id.delivery);
		String deliveryText = Utils.Strings.getTranslatedText(LMS_DELIVERY, translation);
		SpannableString deliverySS = new SpannableString(deliveryText);
		// With no active feed the price counts as zero, so no suffix is added and the label shows
		// only the translated text.
		double shippingPrice = mController.getActiveFeed() != null ? mController.getActiveFeed().getShippingPrice() : 0;
		if (shippingPrice > 0) {
			// For example, a shipping price of 4.5 with sign "$" gives " (+$4.50)"; "%.2f" always
			// prints two decimals, rounding as needed.
			String shippingPriceText = " (+" + currencySign + String.format("%.2f", shippingPrice) + ")";
			deliverySS = new SpannableString(deliveryText + shippingPriceText);
			// Starting one past the label skips the leading space, so for "Delivery" (length 8)
			// plus " (+$4.50)" the styled range runs from index 9 to 17 and covers "(+$4.50)".
			int switchIndex = deliveryText.length() + 1;
			int switchLen = deliverySS.length();
			int sizeOption0 = this.getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_0);
			int textColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subTxt", "default");
			// Exclusive on both ends, so text inserted at either edge of the price range later
			// would not take on its color or size.
			deliverySS.setSpan(new ForegroundColorSpan(textColor), switchIndex, switchLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			deliverySS.setSpan(new AbsoluteSizeSpan(sizeOption0), switchIndex, switchLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		delivery.setText(deliverySS);
		delivery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOrder != null) mOrder.setTakeAway(false);
				mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_DETAILS, false);
			}
		});
		
		TextView takeOut = rootView.findViewById(R.id.take_out);
		Utils.Strings.setTranslatedString(takeOut, "{$OrderingTakeOutTitle}", translation);
		takeOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOrder != null) mOrder.setTakeAway(true);
				mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_DETAILS, false);
			}
		});
		
		LayoutApplier.getInstance().applyColors(rootView);
		
		return rootView;
	}

    /**
     * Returns the active feed's custom translation, or null when the controller has no active
     * feed.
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
