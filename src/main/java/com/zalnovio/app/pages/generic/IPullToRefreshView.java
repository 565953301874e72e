package com.zalnovio.app.pages.generic;

/** A list view the user pulls down to refresh. */
public interface IPullToRefreshView {

    void setRefreshable(boolean refreshable);
}
