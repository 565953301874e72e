/*
 * Builds one equally wide title per checkout Step, in declaration order, and marks the current one
 * bold, selected and fully opaque; it starts on DELIVERY.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.Utils;

/** The checkout steps in a row, the current one marked (bold, selected). */
public class OrderingHeaderLayout extends LinearLayout {

    public OrderingHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (IOrderingController.Step step : IOrderingController.Step.values()) {
            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            Utils.Strings.setTranslatedString(title, step.lmsTitle, null);
            // Width 0 with weight 1 splits the row evenly among the titles.
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setStep(IOrderingController.Step.DELIVERY);
    }

    public void setStep(IOrderingController.Step step) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) getChildAt(i);
            // The child index matches Step.ordinal because the children were added from values().
            // For example, setStep(PAYMENT) marks the second title and dims the first to 0.5.
            boolean current = i == step.ordinal();
            title.setSelected(current);
            title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            title.setAlpha(current ? 1f : 0.5f);
        }
    }
}
