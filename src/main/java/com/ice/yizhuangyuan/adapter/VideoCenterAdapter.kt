/*
 * Shows video entries from a JSONArray: each row has a title, a price, a purchase count with a
 * time, and a cover image loaded by Glide. Assigning jsonArray triggers a full rebind. A tap on
 * the row and a tap on its buy button go to two separate callbacks, both given the row position.
 */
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
    var jsonArray: JSONArray = JSONArray()
        set(value)
        {
            field = value
            notifyDataSetChanged()
        }
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VideoCenterAdapter.ViewHolder
    {

        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_recycer_video, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int
    {
        return jsonArray.length()
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int)
    {
        viewHolder.itemView.setOnClickListener{
            onItemClickListener?.invoke(position)
        }
        // The buy button has its own listener, so a tap on it is handled there and does not also
        // reach the row listener.
        viewHolder.itemView.tv_buy.setOnClickListener {
            onBuyClickListener?.invoke(position)
        }
        viewHolder.itemView.tv_title.text = jsonArray.getJSONObject(position).getString("title")
        // With a price of 9.5 this shows "￥9.50". String.format follows the default locale, so the
        // decimal mark can differ between locales.
        viewHolder.itemView.tv_price.text = "￥" + String.format("%.2f", jsonArray.getJSONObject(position).getDouble("price"))
        // A gmnum of 12 gives "12次购买|" followed by the raw "dsptime" string.
        viewHolder.itemView.tv_count.text = jsonArray.getJSONObject(position).getInt("gmnum").toString() + "次购买|" + jsonArray.getJSONObject(position).getString("dsptime")
        // Loads the "bgimg" URL into iv_cover.
        Glide.with(viewHolder.itemView.context).load(jsonArray.getJSONObject(position).getString("bgimg")).into(viewHolder.itemView.iv_cover)
    }

}
