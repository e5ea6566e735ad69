/*
 * Binds each JSON object in the inherited jsonArray to an evaluation row showing the name, the
 * posting time, the content and an avatar. The avatar is loaded with Glide from a fixed base URL
 * followed by headimg. The row layout comes from getLayoutId.
 */
package com.ice.yizhuangyuan.adapter

import android.widget.TextView
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.utils.MyUtils
import com.makeramen.roundedimageview.RoundedImageView

class EvaluationAdapter : BaseRecyclerAdapter() {

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        viewHolder.itemView.findViewById<TextView>(R.id.tv_username).text = jsonArray.getJSONObject(position).getString("name")
        // addtime is read as a Long and formatted with the HH:mm pattern, so the row shows the
        // hour and minute.
        val time = MyUtils.timestamp2Time(jsonArray.getJSONObject(position).getLong("addtime"), "HH:mm")
        viewHolder.itemView.findViewById<TextView>(R.id.tv_time).text = time
        viewHolder.itemView.findViewById<TextView>(R.id.tv_content).text = jsonArray.getJSONObject(position).getString("content")
        Glide.with(viewHolder.itemView.context).load("http://www.imageserver.example/" + jsonArray.getJSONObject(position).getString("headimg")).into(
            viewHolder.itemView.findViewById<RoundedImageView>(R.id.iv_icon)
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.item_recycler_evaluation
    }


}
