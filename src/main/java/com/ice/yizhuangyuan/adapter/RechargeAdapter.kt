/*
 * Lists rows from a JSONArray and shows each element's num and price as ￥ amounts with two
 * decimals. Taps are reported by row position. Assigning jsonArray or the listener stores it and
 * rebinds every row.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ice.yizhuangyuan.R
import org.json.JSONArray

class RechargeAdapter: RecyclerView.Adapter<RechargeAdapter.ViewHolder>() {
    /**
     * Each element needs num and price as numbers or numeric strings; getDouble throws otherwise.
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

    /**
     * All rows share one layout, whatever the view type.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RechargeAdapter.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycler_recharge, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Example: num 100 is shown as "￥100.00", and price 9.9 as "￥9.90".
        viewHolder.itemView.findViewById<TextView>(R.id.tv_num).text = "￥${String.format("%.2f",jsonArray.getJSONObject(position).getDouble("num"))}"
        viewHolder.itemView.findViewById<TextView>(R.id.tv_price).text = "￥${String.format("%.2f",jsonArray.getJSONObject(position).getDouble("price"))}"

        // The position is captured at bind time, and a null listener ignores the tap.
        viewHolder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position)
        }
    }


    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
