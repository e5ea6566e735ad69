/*
 * Draws a row of guide page indicators, one item for each of count. Only the item at selectIndex
 * shows the selected view. Setting selectIndex redraws every item, so moving the selection updates
 * the old and the new item together.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ice.yizhuangyuan.R

/**
 * count is returned directly by getItemCount and sets how many indicator items are drawn.
 */
class GuideIndicatorAdapter(private var count: Int) : RecyclerView.Adapter<GuideIndicatorAdapter.ViewHolder>() {
    var selectIndex = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_guide_indicator, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The selected item shows tv_select and hides tv, while every other item does the reverse,
        // so exactly one of the two views is visible per item.
        if (position == selectIndex) {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_select).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tv).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_select).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.tv).visibility = View.VISIBLE
        }

    }
}
