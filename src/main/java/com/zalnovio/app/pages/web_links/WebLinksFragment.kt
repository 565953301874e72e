/*
 * Inflates the links screen and wires it to a WebLinksViewModel built from the page data. The
 * title and logo views follow their live data, and the page layout decides the list's adapter,
 * layout manager, dividers and background. The url to open goes to the browser app or to the
 * in-app browser.
 */
package com.zalnovio.app.pages.web_links

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalnovio.app.R
import com.zalnovio.app.Utils
import com.zalnovio.app.pages.ConduitFragment
import com.zalnovio.app.utils.ImageLoader.ImageLoader
import com.zalnovio.app.utils.observeText

/** Shows the page's title, logo and links; a click opens the link in the app or in the browser app. */
class WebLinksFragment : ConduitFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.web_links_fragment, container, false)
        val list = view.findViewById<RecyclerView>(R.id.web_links_list)!!
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = WebLinksViewModel(pageData) as T
        }
        // The provider is scoped to this fragment, so it returns the same view model across
        // configuration changes and calls the factory only when none exists yet.
        val viewModel = ViewModelProvider(this, factory)[WebLinksViewModel::class.java]

        @Suppress("UNCHECKED_CAST")
        (viewModel.titleLiveData as LiveData<CharSequence>).observeText(this, view.findViewById<TextView>(R.id.web_links_title)!!)
        viewModel.logoUrlLiveData.observe(viewLifecycleOwner) {
            ImageLoader.getInstance().loadImage(view.findViewById<ImageView>(R.id.web_links_logo), it)
        }
        viewModel.pageLayoutLiveData.observe(viewLifecycleOwner) { layout ->
            val adapter = LinkAdapter(layout.itemLayoutResId)
            // Clicks go to the view model, which answers through urlToOpenLiveData below.
            adapter.onClickListener = viewModel::handleLinkClick
            viewModel.linksLiveData.observe(viewLifecycleOwner) { adapter.items = it }
            val widthDp = layout.itemWidthDp
            list.layoutManager = if (widthDp == null) LinearLayoutManager(requireContext())
                else GridLayoutManager(requireContext(), maxOf(1, resources.configuration.screenWidthDp / widthDp))
            if (layout.shouldShowDividers) {
                list.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            }
            list.setBackgroundResource(layout.backgroundColorResId)
            list.adapter = adapter
        }
        viewModel.urlToOpenLiveData.observe(viewLifecycleOwner) {
            // External links go out as an ACTION_VIEW intent for whichever app handles the url;
            // the rest open in the in-app browser.
            if (it.openInExternalBrowser) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url)))
            } else {
                Utils.Navigation.openInternalBrowser(requireActivity(), it.url, true, null, null)
            }
        }
        return view
    }
}
