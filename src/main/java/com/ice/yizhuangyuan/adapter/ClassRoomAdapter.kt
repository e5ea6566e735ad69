/*
 * Shows the paid study classroom list, one row for each object in jsonArray. Assigning jsonArray
 * or the click listener redraws every row, and getItemCount follows the array length.
 * onBindViewHolder reads the fields of the object at the bound position by key. It switches the
 * grade label by type and swaps the price block for the free label when xprice is zero. It fills
 * the remaining text fields and loads the teacher avatar with Glide.
 */
package com.ice.yizhuangyuan.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.R
import kotlinx.android.synthetic.main.item_recycler_classroom.view.*
import org.json.JSONArray

// 第一模块 课堂 -> 缴费学习的adapter
class ClassRoomAdapter : RecyclerView.Adapter<ClassRoomAdapter.ViewHolder>() {

    /**
     * Holds no view references of its own; the bind code reaches child views through synthetic
     * accessors on itemView.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /* 将recyclerview添加的点击事件封装了 */
    var onItemCLickListener: ((position: Int) -> Unit)? = null
        set(value) {
            // The click lambda set in onBindViewHolder reads this property at tap time, so while
            // it is null, taps do nothing.
            field = value
            notifyDataSetChanged()
        }

    /* 填入的数据 */
    var jsonArray = JSONArray()
        set(value) {
            // There is no diffing here: any new array, even an empty one, rebinds the whole list.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ) = ViewHolder(
        LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_recycler_classroom, viewGroup, false)
    )

    /**
     * An empty array shows no rows.
     */
    override fun getItemCount() = jsonArray.length()

    /**
     * Prices are parsed to Float before being joined with the currency sign, so xprice "12" shows
     * as "￥12.0" and "12.5" as "￥12.5". A bmnum of 30 shows as "30人报名".
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int
    ) {
        // The callback receives the adapter position captured when this row was bound.
        viewHolder.itemView.setOnClickListener { onItemCLickListener?.invoke(position) }

        /* 类型为2的课堂,隐藏年级 */
        if (jsonArray.getJSONObject(position).getInt("type") == 2) {
            // Both branches are needed because rows are recycled; a row hidden for type 2 must be
            // shown again when it is reused. getInt throws JSONException if type is missing or not
            // numeric.
            viewHolder.itemView.tv_grade.visibility = View.GONE
        } else {
            viewHolder.itemView.tv_grade.visibility = View.VISIBLE
        }
        // 年级
        viewHolder.itemView.tv_grade.text = jsonArray.getJSONObject(position).getString("nianji")
        // 时间
        viewHolder.itemView.tv_time.text = jsonArray.getJSONObject(position).getString("xtitle")
        // 机构
        viewHolder.itemView.tv_organization.text =
                jsonArray.getJSONObject(position).getString("jigouname")
        // 老师
        viewHolder.itemView.tv_teacher_name.text =
                jsonArray.getJSONObject(position).getString("lsname") // lsname，老师名称
        /* 老师头像 */
        Glide.with(viewHolder.itemView.context)
            .load("http://www.classroom.example/" + jsonArray.getJSONObject(position).getString("headimg"))
            .into(viewHolder.itemView.iv_teacher_icon)
        /*
        * 价格 xprice,如果xprice = 0，就是free, 否则显示价格
        * */
        if (jsonArray.getJSONObject(position).getString("xprice").toFloat() == 0F) {
            // 隐藏
            viewHolder.itemView.ll_price.visibility = View.GONE
            // Any string that parses to zero, such as "0" or "0.00", selects the free label. A
            // non-numeric xprice throws NumberFormatException.
            viewHolder.itemView.tv_free.visibility = View.VISIBLE
        } else {
            // This else branch restores the price block on recycled rows that earlier showed the
            // free label.
            viewHolder.itemView.ll_price.visibility = View.VISIBLE
            viewHolder.itemView.tv_free.visibility = View.GONE
        }
        /* 现价与原价的比较 */
        val flag = when {
            jsonArray.getJSONObject(position).getString("xprice").toFloat() <
                    jsonArray.getJSONObject(position).getString("yprice").toFloat() -> -1
            jsonArray.getJSONObject(position).getString("xprice").toFloat() ==
                    jsonArray.getJSONObject(position).getString("yprice").toFloat() -> 0
            else -> 1
        }
        /* 现价 */
        viewHolder.itemView.tv_price.text =
                "￥" + (jsonArray.getJSONObject(position).getString("xprice").toFloat())
        /* 原价 */
        viewHolder.itemView.tv_original_price.text =
                "￥" + (jsonArray.getJSONObject(position).getString("yprice").toFloat())
        /* 人数 bmnum */
        viewHolder.itemView.tv_person_num.text =
                jsonArray.getJSONObject(position).getInt("bmnum").toString() + "人报名"
        /* 名字 */
        viewHolder.itemView.tv_title.text = jsonArray.getJSONObject(position).getString("title")
        /* 天数 */
        viewHolder.itemView.tv_sign_up_days.text =
                jsonArray.getJSONObject(position).getString("tianshu")
    }
}
