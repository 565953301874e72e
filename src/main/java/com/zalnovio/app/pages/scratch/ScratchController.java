/*
 * Runs the scratch-card page's navigation and usage reports over the page data it is built with.
 * openNextFragment picks the next screen from the requested type. For a redeemed prize, it first
 * removes the prize from the feed's stored prize list, then shows the redeemed screen.
 */
package com.zalnovio.app.pages.scratch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

import java.util.ArrayList;

/** The scratch-card page: starts on the prize list (the game itself is not part of this app's code). */
public class ScratchController extends BasePageController<IScratchPageData> implements IScratchController {

    public ScratchController(IPageData<?> data) {
        super(data);
    }

    @Override
    public Fragment getPageFragment() {
        return new ScratchPrizeListFragment(this);
    }

    @Override
    public void openNextFragment(FragmentActivity activity, ScratchFragmentType type, String url, int index,
                                 boolean addToBackStack, boolean clearBackStack) {
        IScratchPageData.IScratchFeedData content = getIPageData().getCurrentContent();
        // Card info opens the current card's terms in the in-app browser and returns, so the
        // back-stack flags have no effect for it.
        if (type == ScratchFragmentType.CARD_INFO) {
            Utils.Navigation.openInternalBrowser(activity, content.getCurrentFeedItem().getCardTerms(), true, null, null);
            return;
        }
        Fragment fragment;
        if (type == ScratchFragmentType.CODE) {
            // index is a position in the stored list; the prize is removed and the list saved
            // before the redeemed screen shows, and an index outside the list makes
            // ArrayList.remove throw.
            ArrayList<WinPrizeObject> prizes = content.getPrizeList(activity);
            prizes.remove(index);
            content.setPrizeList(prizes, activity);
            fragment = new ScratchPrizeRedeemedFragment(this, url);
        } else {
            // MAIN and PRIZE_LIST both land on a new prize-list screen.
            fragment = getPageFragment();
        }
        if (clearBackStack) {
            clearBackStack(activity);
        }
        Utils.Navigation.showOnContent(activity, fragment, true, addToBackStack);
    }

    @Override
    public void sendClickUsage(int clickType) {
        Utils.Usages.sendAnalytics("scratch_click", getIPageData().getId(), clickType, false);
    }

    @Override
    public void prizeInteractionUsage(int action, int subAction) {
        // Reports the current card's id and the current feed's id together with the page id.
        Utils.Usages.sendListInteractionUsage(0, getIPageData().getCurrentContent().getCurrentFeedItem().getId(),
                getIPageData().getCurrentContent().getId(), action, subAction, 0, getIPageData().getId(), false, false);
    }
}
