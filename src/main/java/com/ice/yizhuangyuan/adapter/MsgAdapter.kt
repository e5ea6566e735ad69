/*
 * Shows a JSONArray of messages, with each row giving the content and a time made from addtime.
 * Assigning jsonArray through its setter redraws all rows, and an empty array shows none.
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

class MsgAdapter : RecyclerView.Adapter<MsgAdapter.ViewHolder>() {
    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MsgAdapter.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycler_msg, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    /**
     * Each entry needs content and addtime, or org.json throws. The time pattern has month, day,
     * hour and minute but no year. addtime is multiplied by 1000 to turn seconds into the
     * milliseconds that Date takes.
     */
    override fun onBindViewHolder(viewHolder: MsgAdapter.ViewHolder, i: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tv_content).text = jsonArray.getJSONObject(i).getString("content")
        // addtime is given in seconds
        viewHolder.itemView.findViewById<TextView>(R.id.tv_time).text = SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(Date(jsonArray.getJSONObject(i).getLong("addtime") * 1000))
    }

    /**
     * The holder stores no references to child views, so each bind looks up tv_content and tv_time
     * again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
