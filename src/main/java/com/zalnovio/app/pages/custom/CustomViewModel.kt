/*
 * Builds the one content item a custom page shows. It reads a stylesheet from the app's assets
 * once, then takes the first content entry of the page data. When that entry has both HTML and an
 * id, it publishes them through contentLiveData along with the stylesheet and a fixed body style.
 */
package com.zalnovio.app.pages.custom

import android.content.res.AssetManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalnovio.app.pages.custom.data.ICustomPageData
import com.zalnovio.app.pages.data.IPageData

class CustomViewModel(data: IPageData<*>, assetManager: AssetManager) : ViewModel() {

    private val _contentLiveData = MutableLiveData<CustomContent>()
    private val cssStyle: String

    init {
        // The asset is read in the constructor. If the file is missing, AssetManager.open throws
        // and construction fails.
        val inputStream = assetManager.open(CSS_FILE_NAME)

        cssStyle = inputStream.bufferedReader().use { it.readText() }

        (data.getContent(0) as? ICustomPageData.ICustomPageContent)?.let {
            val html = it.html
            val id = it.id
            // Nothing is posted if either field is null or if the entry is not custom content. In
            // that case observers never receive a value.
            if (html != null && id != null) {
                _contentLiveData.value = CustomContent(
                    html = html,
                    cssStyle = cssStyle,
                    bodyStyle = BODY_STYLE,
                    itemId = id
                )
            }
        }
    }

    val contentLiveData: LiveData<CustomContent>
        get() = _contentLiveData

    data class CustomContent(
        val html: String,
        val cssStyle: String,
        val bodyStyle: String,
        val itemId: String
    )

    private companion object {
        const val BODY_STYLE = "padding: 10px;"
        const val DEFAULT_PADDING = 10

        const val CSS_FILE_NAME = "appbase.min.css"
    }
}
