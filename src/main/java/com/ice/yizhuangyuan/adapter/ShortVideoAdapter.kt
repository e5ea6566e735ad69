/*
 * Binds a JSON array of short-video records to RecyclerView rows. Each row gets a title, user
 * name, bfnum and zan counts, dsptime, an avatar and a cover image. The zan icon and the follow
 * button are styled from each record's iszan and isgz flags. Four nullable callbacks, for row,
 * share, focus and zan taps, each receive the row position, which indexes back into jsonArray.
 * Assigning the array or any callback calls notifyDataSetChanged, so every visible row is rebound.
 * Two private helpers read a frame or the duration from a video URL through
 * MediaMetadataRetriever.
 */
package com.ice.yizhuangyuan.adapter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.R
import kotlinx.android.synthetic.main.item_recycer_short_video.view.*
import java.io.IOException
import java.util.HashMap
import org.json.JSONArray

class ShortVideoAdapter : RecyclerView.Adapter<ShortVideoAdapter.ViewHolder>() {
    /**
     * Every click lambda below reads its callback property at tap time, so setting a callback
     * after binding still takes effect.
     */
    var onShareClickListener: ((position: Int) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var onFocusClickListener: ((position: Int) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var onZanClickListener: ((position: Int) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Elements are read by key during binding. If any of title, name, bfnum, zan, headimg, bgimg,
     * dsptime, iszan or isgz is missing, org.json throws inside onBindViewHolder.
     */
    var jsonArray: JSONArray = JSONArray()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onItemClickListener: ((position: Int) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycer_short_video, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The captured position is the one from bind time. It stays in step with jsonArray because
        // replacing the array rebinds every row.
        viewHolder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position)
        }
        viewHolder.itemView.tv_title.text = jsonArray.getJSONObject(position).getString("title")
        viewHolder.itemView.tv_username.text = jsonArray.getJSONObject(position).getString("name")
        // For bfnum 1200, this text reads "1200次播放 | ", with the separator kept at the end.
        viewHolder.itemView.tv_count.text = "${jsonArray.getJSONObject(position).getInt("bfnum")}次播放 | "
        viewHolder.itemView.tv_zan_count.text = "${jsonArray.getJSONObject(position).getInt("zan")}"
        // headimg is joined to a fixed server prefix, while bgimg is passed to Glide as a complete
        // address.
        Glide.with(viewHolder.itemView.context).load("http://www.app-server.example/" + jsonArray.getJSONObject(position).getString("headimg")).into(viewHolder.itemView.iv_icon)
        Glide.with(viewHolder.itemView.context).load(jsonArray.getJSONObject(position).getString("bgimg")).into(viewHolder.itemView.iv_cover)
        viewHolder.itemView.tv_time.text = jsonArray.getJSONObject(position).getString("dsptime")
                        viewHolder.itemView.iv_share.setOnClickListener {
            this.onShareClickListener?.invoke(position)
        }
//            -- 赞--
        if (jsonArray.getJSONObject(position).getInt("iszan") == 1) {//0=没有赞 1=赞
            viewHolder.itemView.iv_zan.setImageResource(R.drawable.has_zan)
            viewHolder.itemView.iv_zan.setOnClickListener {
                this.onZanClickListener?.invoke(position)
            }
        } else {
            viewHolder.itemView.iv_zan.setImageResource(R.drawable.no_zan)
            viewHolder.itemView.iv_zan.setOnClickListener {
                this.onZanClickListener?.invoke(position)
            }
        }
//   0=没关注 1=关注
        if (jsonArray.getJSONObject(position).getInt("isgz") == 1) {
            viewHolder.itemView.tv_focus.setOnClickListener {
                this.onFocusClickListener?.invoke(position)
            }
            // toInt turns the Long hex literal into the Int color value that setTextColor takes.
            viewHolder.itemView.tv_focus.setTextColor(0XFF555555.toInt())
            viewHolder.itemView.tv_focus.text = "已关注"
            viewHolder.itemView.tv_focus.setBackgroundResource(R.drawable.has_focus_border)
        } else {
            viewHolder.itemView.tv_focus.setBackgroundResource(R.drawable.focus_border)
            viewHolder.itemView.tv_focus.setTextColor(0XFFFF4444.toInt())
            viewHolder.itemView.tv_focus.text = "关注"
            viewHolder.itemView.tv_focus.setOnClickListener {
                this.onFocusClickListener?.invoke(position)
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    @Throws(IOException::class)
    private fun getNetVideoBitmap(videoUrl: String): Bitmap {
        /**
         * The empty map means no request headers are sent. frameAtTime with no argument lets the
         * retriever pick the frame, and reading a remote source does network I/O.
         */
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoUrl, HashMap())
        val bitmap = retriever.frameAtTime
        retriever.release()
        return bitmap
    }

    private fun getNetVideoTime(videoUrl: String): String {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoUrl, HashMap())
        // Duration metadata is in milliseconds. For "125000", time is 125, minute is 2 and second
        // is 5, which gives "2:05" because %02d pads seconds to two digits.
        val stringTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        val time = Integer.parseInt(stringTime) / 1000
        val minute = time / 60
        val second = time % 60
        return String.format("%d:%02d", minute, second)
    }

}
