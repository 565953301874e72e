/*
 * Binds CharSequence LiveData to views, scoped to the fragment's view lifecycle.
 */
package com.zalnovio.app.utils

import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData

fun LiveData<CharSequence>.observeText(
    fragment: Fragment,
    layout: View,
    textView: TextView
) {
    this.observe(fragment.viewLifecycleOwner, {
        // Null or empty text hides the container with GONE, and any other text shows it.
        layout.setVisibleOrGone(!TextUtils.isEmpty(it))
        textView.text = it
    })
}

fun LiveData<CharSequence>.observeText(
    fragment: Fragment,
    textView: TextView
) {
    // The TextView itself is the container that gets shown or hidden.
    observeText(fragment, textView, textView)
}
