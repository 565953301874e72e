/*
 * Shows a bare WebView filled from a fragment-scoped CustomViewModel, wrapping its CSS, body style
 * and HTML into one document on each emission.
 */
package com.zalnovio.app.pages.custom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalnovio.app.pages.ConduitFragment

/** Shows the custom page's HTML with the app's base CSS. */
class CustomFragment : ConduitFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        // The factory runs only when no CustomViewModel exists for this fragment yet, so a
        // recreated view reuses the same model.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CustomViewModel(pageData, requireContext().assets) as T
        }
        ViewModelProvider(this, factory)[CustomViewModel::class.java].contentLiveData.observe(viewLifecycleOwner) {
            val html = "<html><head><style>${it.cssStyle}</style></head><body style=\"${it.bodyStyle}\">${it.html}</body></html>"
            // A null base URL makes the page's base about:blank, so relative links and images do
            // not resolve.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
        return webView
    }
}
