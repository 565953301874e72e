/*
 * Wraps a ListView in a SwipeRefreshLayout so the list can be pulled down to refresh.
 * setRefreshable turns that pull on or off, and getListView hands out the inner list for adapters.
 */
package com.zalnovio.app.pages.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** The adapter_view of a list page: a ListView that refreshes when pulled, while refreshable. */
public class PullToRefreshListView extends SwipeRefreshLayout implements IPullToRefreshView {

    private final ListView mListView;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return mListView;
    }

    @Override
    public void setRefreshable(boolean refreshable) {
        // A disabled SwipeRefreshLayout ignores the pull gesture, while the inner list still
        // scrolls.
        setEnabled(refreshable);
    }
}
