/*
 * Supplies the fragment for a custom page by creating a ConduitFragment for the CustomFragment
 * class, passing this page's id from its page data.
 */
package com.zalnovio.app.pages.custom

import androidx.fragment.app.Fragment
import com.zalnovio.app.pages.BasePageController
import com.zalnovio.app.pages.ConduitFragment
import com.zalnovio.app.pages.custom.data.ICustomPageData
import com.zalnovio.app.pages.data.IPageData

class CustomController(pageData: IPageData<*>) : BasePageController<ICustomPageData>(pageData) {

    override fun getPageFragment(): Fragment {
        return ConduitFragment.newInstance(CustomFragment::class.java, pageData.id)
    }

}
