/*
 * Shows a feed in a pull-to-refresh list, header rows first and then one row per item.
 * onCreateView reads the type maps once, wires the list and starts the first load. refreshData
 * stores the loaded feed in the adapter and passes it to the subclass's data handler. Every header
 * has its own view type, equal to its position. Row view types follow after the headers, in the
 * order of the row map's keys. Subclasses supply the layouts, the view holders and the binding.
 */
package com.zalnovio.app.pages.generic;

import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;

import org.json.JSONObject;

/**
 * A list page: header rows (getHeaderViewTypesMap, bound with the feed) then one row per feed item
 * (getRowViewTypesMap by getRowType), each view type a (LTR, RTL) pair of layouts.
 */
public abstract class BaseListFragment<F, I> extends BaseAdapterFragment<F, I> {

    public static final int VIEW_HOLDER_TAG = R.id.view_holder_tag;

    /**
     * Set in onCreateView; chooses the second, RTL, layout of each pair.
     */
    protected boolean mIsRTL;
    protected AdapterController.AdapterDataSource<F, I> mDataSource;
    /**
     * Stays empty until the first successful load sets its feed.
     */
    private final FeedAdapter mAdapter = new FeedAdapter();
    private SparseArray<Pair<Integer, Integer>> mHeaderTypes;
    private SparseArray<Pair<Integer, Integer>> mRowTypes;
    private PullToRefreshListView mAdapterView;

    public BaseListFragment(AdapterController.AdapterDataSource<F, I> dataSource) {
        mDataSource = dataSource;
    }

    public abstract SparseArray<Pair<Integer, Integer>> getRowViewTypesMap();

    /** Makes the view holder of a new row view. */
    public abstract void processNewRowType(View view, int rowType);

    public abstract void bindRow(View view, int rowType, I item, int position, ViewGroup parent);

    public abstract AdapterController.AdapterDataSource.OnDataCompletionHandler<F> getDataHandler();

    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        return new SparseArray<>();
    }

    public boolean bindHeaderView(View view, F feed, int position) {
        return false;
    }

    public int getRowType(I item, int index) {
        return 0;
    }

    /** The view shown instead of an empty feed; none by default. */
    public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    public void onItemClicked(int rowType, AdapterView<?> parent, View view, int position, long id) {
        // id is the item index, i.e. the position minus the header count.
        mDataSource.setCurrentItem((int) id);
    }

    /** The layout holding R.id.adapter_view. */
    protected int getStubId() {
        // Subclasses may return another layout, as long as it contains R.id.adapter_view.
        return R.layout.feed_display_list;
    }

    public JSONObject getFeedOverrideTranslation() {
        return mDataSource.getFeedOverrideTranslation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsRTL = Injector.getInstance().inject(IAppData.class).isRtl();
        // Read once. ListView takes getViewTypeCount when the adapter is set, so the maps must not
        // change after this.
        mHeaderTypes = getHeaderViewTypesMap();
        mRowTypes = getRowViewTypesMap();
        ViewGroup view = (ViewGroup) inflater.inflate(getStubId(), container, false);
        mAdapterView = view.findViewById(R.id.adapter_view);
        ListView listView = mAdapterView.getListView();
        // The empty view shows only after a feed has loaded with zero items, since the adapter's
        // isEmpty is false while no feed is present.
        View noItemsView = getNoItemsView(inflater, view);
        if (noItemsView != null) {
            view.addView(noItemsView);
            listView.setEmptyView(noItemsView);
        }
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, row, position, id) ->
                onItemClicked(getRowType(mAdapter.getItem(position), (int) id), parent, row, position, id));
        mAdapterView.setOnRefreshListener(() -> refreshData(true));
        // The first load does not force a refresh; a pull calls refreshData(true).
        refreshData(false);
        return view;
    }

    /** Loads the feed (anew when refresh) and shows it. */
    public void refreshData(boolean refresh) {
        mDataSource.loadFeed(getActivity(), refresh, new CallBack<F>() {
            @Override
            public void success(F feed) {
                // The feed is stored before the handler runs, so the handler sees the new counts.
                // The list updates only if the handler notifies the adapter, as DefaultDataHandler
                // does.
                mAdapter.mFeed = feed;
                getDataHandler().handleData(mAdapter, feed);
                mAdapterView.setRefreshing(false);
            }

            @Override
            public void fail(String reason) {
                // Success and failure both stop the refresh indicator; on failure the old feed
                // stays.
                mAdapterView.setRefreshing(false);
            }
        });
    }

    /**
     * Returns the view when it is shown, and null when the view is absent or the value is blank,
     * in which case the view is set to GONE.
     */
    protected View setValueIfNotEmpty(View view, String value) {
        if (view != null) {
            if (!Utils.Strings.isBlankString(value)) {
                view.setVisibility(View.VISIBLE);
                if (view instanceof TextView) {
                    ((TextView) view).setText(value);
                }
                return view;
            }
            view.setVisibility(View.GONE);
        }
        return null;
    }

    private class FeedAdapter extends BaseAdapter {
        private F mFeed;

        private int getItemsCount() {
            return mFeed == null ? 0 : mDataSource.getItemsCount(mFeed);
        }

        @Override
        public int getCount() {
            // 0 until a feed loads, so headers appear only with data. Example: 2 headers and 5
            // items give 7 rows.
            return mFeed == null ? 0 : mHeaderTypes.size() + getItemsCount();
        }

        @Override
        public boolean isEmpty() {
            return mFeed != null && getItemsCount() == 0;
        }

        @Override
        public I getItem(int position) {
            // Header positions have no item and give null.
            return position < mHeaderTypes.size() ? null : mDataSource.getItem(mFeed, position - mHeaderTypes.size());
        }

        @Override
        public long getItemId(int position) {
            // Header ids are negative. Example: with 2 headers, position 0 has id -2 and position
            // 3 has id 1.
            return position - mHeaderTypes.size();
        }

        @Override
        public int getViewTypeCount() {
            return mHeaderTypes.size() + mRowTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            int headers = mHeaderTypes.size();
            // getRowType must return a key of the row map. Example: 2 headers and row keys {0, 5}
            // give an item of type 5 view type 2 + 1 = 3.
            return position < headers ? position : headers + mRowTypes.indexOfKey(getRowType(getItem(position), position - headers));
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers cannot be clicked.
            return position >= mHeaderTypes.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headers = mHeaderTypes.size();
            if (position < headers) {
                // A recycled header view always has the same layout, because each header's view
                // type equals its position.
                View view = convertView != null ? convertView : inflate(mHeaderTypes.valueAt(position), parent);
                bindHeaderView(view, mFeed, position);
                return view;
            }
            I item = getItem(position);
            int rowType = getRowType(item, position - headers);
            View view = convertView;
            if (view == null) {
                // processNewRowType runs once per new view, while bindRow runs on every reuse.
                view = inflate(mRowTypes.get(rowType), parent);
                processNewRowType(view, rowType);
            }
            bindRow(view, rowType, item, position - headers, parent);
            return view;
        }

        private View inflate(Pair<Integer, Integer> layouts, ViewGroup parent) {
            // first is the LTR layout and second is the RTL one.
            return LayoutInflater.from(parent.getContext()).inflate(mIsRTL ? layouts.second : layouts.first, parent, false);
        }
    }
}
