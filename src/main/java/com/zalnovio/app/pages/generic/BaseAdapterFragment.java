package com.zalnovio.app.pages.generic;

import com.zalnovio.app.pages.ConduitFragment;

/** A page fragment that shows a feed of type F, item type I, through an adapter. */
public abstract class BaseAdapterFragment<F, I> extends ConduitFragment {

    /** Moves through the pages of a feed; a feed shown whole has none. */
    public interface FeedNavigationController {
    }

    public FeedNavigationController getFeedNavigation(int controllerType) {
        return null;
    }
}
