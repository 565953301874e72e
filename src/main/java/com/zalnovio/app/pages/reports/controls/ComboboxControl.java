/*
 * Builds a report-form field from two stacked text views: the caption above, and the texts of the
 * selected items joined by commas below. Clicking the field opens ComboboxDialog with the caption,
 * the items, the current values and the app's right-to-left flag. The dialog's OK callback turns
 * the chosen items back into values and passes them to setSelectedValues, which both stores them
 * and rewrites the shown text. ComboBoxItem carries a value and a display text through a Parcel
 * into the dialog, and ComboBoxAdapter draws the dialog's rows.
 */
package com.zalnovio.app.pages.reports.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import java.util.ArrayList;
import java.util.List;

/**
 * Report form control: its caption and the texts of its selected items; a click opens ComboboxDialog
 * (single or multiple choice) and OK makes the chosen items its value.
 */
public class ComboboxControl extends LinearLayout {

    private static final String DIALOG_TAG = "ComboboxDialog";

    private final String mCaption;
    private final boolean mIsMultiple;
    private final List<ComboBoxItem> mItems;
    private final TextView mValueView;
    /**
     * Replaced by a fresh list on each setSelectedValues call; the list a caller passes in is
     * never the one kept.
     */
    private List<String> mSelectedValues;

    public ComboboxControl(Context context, String caption, boolean isMultiple, List<ComboBoxItem> items,
                           List<String> selectedValues) {
        super(context);
        mCaption = caption;
        mIsMultiple = isMultiple;
        mItems = items;
        setOrientation(VERTICAL);
        TextView captionView = new TextView(context);
        captionView.setText(caption);
        addView(captionView);
        mValueView = new TextView(context);
        addView(mValueView);
        // Runs after mItems and mValueView are set, because setSelectedValues reads both;
        // selectedValues must not be null, since it is copied into a new list.
        setSelectedValues(selectedValues);
        setOnClickListener(v -> showDialog());
    }

    /** The values of the selected items. */
    public List<String> getSelectedValues() {
        return mSelectedValues;
    }

    private void showDialog() {
        // The context is cast to FragmentActivity to reach its fragment manager, so the control
        // can open the dialog only when created with such an activity as its context.
        ComboboxDialog.newInstance(Injector.getInstance().inject(IAppData.class).isRtl(), mIsMultiple, mCaption,
                getContext().getString(android.R.string.ok), getContext().getString(android.R.string.cancel),
                mItems, mSelectedValues)
                .setOnOkButtonClickListener(selectedItems -> {
                    // Maps the chosen items back to their values; the dialog's OK result replaces
                    // the previous selection rather than adding to it.
                    List<String> values = new ArrayList<>();
                    for (ComboBoxItem item : selectedItems) {
                        values.add(item.mValue);
                    }
                    setSelectedValues(values);
                })
                .show(((FragmentActivity) getContext()).getSupportFragmentManager(), DIALOG_TAG);
    }

    private void setSelectedValues(List<String> values) {
        mSelectedValues = new ArrayList<>(values);
        List<String> texts = new ArrayList<>();
        // Texts follow the order of mItems, not of the values: with items (a, Red) and (b, Blue)
        // and values [b, a], the field reads "Red, Blue". A value with no matching item is kept
        // but shows no text.
        for (ComboBoxItem item : mItems) {
            if (mSelectedValues.contains(item.mValue)) {
                texts.add(item.mText);
            }
        }
        mValueView.setText(TextUtils.join(", ", texts));
    }

    public static class ComboBoxItem implements Parcelable {

        final String mValue;
        final String mText;

        public ComboBoxItem(String value, String text) {
            mValue = value;
            mText = text;
        }

        @Override
        public String toString() {
            // ArrayAdapter fills each row from toString(), so the dialog lists the item texts.
            return mText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the value first, then the text. createFromParcel reads them in the same
            // order, because Java evaluates its two readString arguments left to right, so the two
            // orders must stay matched.
            dest.writeString(mValue);
            dest.writeString(mText);
        }

        public static final Creator<ComboBoxItem> CREATOR = new Creator<ComboBoxItem>() {
            @Override
            public ComboBoxItem createFromParcel(Parcel in) {
                return new ComboBoxItem(in.readString(), in.readString());
            }

            @Override
            public ComboBoxItem[] newArray(int size) {
                return new ComboBoxItem[size];
            }
        };
    }

    /** Rows of the dialog's list: single or multiple choice, right to left when the app is. */
    public static class ComboBoxAdapter extends ArrayAdapter<ComboBoxItem> {

        private final boolean mIsRtl;

        public ComboBoxAdapter(Context context, ArrayList<ComboBoxItem> items, boolean isRtl, boolean isMultiple) {
            // Framework row layouts with a checkable mark: a checkbox when several items may be
            // chosen, a radio mark otherwise.
            super(context, isMultiple ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_single_choice, items);
            mIsRtl = isRtl;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Set on every call, because a recycled row comes back through convertView with
            // whatever direction it had before.
            view.setLayoutDirection(mIsRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            return view;
        }
    }
}
