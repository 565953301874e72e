package com.zalnovio.app.pages.data;

/** One page of app.json: its id, type, title, layout code and contents. */
public interface IPageData<T> {

    String getId();

    String getType();

    String getTitle();

    int getLayout();

    /** The content at index of the page's "contents", null past its end. */
    T getContent(int index);
}
