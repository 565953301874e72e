/*
 * Supplies the fragment for a web links page by creating a ConduitFragment for WebLinksFragment
 * with this page's id, typed against IWebLinksPageData.
 */
package com.zalnovio.app.pages.web_links

import androidx.fragment.app.Fragment
import com.zalnovio.app.pages.BasePageController
import com.zalnovio.app.pages.ConduitFragment
import com.zalnovio.app.pages.data.IPageData
import com.zalnovio.app.pages.web_links.data.IWebLinksPageData

class WebLinksController(pageData: IPageData<*>) : BasePageController<IWebLinksPageData>(pageData) {

    override fun getPageFragment(): Fragment {
        return ConduitFragment.newInstance(WebLinksFragment::class.java, pageData.id)
    }

}
