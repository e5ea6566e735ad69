package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.R
import kotlinx.android.synthetic.main.item_recycer_video.view.*
import org.json.JSONArray

class VideoCenterAdapter : RecyclerView.Adapter<VideoCenterAdapter.ViewHolder>()
{

    var onItemClickListener: ((Int) -> Unit)? = null
    var onBuyClickListener: ((Int) -> Unit)? = null
    /**
     * Assigning a new array redraws the whole list.
     */
    var jsonArray: JSONArray = JSONArray()
        set(value)
        {
            field = value
            notifyDataSetChanged()
        }
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)


    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): VideoCenterAdapter.ViewHolder
    {

        val view = LayoutInflater.from(p0.context)
            .inflate(R.layout.item_recycer_video, p0, false)
        return VideoCenterAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int
    {
        return jsonArray.length()
    }

    override fun onBindViewHolder(p0: ViewHolder, p1: Int)
    {
        p0.itemView.setOnClickListener{
            onItemClickListener?.invoke(p1)
        }
        // The buy button handles its own taps, so tapping it does not also fire the row listener.
        p0.itemView.tv_buy.setOnClickListener {
            onBuyClickListener?.invoke(p1)
        }
        p0.itemView.tv_title.text = jsonArray.getJSONObject(p1).getString("title")
        // Always two decimals, e.g. 12.5 becomes "￥12.50". The separator follows the default
        // locale.
        p0.itemView.tv_price.text = "￥" + String.format("%.2f", jsonArray.getJSONObject(p1).getDouble("price"))
        // For example, gmnum 5 with dsptime "10:00" shows "5次购买|10:00".
        p0.itemView.tv_count.text = jsonArray.getJSONObject(p1).getInt("gmnum").toString() + "次购买|" + jsonArray.getJSONObject(p1).getString("dsptime")
        Glide.with(p0.itemView.context).load(jsonArray.getJSONObject(p1).getString("bgimg")).into(p0.itemView.iv_cover)
    }

}
