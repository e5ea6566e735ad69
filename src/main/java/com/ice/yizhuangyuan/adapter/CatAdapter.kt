/*
 * Lists subject names from a JSONArray between two fixed labels, one at the top and one at the
 * bottom, and highlights the selected row. Row positions are shifted by one to reach the array.
 * selectIndex holds a row position, not an array index. Tapping a row reports that position before
 * the highlight is moved.
 */
package com.ice.yizhuangyuan.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ice.yizhuangyuan.R
import org.json.JSONArray

class CatAdapter(jsonArray: JSONArray) : RecyclerView.Adapter<CatAdapter.ViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycler_cat, viewGroup, false)
        return ViewHolder(view)
    }

    var onItemClickListener: ((Int) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var selectIndex: Int = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // one fixed item before and one after the categories
    override fun getItemCount(): Int {
        return jsonArray.length() + 2
    }

    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The constructor argument shadows the property, so this assignment goes through the setter.
     * The property initializer above has already run by this point.
     */
    init {
        this.jsonArray = jsonArray
    }

    /**
     * With three categories, positions 0 and 4 are the fixed labels and positions 1 to 3 read
     * array entries 0 to 2.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (position == 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.tv).text = "精选"
        } else if (position == jsonArray.length() + 1) {
            viewHolder.itemView.findViewById<TextView>(R.id.tv).text = "大众讲堂"

        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tv).text =
                jsonArray.getJSONObject(position - 1).getString("kemuname")

        }

        // The text color is set on every bind in both branches, so a recycled view never keeps an
        // earlier highlight.
        if (selectIndex == position) {
            viewHolder.itemView.findViewById<TextView>(R.id.tv).setTextColor(viewHolder.itemView.context.resources.getColor(R.color.colorPrimary))
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tv).setTextColor(Color.BLACK)
        }

        // The listener runs before selectIndex changes, so it still sees the previous selection
        // through selectIndex.
        viewHolder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position)
            selectIndex = position
        }
    }
}
