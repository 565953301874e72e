/*
 * Types a page's contents as items that each expose an HTML string and an id.
 */
package com.zalnovio.app.pages.custom.data;

import com.zalnovio.app.pages.data.IPageData;

/** A custom page: its HTML. */
public interface ICustomPageData extends IPageData<ICustomPageData.ICustomPageContent> {

    interface ICustomPageContent {
        String getHtml();

        String getId();
    }
}
