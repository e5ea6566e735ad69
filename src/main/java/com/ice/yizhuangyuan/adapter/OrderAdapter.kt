/*
 * Renders order rows from a JSONArray, one row per element, and reports taps by row position.
 * Assigning jsonArray or the listener stores it and rebinds every row. Each bind rereads the
 * element at the row's position for every field, turning a seconds timestamp into a date string,
 * the price into a two-decimal ￥ amount and the numeric status into a label.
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

class OrderAdapter: RecyclerView.Adapter<OrderAdapter.ViewHolder>(){
    /**
     * Elements need addtime, title, xtitle, lsname, price and status; the org.json getters throw
     * on any missing key.
     */
    var jsonArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onItemCLickListener: ((Int)->Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): OrderAdapter.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycler_order, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // addtime holds seconds as a string; it is parsed to Long, where non-numeric text throws,
        // and multiplied by 1000 because Date takes milliseconds. For example, "1500000000"
        // becomes 1500000000000.
        viewHolder.itemView.findViewById<TextView>(R.id.tv_time).text = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.CHINA).format(Date(jsonArray.getJSONObject(position).getString("addtime").toLong()*1000))
        viewHolder.itemView.findViewById<TextView>(R.id.tv_title).text = jsonArray.getJSONObject(position).getString("title")
        viewHolder.itemView.findViewById<TextView>(R.id.tv_second_title).text = jsonArray.getJSONObject(position).getString("xtitle")
        viewHolder.itemView.findViewById<TextView>(R.id.tv_teacher_name).text = "讲师：" + jsonArray.getJSONObject(position).getString("lsname")
        // Example: a price of 12.5 is shown as "￥12.50".
        viewHolder.itemView.findViewById<TextView>(R.id.tv_num).text = "￥${String.format("%.2f", jsonArray.getJSONObject(position).getDouble("price"))}"
        // Only statuses 1 to 4 set tv_state; any other value leaves whatever text the recycled
        // view last held.
        when(jsonArray.getJSONObject(position).getInt("status")){
            1->{
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).text = "待支付"
            }
            2->{
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).text = "代支付"
            }
            3->{
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).text = "已完成"
            }
            4->{
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).text = "已取消"
            }
        }
        // The tap reports the position captured at bind time.
        viewHolder.itemView.setOnClickListener {
            onItemCLickListener?.invoke(position)
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
