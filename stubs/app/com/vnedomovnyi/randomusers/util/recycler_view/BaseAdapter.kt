/*
 * Stand-in for com.vnedomovnyi.randomusers' BaseAdapter, outside code that cannot be had here:
 * a RecyclerView adapter over a list of items, with only what LinkAdapter and WebLinksFragment use.
 */
package com.vnedomovnyi.randomusers.util.recycler_view

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    protected fun getItem(position: Int): T = items[position]
}
