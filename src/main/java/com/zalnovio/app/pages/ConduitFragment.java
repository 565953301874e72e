package com.zalnovio.app.pages;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.data.IPageData;

/** A page's fragment: on resume it builds its header actions and hands its back listener to the host. */
public class ConduitFragment extends Fragment {

    public static final String ARG_PAGE_ID = "page_id";

    public static ConduitFragment newInstance(Class<? extends ConduitFragment> fragmentClass, String pageId) {
        try {
            // Needs a public no-argument constructor, the same one the system uses on recreation.
            // Otherwise this throws IllegalArgumentException naming the class.
            ConduitFragment fragment = fragmentClass.getDeclaredConstructor().newInstance();
            fragment.setPageId(pageId);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fragmentClass.getName(), e);
        }
    }

    /** Names the page in the arguments, so that a fragment the system recreates finds its page. */
    protected void setPageId(String pageId) {
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_ID, pageId);
        setArguments(args);
    }

    /** The data of the page named in the arguments. */
    protected IPageData<?> getPageData() {
        // Null once the page id is no longer in app.json. requireArguments throws for a fragment
        // built without setPageId.
        return AppEngine.getInstance().getPageData(requireArguments().getString(ARG_PAGE_ID));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof IPageEnvironment) {
            IPageEnvironment environment = (IPageEnvironment) getActivity();
            // On every resume, the previous page's actions are cleared before this page adds its
            // own. The back listener is then replaced, and the null default clears the previous
            // one.
            environment.emptyActions();
            buildActions(environment);
            environment.setBackListener(getBackListener());
        }
    }

    protected IPageEnvironment.BackListener getBackListener() {
        return null;
    }

    protected void buildActions(IPageEnvironment environment) {
    }
}
