/*
 * Holds a page's data, cast to the subclass's data type, and puts the subclass's fragment into
 * R.id.app_content. Selecting a page empties the back stack, records the tab and replaces the
 * content fragment.
 */
package com.zalnovio.app.pages;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.data.IPageData;

/** Shows one page of the app in the host's app_content. */
public abstract class BasePageController<T extends IPageData<?>> {

    protected final T pageData;
    protected int mDefaultTab = 0;
    protected int mSelectedTab;

    @SuppressWarnings("unchecked")
    public BasePageController(IPageData<?> data) {
        // The cast is unchecked: a wrong data type passes here and fails only where pageData is
        // used as T.
        pageData = (T) data;
    }

    public T getIPageData() {
        return pageData;
    }

    public abstract Fragment getPageFragment();

    public boolean selectPage(FragmentActivity hostActivity, int index) {
        // A negative index falls back to mDefaultTab, which starts at 0.
        return renderUI(hostActivity, index < 0 ? mDefaultTab : index);
    }

    protected boolean renderUI(FragmentActivity hostActivity, int index) {
        clearBackStack(hostActivity);
        mSelectedTab = index;
        hostActivity.getSupportFragmentManager().beginTransaction().replace(R.id.app_content, getPageFragment()).commit();
        return true;
    }

    protected void clearBackStack(FragmentActivity hostActivity) {
        hostActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
