/*
 * Shows a list of video rows backed by a JSONArray, one row per element, and reports taps back to
 * the owner by row position. Callers assign jsonArray and the two listeners, and each setter
 * stores the value and rebinds every row. onBindViewHolder reads title, bgimg, sxtime, gmnum and
 * dsptime from the element at the row's position and passes the bgimg URL to Glide for the cover.
 */
package com.ice.yizhuangyuan.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.R
import org.json.JSONArray

class MyVideoAdapter: RecyclerView.Adapter<MyVideoAdapter.ViewHolder>(){
    /**
     * Each element must be a JSON object with every key read in onBindViewHolder; a missing key
     * makes the org.json getter throw while the row binds.
     */
    var jsonArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onItemClickListener: ((Int)->Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onDownloadClickListener: ((Int)->Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyVideoAdapter.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycer_my_video, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Both click handlers capture the position given to this bind and read the listener field
        // only when tapped, so a null listener just ignores the tap.
        viewHolder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position)
        }

        viewHolder.itemView.findViewById<ImageView>(R.id.iv_download).setOnClickListener {
            onDownloadClickListener?.invoke(position)
        }

        viewHolder.itemView.findViewById<TextView>(R.id.tv_title).text = jsonArray.getJSONObject(position).getString("title")
        Glide.with(viewHolder.itemView.context).load(jsonArray.getJSONObject(position).getString("bgimg")).into(viewHolder.itemView.findViewById<ImageView>(R.id.iv_cover))
        viewHolder.itemView.findViewById<TextView>(R.id.tv_count_down).text = jsonArray.getJSONObject(position).getString("sxtime")+"失效"
        // Example: gmnum 3 and dsptime "12:00" give "3次购买|12:00".
        viewHolder.itemView.findViewById<TextView>(R.id.tv_count).text = jsonArray.getJSONObject(position).getInt("gmnum").toString()+"次购买|"+jsonArray.getJSONObject(position).getString("dsptime")
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
