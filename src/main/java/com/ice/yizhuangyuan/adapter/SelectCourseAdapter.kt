/*
 * Shows each element of a JSON array as one RecyclerView row holding its title text, and reports
 * taps on a row by its index. Setting jsonArray redraws the whole list. The index passed to
 * onItemClickListener is the row position, so it reads the same element back from jsonArray.
 */
package com.ice.yizhuangyuan.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ice.yizhuangyuan.R
import kotlinx.android.synthetic.main.item_recycler_select_course.view.*
import org.json.JSONArray

class SelectCourseAdapter : RecyclerView.Adapter<SelectCourseAdapter.ViewHolder>() {
    /**
     * Only a new assignment triggers the redraw. Changing the current JSONArray in place is not
     * shown until something else refreshes the list.
     */
    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var onItemClickListener: ((position: Int) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_recycler_select_course, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Each element must be an object with a string title, or org.json throws JSONException
        // while the row is being bound.
        viewHolder.itemView.tv.text = jsonArray.getJSONObject(position).getString("title")
        viewHolder.itemView.setOnClickListener {
            // The lambda reads onItemClickListener when tapped, not when bound, so a listener set
            // later still reaches rows bound earlier.
            onItemClickListener?.invoke(position)
        }
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
