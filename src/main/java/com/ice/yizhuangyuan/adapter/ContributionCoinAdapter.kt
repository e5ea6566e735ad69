/*
 * Lists contribution coin records from jsonArray, one row per object. Each row shows the con text,
 * the num value with a plus sign and the time field formatted as a date. Assigning a new array
 * redraws all rows.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ice.yizhuangyuan.R
import kotlinx.android.synthetic.main.item_xrv_contribution_coin.view.*
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

//第一模块 课表 -> 贡献币明细
class ContributionCoinAdapter : RecyclerView.Adapter<ContributionCoinAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    var jsonArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int) =
            ViewHolder(
                    LayoutInflater.from(viewGroup.context)
                            .inflate(R.layout.item_xrv_contribution_coin, viewGroup, false)
            )

    override fun onBindViewHolder(
            viewHolder: ViewHolder,
            position: Int
    ) {
        viewHolder.itemView.tv_info.text =
                jsonArray.getJSONObject(position).getString("con")

        // The plus sign is always prepended and num is not parsed, so "5" shows as "+5".
        viewHolder.itemView.tv_num.text =
                "+" + jsonArray.getJSONObject(position).getString("num")

        // time is taken as seconds and multiplied by 1000 for Date. For example, "1" becomes 1000
        // ms after the epoch, shown in the device's default time zone. A non-numeric value throws
        // NumberFormatException.
        viewHolder.itemView.tv_time.text = SimpleDateFormat(
                "yyyy.MM.dd HH:mm",
                Locale.CHINA
        ).format(Date(jsonArray.getJSONObject(position).getString("time").toLong() * 1000))

    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

}
