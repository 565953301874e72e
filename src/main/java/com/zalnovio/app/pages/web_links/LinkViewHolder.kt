/*
 * Binds one link's title and image into a recycled row and wires the row's click to the given
 * listener.
 */
package com.zalnovio.app.pages.web_links

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.zalnovio.app.R
import com.zalnovio.app.pages.web_links.data.Link
import com.zalnovio.app.utils.ImageLoader.ImageLoader
import com.zalnovio.app.utils.inflateViewFromParent

/** One link: its image and title; a click hands on its URL. */
class LinkViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The !! makes a layout without these ids fail as soon as the holder is created.
     */
    private val title: TextView = view.findViewById(R.id.link_title)!!
    private val image: ImageView = view.findViewById(R.id.link_image)!!

    fun bind(link: Link, onClickListener: ((url: String, openInExternalBrowser: Boolean) -> Unit)?) {
        title.text = link.title
        ImageLoader.getInstance().loadImage(image, link.imageUrl)
        // Set anew on each bind, so a recycled row reports its current link. A link without a url,
        // or a missing listener, makes the click do nothing.
        itemView.setOnClickListener { link.url?.let { onClickListener?.invoke(it, link.openInExternalBrowser) } }
    }

    companion object {
        fun create(parent: ViewGroup, @LayoutRes layoutResId: Int) = LinkViewHolder(parent.inflateViewFromParent(layoutResId))
    }
}
