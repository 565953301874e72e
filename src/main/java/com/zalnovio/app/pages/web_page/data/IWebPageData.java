package com.zalnovio.app.pages.web_page.data;

import com.zalnovio.app.pages.data.IPageData;

/** A web page: its link, opened in the app or in the browser app. */
public interface IWebPageData extends IPageData<IWebPageData.IWebPageContent> {

    interface IWebPageContent {
        boolean getOpenInExternalBrowser();

        String getLink();
    }
}
