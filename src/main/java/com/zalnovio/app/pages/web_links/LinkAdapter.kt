/*
 * Adapts a list of links into rows that all use one layout resource chosen at construction. Each
 * row is bound with the listener current at bind time, which receives the link url and whether to
 * open it externally.
 */
package com.zalnovio.app.pages.web_links

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.zalnovio.app.pages.web_links.data.Link
import com.vnedomovnyi.randomusers.util.recycler_view.BaseAdapter

class LinkAdapter(
    @LayoutRes private val itemLayoutResId: Int
) : BaseAdapter<Link, LinkViewHolder>() {

    var onClickListener: ((url: String, openInExternalBrowser: Boolean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder = LinkViewHolder.create(parent, itemLayoutResId)

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) = holder.bind(getItem(position), onClickListener)

}
