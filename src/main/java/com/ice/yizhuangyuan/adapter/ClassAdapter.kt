/*
 * Shows a list of class records from a JSON array as RecyclerView rows: subject initial, title,
 * teacher, date, time range, and buttons that open a live player, a replay screen or an evaluation
 * screen. Assigning jsonArray replaces the data and redraws every row, and the row count follows
 * the array length. Each bind reads fields by key from the object at that position. Any key read
 * with get* must be present, or org.json throws during binding. The main button is set in order:
 * by zhibost, then possibly overridden by status, and then pjst sets the evaluate button.
 */
package com.ice.yizhuangyuan.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ice.yizhuangyuan.ClassEvaluateActivity
import com.ice.yizhuangyuan.LivePlayActivity
import com.ice.yizhuangyuan.PcLivePlayActivity
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.StudyedCourseContentActivity
import com.ice.yizhuangyuan.utils.MyUtils
import kotlinx.android.synthetic.main.item_recycler_class.view.*
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClassAdapter : RecyclerView.Adapter<ClassAdapter.ViewHolder>() {
    /**
     * Only assigning a new array runs this setter and refreshes the list; changing the current
     * array in place does not.
     */
    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val inflate = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycler_class, viewGroup, false)
        return ViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // An empty kemu hides the badge; otherwise only its first character is shown, so "abc"
        // shows "a".
        if (jsonArray.getJSONObject(position).getString("kemu") == "") {
            viewHolder.itemView.tv_cat.visibility = View.GONE
        } else {
            viewHolder.itemView.tv_cat.visibility = View.VISIBLE
            viewHolder.itemView.tv_cat.text = jsonArray.getJSONObject(position).getString("kemu").substring(0, 1)
        }
        viewHolder.itemView.tv_title.text = jsonArray.getJSONObject(position).getString("title")
        viewHolder.itemView.tv_teacher_name.text = jsonArray.getJSONObject(position).getString("lsname")
        // skkstime / skjstime are given in seconds
        viewHolder.itemView.tv_date.text = SimpleDateFormat("MM月dd日", Locale.CHINA).format(Date(jsonArray.getJSONObject(position).getString("skkstime").toLong() * 1000))
        // Date takes milliseconds, so each value is multiplied by 1000 (3600 becomes 3600000).
        // Start and end times are joined with "-".
        viewHolder.itemView.tv_time.text = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(jsonArray.getJSONObject(position).getString("skkstime").toLong() * 1000)) + "-" + SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(jsonArray.getJSONObject(position).getString("skjstime").toLong() * 1000))
        // A zhibost of 0 gives a grey button that only shows a toast; any other value shows
        // tv_state and makes the button open a player.
        if (jsonArray.getJSONObject(position).getInt("zhibost") == 0) {
            viewHolder.itemView.tv_state.visibility = View.GONE
            viewHolder.itemView.tv_btn.setTextColor(0xFF666666.toInt())
            viewHolder.itemView.tv_btn.setBackgroundResource(R.drawable.btn_go_study_gray)
            // Rows are recycled, so every branch sets both listeners to replace any left from an
            // earlier binding. Here a tap on the row does nothing.
            viewHolder.itemView.setOnClickListener {

            }
            viewHolder.itemView.tv_btn.setOnClickListener {
                MyUtils.toast(viewHolder.itemView.context.applicationContext, "讲师还未开播，请稍作等待")
            }
        } else {
            viewHolder.itemView.tv_state.visibility = View.VISIBLE
            viewHolder.itemView.tv_btn.setTextColor(viewHolder.itemView.context.resources.getColor(R.color.colorPrimary))
            viewHolder.itemView.tv_btn.setBackgroundResource(R.drawable.btn_go_study)
            viewHolder.itemView.setOnClickListener {

            }
            viewHolder.itemView.tv_btn.setOnClickListener {
                // duan is compared as text. "0" opens LivePlayActivity, and any other value opens
                // PcLivePlayActivity. Both get bourl and id.
                if (jsonArray.getJSONObject(position).getString("duan") == "0") {
                    LivePlayActivity.open(viewHolder.itemView.context, jsonArray.getJSONObject(position).getString("bourl"), jsonArray.getJSONObject(position).getInt("id"))
                } else {
                    PcLivePlayActivity.open(viewHolder.itemView.context, jsonArray.getJSONObject(position).getString("bourl"), jsonArray.getJSONObject(position).getInt("id"))
                }
            }
        }
        // This runs after the zhibost block, so a nonzero status overrides the button colour,
        // background and listener set above. A status of 0 keeps them and hides tv_evaluate.
        if (jsonArray.getJSONObject(position).getInt("status") == 0) {
            viewHolder.itemView.tv_evaluate.visibility = View.GONE
        } else {
            viewHolder.itemView.tv_evaluate.visibility = View.VISIBLE
            // optString with a "" default means a missing hfsrc does not throw. Both empty and the
            // literal text "null" count as no replay and leave a grey button that does nothing.
            if (TextUtils.isEmpty(jsonArray.getJSONObject(position).optString("hfsrc", "")) || jsonArray.getJSONObject(position).optString("hfsrc", "") == "null") {
                viewHolder.itemView.tv_btn.setTextColor(0xFF666666.toInt())
                viewHolder.itemView.tv_btn.setBackgroundResource(R.drawable.btn_go_study_gray)
                viewHolder.itemView.tv_btn.setOnClickListener {

                }
            } else {
                viewHolder.itemView.tv_btn.setTextColor(viewHolder.itemView.context.resources.getColor(R.color.colorPrimary))
                viewHolder.itemView.tv_btn.setBackgroundResource(R.drawable.btn_go_study)
                viewHolder.itemView.tv_btn.setOnClickListener {
                    StudyedCourseContentActivity.open(viewHolder.itemView.context, jsonArray.getJSONObject(position).getInt("id"))
                }
            }
        }
        // pjst styles tv_evaluate even while it is hidden. A value of 1 greys it out with no
        // action, and any other value opens ClassEvaluateActivity with the record id.
        if (jsonArray.getJSONObject(position).getInt("pjst") == 1) {
            viewHolder.itemView.tv_evaluate.setBackgroundResource(R.drawable.btn_go_study_gray)
            viewHolder.itemView.tv_evaluate.setTextColor(0xFF666666.toInt())
            viewHolder.itemView.tv_evaluate.setOnClickListener {

            }
        } else {
            viewHolder.itemView.tv_evaluate.setBackgroundResource(R.drawable.btn_go_study)
            viewHolder.itemView.tv_evaluate.setTextColor(viewHolder.itemView.context.resources.getColor(R.color.colorPrimary))
            viewHolder.itemView.tv_evaluate.setOnClickListener {
                ClassEvaluateActivity.open(viewHolder.itemView.context, jsonArray.getJSONObject(position).getInt("id"))
            }
        }
    }


    /**
     * The holder adds nothing; bind reaches the row's views through synthetic properties on
     * itemView.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
