package com.zalnovio.app.pages.web_links.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/** A page of links: title text, logo and the links. */
public interface IWebLinksPageData extends IPageData<IWebLinksPageData.IWebLinksContent> {

    interface IWebLinksContent {
        String getText();

        String getLogoImageUrl();

        List<Link> getLinks();
    }
}
