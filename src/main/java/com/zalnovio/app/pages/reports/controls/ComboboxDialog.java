/*
 * Shows a dialog listing combobox items in single- or multiple-choice mode, with a caption and OK
 * and Cancel buttons. All its settings live in the arguments Bundle written by the static factory
 * and are read back through small accessors each time they are needed. On creation the items
 * already selected, matched by value, are checked and the list scrolls to the first of them. OK
 * gathers the checked items from the list view and hands them to a listener set by the caller
 * before dismissing; Cancel only dismisses.
 */
package com.zalnovio.app.pages.reports.controls;

import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.ArrayList;
import java.util.List;

public class ComboboxDialog extends DialogFragment {

    private static final String KEY_IS_RTL = "KEY_IS_RTL";
    private static final String KEY_IS_MULTIPLE = "KEY_IS_MULTIPLE";
    private static final String KEY_CONTROL_CAPTION = "KEY_CONTROL_CAPTION";
    private static final String KEY_OK_BUTTON_TEXT = "KEY_OK_BUTTON_TEXT";
    private static final String KEY_CANCEL_BUTTON_TEXT = "KEY_CANCEL_BUTTON_TEXT";
    private static final String KEY_ITEMS = "KEY_ITEMS";
    private static final String KEY_SELECTED_ITEMS = "KEY_SELECTED_ITEMS";

    /**
     * Stored only in this instance, not in the arguments, so a dialog rebuilt by the system has no
     * listener until the caller sets it again.
     */
    private OnOkButtonClickListener onOkButtonClickListener;

    /**
     * Both lists are copied into new ArrayLists because the Bundle only takes ArrayList values; a
     * null list throws a NullPointerException from the copy.
     */
    public static ComboboxDialog newInstance(boolean isRtl, boolean isMultiple, String caption,
                                      String okButtonText, String cancelButtonText,
                                      List<ComboboxControl.ComboBoxItem> items, List<String> selectedItems) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_RTL, isRtl);
        args.putBoolean(KEY_IS_MULTIPLE, isMultiple);
        args.putString(KEY_CONTROL_CAPTION, caption);
        args.putString(KEY_OK_BUTTON_TEXT, okButtonText);
        args.putString(KEY_CANCEL_BUTTON_TEXT, cancelButtonText);
        args.putParcelableArrayList(KEY_ITEMS, new ArrayList<>(items));
        args.putStringArrayList(KEY_SELECTED_ITEMS, new ArrayList<>(selectedItems));

        ComboboxDialog fragment = new ComboboxDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private ListView listView;
    private ComboboxControl.ComboBoxAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(isRtl() ? R.layout.report_combobox_dialog_fragment_rtl :
                R.layout.report_combobox_dialog_fragment, container);

        TextView titleText = view.findViewById(R.id.title);
        TextView buttonOk = view.findViewById(R.id.button_ok);
        listView = view.findViewById(R.id.list_view);
        TextView buttonCancel = view.findViewById(R.id.button_cancel);

        titleText.setText(getControlCaption());

        buttonOk.setTextColor(Color.TRANSPARENT);
        buttonOk.setText(getOkButtonText());
        // The dialog is dismissed after a tap on OK even when no listener is set or nothing is
        // checked.
        buttonOk.setOnClickListener(v -> {
            handleOkButtonClick();
            dismiss();
        });

        buttonCancel.setTextColor(Color.TRANSPARENT);
        buttonCancel.setText(getCancelButtonText());
        buttonCancel.setOnClickListener(v -> getDialog().dismiss());

        ArrayList<ComboboxControl.ComboBoxItem> items = getItems();
        adapter =
                new ComboboxControl.ComboBoxAdapter(getActivity(), items, isRtl(), isMultiple());
        listView.setAdapter(adapter);
        // The choice mode must match the adapter's flag so the check state the list keeps fits the
        // single or multiple layout.
        if (isMultiple()) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // For example, with item values [a, b, c] and selected [b, c], multiple mode checks
        // positions 1 and 2 and scrolls to 1; single mode checks only position 1 and stops.
        List<String> selectedItems = getSelectedItems();
        if (!selectedItems.isEmpty()) {
            int position = -1;
            for (int i = 0; i < items.size(); i++) {
                if (selectedItems.contains(items.get(i).mValue)) {
                    if (position == -1) {
                        position = i;
                    }
                    listView.setItemChecked(i, true);
                    if (!isMultiple()) {
                        break;
                    }
                }
            }
            listView.setSelection(position);
        }

        listView.setDividerHeight(0);

        // Window.requestFeature must be called before the window's content is set, which is why it
        // is done here while the view is still being built.
        Window window =  getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        LayoutApplier.getInstance().applyColors(view);

        return view;
    }

    /**
     * Every accessor reads the arguments again; requireArguments throws IllegalStateException when
     * none were set, so instances must come from newInstance.
     */
    private boolean isRtl() {
        return requireArguments().getBoolean(KEY_IS_RTL);
    }

    private boolean isMultiple() {
        return requireArguments().getBoolean(KEY_IS_MULTIPLE);
    }

    private String getControlCaption() {
        return requireArguments().getString(KEY_CONTROL_CAPTION);
    }

    private String getOkButtonText() {
        return requireArguments().getString(KEY_OK_BUTTON_TEXT);
    }

    private String getCancelButtonText() {
        return requireArguments().getString(KEY_CANCEL_BUTTON_TEXT);
    }

    private ArrayList<ComboboxControl.ComboBoxItem> getItems() {
        return requireArguments().getParcelableArrayList(KEY_ITEMS);
    }

    private List<String> getSelectedItems() {
        return requireArguments().getStringArrayList(KEY_SELECTED_ITEMS);
    }

    /**
     * Maps checked list positions back to adapter items; without a listener the list is not even
     * read.
     */
    private void handleOkButtonClick() {

        if (onOkButtonClickListener == null) {
            return;
        }

        List<ComboboxControl.ComboBoxItem> selectedItems = new ArrayList<>();
        SparseBooleanArray result = listView.getCheckedItemPositions();
        // The sparse array can hold positions whose value is false after a box is unchecked, so
        // each entry is tested; if every entry is false the listener still runs with an empty
        // list, but it is not called when the array is null or empty.
        if (result != null && result.size() != 0) {
            for (int i = 0; i < result.size(); i++) {
                if (result.valueAt(i)) {
                    selectedItems.add(adapter.getItem(result.keyAt(i)));
                }
            }
            onOkButtonClickListener.onClick(selectedItems);
        }
    }

    /**
     * Returns the dialog itself so the call can be chained straight after newInstance.
     */
    public ComboboxDialog setOnOkButtonClickListener(OnOkButtonClickListener onOkButtonClickListener) {
        this.onOkButtonClickListener = onOkButtonClickListener;
        return this;
    }

    /**
     * Receives the items checked when OK is pressed, in the order the checked positions are
     * stored.
     */
    public interface OnOkButtonClickListener {
        void onClick(List<ComboboxControl.ComboBoxItem> selectedItems);
    }
}
