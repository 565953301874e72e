/*
 * Turns a web links page's data into observable UI state. The layout is always resolved from the
 * page's layout code. The title, logo url and links are set only when the first content entry is
 * web links content. Link clicks from the view come back through handleLinkClick and are emitted
 * as UrlToOpen values.
 */
package com.zalnovio.app.pages.web_links

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalnovio.app.pages.data.IPageData
import com.zalnovio.app.pages.web_links.data.IWebLinksPageData
import com.zalnovio.app.pages.web_links.data.Link
import com.zalnovio.app.utils.live_data.LiveEvent

class WebLinksViewModel(data: IPageData<*>) : ViewModel() {

    private val _titleLiveData = MutableLiveData<String>()
    private val _logoUrlLiveData = MutableLiveData<String>()
    private val _linksLiveData = MutableLiveData<List<Link>>()
    private val _pageLayoutLiveData = MutableLiveData<WebLinksPageLayout>()
    /**
     * This is exposed read-only through urlToOpenLiveData, and only handleLinkClick writes to it.
     */
    private val urlToOpenLiveEvent = LiveEvent<UrlToOpen>()

    init {
        // The layout is set before the content is checked, so observers still get a layout when
        // the content is absent or of another type.
        _pageLayoutLiveData.value = WebLinksPageLayout.fromBackendValue(data.layout)

        (data.getContent(0) as? IWebLinksPageData.IWebLinksContent)?.also { content -> initUi(content) }
    }

    val titleLiveData: LiveData<String>
        get() = _titleLiveData

    val logoUrlLiveData: LiveData<String>
        get() = _logoUrlLiveData

    val linksLiveData: LiveData<List<Link>>
        get() = _linksLiveData

    val pageLayoutLiveData: LiveData<WebLinksPageLayout>
        get() = _pageLayoutLiveData

    val urlToOpenLiveData: LiveData<UrlToOpen>
        get() = urlToOpenLiveEvent

    private fun initUi(content: IWebLinksPageData.IWebLinksContent) {
        _titleLiveData.value = content.text
        _logoUrlLiveData.value = content.logoImageUrl
        _linksLiveData.value = content.links
    }

    fun handleLinkClick(url: String, openInExternalBrowser: Boolean) {
        urlToOpenLiveEvent.value = UrlToOpen(url, openInExternalBrowser)
    }

    data class UrlToOpen(
        val url: String,
        val openInExternalBrowser: Boolean
    )

}
