package com.zalnovio.app.pages.generic;

import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.core.services.CallBack;

import org.json.JSONObject;

/** What feeds a list page: the source of its feed and what is done with a loaded feed. */
public class AdapterController {

    /** The controller that loads a feed of type F with items of type I. */
    public interface AdapterDataSource<F, I> {

        /** Loads the feed (anew when refresh) and answers on the main thread. */
        void loadFeed(FragmentActivity activity, boolean refresh, CallBack<F> callback);

        int getItemsCount(F feed);

        I getItem(F feed, int index);

        /** The item at index is the one the user picked. */
        void setCurrentItem(int index);

        JSONObject getFeedOverrideTranslation();

        interface OnDataCompletionHandler<F> {
            void handleData(BaseAdapter adapter, F feed);
        }
    }

    /** Shows the loaded feed: the adapter, which holds it, is refreshed. */
    public static class DefaultDataHandler<F> implements AdapterDataSource.OnDataCompletionHandler<F> {
        @Override
        public void handleData(BaseAdapter adapter, F feed) {
            adapter.notifyDataSetChanged();
        }
    }
}
