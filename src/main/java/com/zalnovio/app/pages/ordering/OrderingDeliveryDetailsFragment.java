/*
 * Shows the delivery details form of the ordering checkout and writes it into the controller's
 * shared Order. Hints come from the active feed's custom translation, and the address field is
 * hidden for take-away. The continue button stores name, phone and address, then asks the
 * controller for the payment options step, added to the back stack.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.data.Order;

import org.json.JSONObject;

/** Ordering step for the delivery details: name and phone, and the address unless the order is take-away. */
public class OrderingDeliveryDetailsFragment extends ConduitFragment {

    private static final String LMS_NAME = "{$OrderingNameHint}";
    private static final String LMS_PHONE = "{$OrderingPhoneHint}";
    private static final String LMS_ADDRESS = "{$OrderingAddressHint}";
    private static final String LMS_CONTINUE = "{$OrderingContinue}";

    private final IOrderingController mController;

    public OrderingDeliveryDetailsFragment(IOrderingController controller) {
        this.mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ordering_delivery_details_layout, container, false);
        // The translation is null when the page has no active feed, and getTranslatedText then
        // receives null for it.
        JSONObject translation = mController.getActiveFeed() != null ? mController.getActiveFeed().getCustomTranslation() : null;
        // getOrder creates the order if none exists, so this view and the later steps share one
        // object.
        final Order order = mController.getOrder(getActivity());

        final EditText name = rootView.findViewById(R.id.delivery_name);
        final EditText phone = rootView.findViewById(R.id.delivery_phone);
        final EditText address = rootView.findViewById(R.id.delivery_address);
        name.setHint(Utils.Strings.getTranslatedText(LMS_NAME, translation));
        phone.setHint(Utils.Strings.getTranslatedText(LMS_PHONE, translation));
        address.setHint(Utils.Strings.getTranslatedText(LMS_ADDRESS, translation));
        // Take-away is read when the view is built, and the click handler reads it again.
        address.setVisibility(order.isTakeAway() ? View.GONE : View.VISIBLE);

        TextView next = rootView.findViewById(R.id.delivery_continue);
        Utils.Strings.setTranslatedString(next, LMS_CONTINUE, translation);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For take-away the address is stored as null, whatever the hidden field holds, as
                // Order documents.
                order.setDeliveryDetails(name.getText().toString(), phone.getText().toString(),
                        order.isTakeAway() ? null : address.getText().toString());
                mController.openNextFragment(getActivity(), IOrderingController.FragmentType.PAYMENT_OPTIONS, true);
            }
        });

        // applyColors runs on the whole built tree, so it covers every view set up above.
        LayoutApplier.getInstance().applyColors(rootView);
        return rootView;
    }
}
