/*
 * Helpers for toggling view visibility and inflating child layouts.
 */
package com.zalnovio.app.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

/**
 * With false the view is GONE, so it also gives up its layout space.
 */
fun View.setVisibleOrGone(condition: Boolean) {
    visibility = if (condition) View.VISIBLE else View.GONE
}

/**
 * Uses the parent's layout params but does not attach the view, so the caller must add it.
 */
fun ViewGroup.inflateViewFromParent(@LayoutRes layoutResId: Int): View =
    LayoutInflater.from(context).inflate(layoutResId, this, false)
