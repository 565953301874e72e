package com.zalnovio.app.pages.scratch;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.pages.scratch.data.IScratchPageData;

/** What the scratch-card screens ask of their page. */
public interface IScratchController {

    enum ScratchFragmentType { MAIN, PRIZE_LIST, CARD_INFO, CODE }

    IScratchPageData getIPageData();

    /** Shows the screen of type; CODE redeems the prize at index and shows it by its image url. */
    void openNextFragment(FragmentActivity activity, ScratchFragmentType type, String url, int index,
                          boolean addToBackStack, boolean clearBackStack);

    void sendClickUsage(int clickType);

    void prizeInteractionUsage(int action, int subAction);
}
