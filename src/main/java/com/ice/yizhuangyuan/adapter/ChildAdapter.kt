/*
 * Shows one card per JSONArray entry with a name, an account and a grade, plus a button whose
 * state depends on the entry's status. Entries with status 0 get an active, primary-colored button
 * that reports the row position to onItemClickListener. Any other status shows a grey,
 * non-clickable button. Replacing the array or the listener rebinds every row.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ice.yizhuangyuan.R
import org.json.JSONArray

class ChildAdapter : RecyclerView.Adapter<ChildAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.item_recycler_child,
            viewGroup,
            false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    /**
     * Receives the row position, which indexes jsonArray directly because this adapter adds no
     * extra rows.
     */
    var onItemClickListener: ((position: Int) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * getString and getInt throw JSONException when a key is missing, so every entry needs
     * xs_name, xs_zhanghao, nianji and status.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tv_name).text =
            "姓名：" + jsonArray.getJSONObject(position).getString("xs_name")
        viewHolder.itemView.findViewById<TextView>(R.id.tv_no).text =
            "账号：" + jsonArray.getJSONObject(position).getString("xs_zhanghao")
        viewHolder.itemView.findViewById<TextView>(R.id.tv_grade).text =
            "年级：" + jsonArray.getJSONObject(position).getString("nianji")


        // Only a status of exactly 0 counts as actionable. Any other integer, such as 1, falls to
        // the disabled branch.
        if (jsonArray.getJSONObject(position).getInt("status") == 0) {
            // Clickability is set explicitly in both branches because a recycled card still holds
            // the state of the row it showed before.
            viewHolder.itemView.findViewById<CardView>(R.id.cardView_btn).isClickable = true
            viewHolder.itemView.findViewById<CardView>(R.id.cardView_btn)
                .setCardBackgroundColor(viewHolder.itemView.context.resources.getColor(R.color.colorPrimary))
            viewHolder.itemView.findViewById<TextView>(R.id.tv_btn).text = "同意关联"
            viewHolder.itemView.findViewById<CardView>(R.id.cardView_btn).setOnClickListener {
                onItemClickListener?.invoke(
                    position
                )
            }
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_btn).text = "已关联"
            // Opaque ARGB grey. toInt keeps the bit pattern, which gives a negative Int.
            viewHolder.itemView.findViewById<CardView>(R.id.cardView_btn).setCardBackgroundColor(0xFF666666.toInt())
            viewHolder.itemView.findViewById<CardView>(R.id.cardView_btn).isClickable = false
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
