/*
 * Each array element gives one row of item_recycler_system_msg with its title and formatted time.
 * A tap reports the row position to the listener if one is set.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ice.yizhuangyuan.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray

/**
 * System notices of mobile/user/notice: title and add_time (seconds) per row.
 */
class SystemMsgAdapter : RecyclerView.Adapter<SystemMsgAdapter.ViewHolder>() {
    /**
     * Assigning a new array redraws the whole list.
     */
    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Null until set; taps are then ignored.
     */
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycler_system_msg, viewGroup, false))
    }

    override fun getItemCount(): Int {
        // An empty array, the initial value, gives no rows.
        return jsonArray.length()
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tv_title).text = jsonArray.getJSONObject(i).getString("title")
        // add_time is multiplied by 1000 because Date takes milliseconds. It is shown in the
        // device time zone as yyyy.MM.dd HH:mm.
        viewHolder.itemView.findViewById<TextView>(R.id.tv_time).text = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(Date(jsonArray.getJSONObject(i).getLong("add_time") * 1000))
        // The listener is looked up at tap time, so one set after binding still works; the
        // position is the one captured at bind time.
        viewHolder.itemView.setOnClickListener { onItemClickListener?.onItemClick(i) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
