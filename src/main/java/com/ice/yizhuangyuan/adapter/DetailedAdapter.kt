/*
 * Shows the study coin detail list from jsonArray. Each row shows a signed amount chosen by type,
 * the content text and addtime as a full date and time. Taps are forwarded to onItemClickListener
 * with the row position. Assigning either property redraws every row.
 */
package com.ice.yizhuangyuan.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ice.yizhuangyuan.R
import kotlinx.android.synthetic.main.item_recycler_detailed.view.*
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 第五模块 学习币-> 详细
class DetailedAdapter : RecyclerView.Adapter<DetailedAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /* 将recyclerview添加的点击事件封装了 */
    var onItemClickListener: ((position: Int) -> Unit)? = null
        set(value) {
            field = value
            // The tap lambda reads this property when clicked, so a null listener leaves rows
            // unresponsive.
            notifyDataSetChanged()
        }

    /* 数据源 */
    var jsonArray = JSONArray()
        set(value) {
            field = value
            // Replacing the array rebinds every row; the item count then follows its length.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
    ): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_recycler_detailed, viewGroup, false)
        )
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    /**
     * The amount sign depends only on type. Only the string "1" gives a plus sign, and any other
     * value gives a minus sign.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(
            viewHolder: ViewHolder,
            position: Int
    ) {
        // type为1时显示+，否则显示-
        if (jsonArray.getJSONObject(position).getString("type") == "1") {
            // price is read as a double and rounded to two decimals, so 3.456 shows as "+￥3.46".
            // String.format uses the default locale, which decides the decimal separator.
            viewHolder.itemView.tv_num.text =
                    "+￥" + String.format(
                            "%.2f"
                            , jsonArray.getJSONObject(position).getDouble("price")
                    )
        } else {
            // This is the same two-decimal format with a minus prefix; the price itself is not
            // negated.
            viewHolder.itemView.tv_num.text =
                    "-￥" + String.format(
                            "%.2f"
                            , jsonArray.getJSONObject(position).getDouble("price")
                    )
        }
        /* 具体内容 */
        viewHolder.itemView.tv_text.text =
                jsonArray.getJSONObject( position).getString("content")
        /* 时间转换 */
        viewHolder.itemView.tv_time.text = SimpleDateFormat(
                "yyyy年MM月dd日 HH:mm:ss",
                Locale.CHINA
        ).format(Date(jsonArray.getJSONObject( position).getString("addtime").toLong() * 1000))

        // The listener is set again on each bind, so a recycled row reports its current position.
        viewHolder.itemView.setOnClickListener { onItemClickListener?.invoke(position) }
    }

}
