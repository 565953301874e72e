/*
 * Holds one web link that Gson reads from JSON keys of the same names; the three text fields may
 * be null.
 */
package com.zalnovio.app.pages.web_links.data

import com.google.gson.annotations.SerializedName

data class Link (
    @SerializedName("url") val url: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("imageUrl") val imageUrl: String?,
    @SerializedName("openInExternalBrowser") val openInExternalBrowser: Boolean = false
)
