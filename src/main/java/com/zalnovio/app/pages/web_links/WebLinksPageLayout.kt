/*
 * Maps the backend's numeric layout code to the item width, item layout, divider flag and
 * background color used to show web links. Any property an entry leaves out takes the constructor
 * default.
 */
package com.zalnovio.app.pages.web_links

import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import com.zalnovio.app.R

enum class WebLinksPageLayout(
    val backendValue: Int,
    val itemWidthDp: Int?,
    @LayoutRes val itemLayoutResId: Int = R.layout.web_links_item_default,
    val shouldShowDividers: Boolean = true,
    @ColorRes val backgroundColorResId: Int = android.R.color.white
) {

    WIDE(
        backendValue = 2,
        itemWidthDp = null
    ),

    WIDTH_100(
        backendValue = 1,
        itemWidthDp = 100,
        itemLayoutResId = R.layout.web_links_item_square
    ),

    WIDTH_150(
        backendValue = 0,
        itemWidthDp = 150
    ),

    WIDTH_120_ROUNDED(
        backendValue = 3,
        itemWidthDp = 120,
        itemLayoutResId = R.layout.web_links_item_rounded,
        shouldShowDividers = false,
        backgroundColorResId = android.R.color.transparent
    );

    companion object {

        val DEFAULT = WIDTH_150

        /**
         * Searches the entries linearly by code. An unknown code, for example 7, yields WIDTH_150
         * instead of failing.
         */
        fun fromBackendValue(backendValue: Int) : WebLinksPageLayout = values().find { it.backendValue == backendValue } ?: DEFAULT

    }

}
