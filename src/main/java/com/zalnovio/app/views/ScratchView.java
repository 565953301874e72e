package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The card's scratch surface; the game is not part of this code, so the prize screens only hide it. */
public class ScratchView extends View {

    public ScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
