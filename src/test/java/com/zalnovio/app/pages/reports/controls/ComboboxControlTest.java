/*
 * Tests ComboboxControl in Robolectric by building it with three items (m/Morning, d/Day, n/Night)
 * and a starting selection, then clicking it to open its dialog fragment. Each test checks or
 * changes the list's checked items and presses OK or Cancel. It then reads the summary text the
 * control shows. open sets mControl and mDialogView, so click only works after open.
 */
package com.zalnovio.app.pages.reports.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComboboxControlTest {

    private ComboboxControl mControl;
    private View mDialogView;

    private ListView open(boolean isMultiple, String... selected) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mControl = new ComboboxControl(activity, "Shift", isMultiple, Arrays.asList(
                new ComboboxControl.ComboBoxItem("m", "Morning"), new ComboboxControl.ComboBoxItem("d", "Day"),
                new ComboboxControl.ComboBoxItem("n", "Night")), Arrays.asList(selected));
        activity.setContentView(mControl);
        // Clicking the control only queues the dialog fragment, so the main looper is idled first;
        // otherwise getFragments() would still be empty.
        mControl.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mDialogView = ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).requireView();
        return mDialogView.findViewById(R.id.list_view);
    }

    private String click(int buttonId) {
        mDialogView.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The control's second child is read as the summary text; with several items it joins
        // their labels with ", ".
        return ((TextView) mControl.getChildAt(1)).getText().toString();
    }

    @Test
    public void singleChoiceChecksTheSelectedItemAndOkTakesTheNewChoice() {
        ListView list = open(false, "d");
        // The starting value "d" is at index 1, so that row must start checked.
        assertTrue(list.isItemChecked(1));
        // Position 2 is "Night"; in single-choice mode this check replaces "Day", so OK keeps only
        // "n".
        list.performItemClick(null, 2, 2);
        assertEquals("Night", click(R.id.button_ok));
        assertEquals(Arrays.asList("n"), mControl.getSelectedValues());
    }

    @Test
    public void multipleChoiceTakesEveryCheckedItem() {
        ListView list = open(true, "m");
        list.performItemClick(null, 2, 2);
        assertEquals("Morning, Night", click(R.id.button_ok));
    }

    @Test
    public void cancelChangesNothing() {
        ListView list = open(true, "m");
        // Day is checked and then Cancel is pressed, so the summary stays at the starting
        // "Morning".
        list.performItemClick(null, 1, 1);
        assertEquals("Morning", click(R.id.button_cancel));
    }
}
