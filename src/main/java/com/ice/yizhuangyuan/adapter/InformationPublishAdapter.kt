/*
 * Binds a JSONArray of published entries to list rows. Each row shows a title, a yyyy-MM-dd date
 * taken from addtime, and a status label with its own color. Entries whose type is 3 also show
 * price, kemuname and province plus city, and other types hide those views. Assigning jsonArray or
 * onItemClickListener through their setters redraws every row, and each tapped row reports its
 * position to onItemClickListener.
 */
package com.ice.yizhuangyuan.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.WebViewActivity
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray

class InformationPublishAdapter : RecyclerView.Adapter<InformationPublishAdapter.ViewHolder>() {

    /**
     * Replacing the array redraws all rows. getItemCount reads its length, so an empty array shows
     * no rows.
     */
    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Assigning a listener also rebinds every row. The tap handler reads this property when a row
     * is tapped, not when the row is bound.
     */
    var onItemClickListener: OnItemClickListener? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): InformationPublishAdapter.ViewHolder {
        // The parent is passed so the row's layout params resolve, with attachToRoot false because
        // RecyclerView attaches the view itself.
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_lv_information_publish, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    /**
     * Each entry must have title, addtime, status and type, and type-3 entries also need price,
     * kemuname, province and city. The org.json getters throw JSONException for a missing key.
     * addtime is multiplied by 1000 because Date takes milliseconds.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: InformationPublishAdapter.ViewHolder, i: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.tv_title).text = jsonArray.getJSONObject(i).getString("title")
        // addtime is given in seconds
        viewHolder.itemView.findViewById<TextView>(R.id.tv_date).text = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(jsonArray.getJSONObject(i).getLong("addtime") * 1000))

        // Status 1, 2 and 3 each set their own text and color. Any other value matches no branch
        // and leaves tv_state unchanged.
        when (jsonArray.getJSONObject(i).getInt("status")) {
            1 -> {
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).text = "审核中"
                // toInt() turns the ARGB literal into the signed Int that setTextColor takes. The
                // literal is a Long because it exceeds Int.MAX_VALUE.
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).setTextColor(0xff4791ed.toInt())
            }
            2 -> {
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).text = "已发布"
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).setTextColor(viewHolder.itemView.context.resources.getColor(R.color.colorPrimary))
            }
            3 -> {
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).text = "未通过"
                viewHolder.itemView.findViewById<TextView>(R.id.tv_state).setTextColor(0xffff4545.toInt())
            }
        }


        // Rows are recycled, so both branches set the visibility of the type-3 views explicitly.
        // Otherwise a reused row could keep the other type's fields.
        if (jsonArray.getJSONObject(i).getInt("type") != 3) {
            viewHolder.itemView.setOnClickListener{}
            viewHolder.itemView.findViewById<ImageView>(R.id.iv_address).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_type).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_address).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_coin_num).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.iv_coin).visibility = View.GONE
        } else {
            viewHolder.itemView.setOnClickListener {
                val intent = Intent(viewHolder.itemView.context, WebViewActivity::class.java)
                val bundle = Bundle()
                bundle.putString("url", "http://www.infohub.example/web/InformationContent.html?user_id=" + SharedPreferenceUtil.init(viewHolder.itemView.context).get("user_id") + "&id=" + jsonArray.getJSONObject(i).getInt("publish_id"))
                intent.putExtras(bundle)
                viewHolder.itemView.context.startActivity(intent)
            }

            // Type-3 rows show extra detail: the price beside the coin icon, kemuname, and the
            // address as "province city" joined by one space.
            viewHolder.itemView.findViewById<TextView>(R.id.tv_coin_num).text = jsonArray.getJSONObject(i).getString("price")
            viewHolder.itemView.findViewById<TextView>(R.id.tv_coin_num).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.iv_coin).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.iv_address).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_type).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_type).text = jsonArray.getJSONObject(i).getString("kemuname")
            viewHolder.itemView.findViewById<TextView>(R.id.tv_address).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_address).text = jsonArray.getJSONObject(i).getString("province") + " " + jsonArray.getJSONObject(i).getString("city")
            viewHolder.itemView.findViewById<TextView>(R.id.tv_state).visibility = View.VISIBLE

        }

        // This listener is set after the branch above, so it is the one each row ends with. It
        // passes the bound position i to onItemClickListener.
        viewHolder.itemView.setOnClickListener {
            onItemClickListener!!.onItemClick(i)
        }


    }

    /**
     * The holder caches no child views, so every bind looks each one up again with findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
