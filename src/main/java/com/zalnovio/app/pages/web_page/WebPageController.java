/*
 * Chooses and shows web page tabs, each of which either opens an external browser or loads its
 * link in an in-app `WebPageFragment`. `selectPage` falls back to the default tab for a negative
 * index and checks the content's external-browser flag before handing over to the base class.
 * `renderUI` clears the back stack, records the selected tab and swaps a new fragment into
 * `app_content`. `getPageFragment` returns null because the fragment is built per selection in
 * `renderUI`.
 */
package com.zalnovio.app.pages.web_page;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.web_page.data.IWebPageData;
import com.zalnovio.app.pages.web_page.data.IWebPageData.IWebPageContent;

public class WebPageController extends BasePageController<IWebPageData> {

    public WebPageController(IPageData data) {
        super(data);
    }
    
    	@Override
	public boolean selectPage(FragmentActivity hostActivity,int index) {
		// A negative index means no explicit choice, so `-1` resolves to `mDefaultTab` before the
		// content lookup.
		if (index < 0) {
			index = mDefaultTab;
		}
		final IWebPageContent pageContent = getIPageData().getContent(index);
		// Returning false here skips the base selection, so an external-browser tab never changes
		// `mSelectedTab` or the shown fragment.
		if (pageContent != null && pageContent.getOpenInExternalBrowser()) {
		    hostActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(pageContent.getLink())));
		    return false;
		}
		return super.selectPage(hostActivity, index);
	}

    @Override
    protected boolean renderUI(FragmentActivity hostActivity, int index) {
        clearBackStack(hostActivity);
        mSelectedTab = index;
        Fragment newfragment;
        FragmentManager manager = hostActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // When the content at this index is null, the path stays an empty string and is still
        // passed to the fragment factory.
        String path = "";
        IWebPageContent pageContent = getIPageData().getContent(index);
        if (pageContent != null) {
            path = pageContent.getLink();
        }
        newfragment = WebPageFragment.createFragment(path);

        hostActivity.findViewById(R.id.app_content).setVisibility(View.VISIBLE);
        Utils.UI.setTransactionAnimByNav(transaction);

        // A back stack entry is added only when the navigation provider reports a home page, so
        // the back key can pop back to it; otherwise the replace keeps no history.
        boolean hasHomePage = Injector.getInstance().inject(INavigationProvider.class).hasHomePage();
        if (hasHomePage) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.app_content, newfragment);
        transaction.commit();

        return true;
    }

	/**
	 * Always null, because the fragment is created and committed inside `renderUI` rather than
	 * returned here.
	 */
	@Override
	public Fragment getPageFragment() {
		return null;
	}
}
