/*
 * Builds an alert dialog in code: a title, a price line, a radio group of the product's options
 * and a quantity picker. Both buttons report the checked option and the picked quantity to the
 * listener. The positive button is labelled buy now and the negative one add to cart; what follows
 * is up to the listener.
 */
package com.zalnovio.app.pages.store;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.store.data.IStorePageData;

import org.json.JSONObject;

import java.util.List;

/** Asks how to take a product: its name and price, a variant when it has options, the quantity; buy now or add to cart. */
public class VerificationDialog extends AlertDialog {

    private static final String LMS_KEY_BUY_NOW = "{$StoreBuyNow}";
    private static final String LMS_KEY_ADD_TO_CART = "{$StoreAddToCart}";

    public enum VerificationDialogType { WishlistToCart }

    public interface VerificationButtonsListener {
        void OnPositiveButtonClicked(IStorePageData.IStoreItemVariant selectedVariant, int quantity);

        void OnNegativeButtonClicked(IStorePageData.IStoreItemVariant selectedVariant, int quantity);
    }

    public VerificationDialog(Context context, int themeResId, IStorePageData.IStoreFeedItemData item,
                              IStorePageData.IStoreItemVariant selectedVariant, JSONObject translation, int quantity,
                              JSONObject paymentProvider, VerificationDialogType type, String currencySign,
                              final VerificationButtonsListener listener) {
        super(context, themeResId);
        setTitle(item.getName());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.UI.convertDpToPx(16);
        content.setPadding(padding, padding, padding, padding);
        TextView price = new TextView(context);
        price.setText(currencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float) item.getPriceValue()));
        content.addView(price);
        final List<IStorePageData.IStoreItemVariant> options = item.getOptions();
        final RadioGroup variants = new RadioGroup(context);
        // A null options list adds no buttons, leaving the group empty so selected returns null.
        for (int i = 0; options != null && i < options.size(); i++) {
            RadioButton option = new RadioButton(context);
            // Each button needs its own id so RadioGroup.check and getCheckedRadioButtonId can
            // tell them apart.
            option.setId(View.generateViewId());
            option.setText(options.get(i).getName());
            variants.addView(option);
            // With no preset variant the first option is checked. Otherwise the option with the
            // same id is checked, and if none has that id nothing is checked.
            if (selectedVariant == null ? i == 0 : options.get(i).getId().equals(selectedVariant.getId())) {
                variants.check(option.getId());
            }
        }
        content.addView(variants);
        final NumberPicker count = new NumberPicker(context);
        count.setMinValue(1);
        // The upper bound is the larger of stock and the preset quantity, so the preset value
        // fits: stock 0 and quantity 1 give a range of 1 to 1.
        count.setMaxValue(Math.max(item.getStock(), quantity));
        count.setValue(quantity);
        content.addView(count);
        setView(content);
        setButton(BUTTON_POSITIVE, Utils.Strings.getTranslatedText(LMS_KEY_BUY_NOW, translation),
                (dialog, which) -> listener.OnPositiveButtonClicked(selected(variants, options), count.getValue()));
        setButton(BUTTON_NEGATIVE, Utils.Strings.getTranslatedText(LMS_KEY_ADD_TO_CART, translation),
                (dialog, which) -> listener.OnNegativeButtonClicked(selected(variants, options), count.getValue()));
    }

    private static IStorePageData.IStoreItemVariant selected(RadioGroup variants, List<IStorePageData.IStoreItemVariant> options) {
        // Maps the checked button back to its option by child position, which holds because the
        // buttons were added in the order of options and are the group's only children. With none
        // checked the id is View.NO_ID, findViewById returns null and indexOfChild gives -1, so
        // the result is null.
        int index = variants.indexOfChild(variants.findViewById(variants.getCheckedRadioButtonId()));
        return options == null || index < 0 ? null : options.get(index);
    }
}
