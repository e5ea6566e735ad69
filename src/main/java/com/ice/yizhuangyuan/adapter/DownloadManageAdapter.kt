/*
 * Lists the finished OkDownload tasks whose progress.extra1 matches the current type, and lets the
 * user tap rows to build a selection and then delete it. getItemCount rebuilds list from the
 * shared OkDownload task map each time the RecyclerView asks for a count, and onBindViewHolder
 * then reads rows from that list by position. selectList holds the chosen tasks and drives the
 * check icons. Each change to the selection, or a delete, calls onChangeListener and triggers a
 * full redraw.
 */
package com.ice.yizhuangyuan.adapter

import android.support.v7.widget.RecyclerView
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ice.yizhuangyuan.R
import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadTask

class DownloadManageAdapter : RecyclerView.Adapter<DownloadManageAdapter.ViewHolder>() {
    /**
     * The filter in getItemCount compares this value as a string, so type 2 matches an extra1
     * whose toString() is "2". A value of 1 also switches rows to show the PDF icon instead of the
     * category text.
     */
    var type: Int = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var onChangeListener: (() -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * The setter redraws the list when a new list is assigned, but add and remove from the click
     * handler do not, so the handler calls notifyDataSetChanged itself.
     */
    var selectList = ArrayList<DownloadTask>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var list = ArrayList<DownloadTask>()
    /**
     * This map is read once at construction, and getItemCount then filters it on every count.
     */
    private val taskMap = OkDownload.getInstance().taskMap

    fun delete() {
        for (downloadTask in selectList) {
            // Each selected task is unregistered from OkDownload by its progress tag and has
            // remove() called on it; it is then also dropped from list.
            OkDownload.getInstance().removeTask(downloadTask.progress.tag)
            downloadTask.remove()
            list.remove(downloadTask)
        }
        // Assigning a fresh list through the setter already redraws, so the listener then sees an
        // empty selection.
        selectList = ArrayList<DownloadTask>()
        notifyDataSetChanged()
        onChangeListener?.invoke()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DownloadManageAdapter.ViewHolder {

        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.item_recycler_download_manage, viewGroup, false)
        return ViewHolder(view)
    }

    // Rebuilds the list from the finished downloads of the current type
    override fun getItemCount(): Int {
        list = ArrayList()
        for (map in taskMap) {
            // A task is kept only if all three hold: extra1 is non-null, its string form equals
            // type, and its status is Progress.FINISH.
            if (map.value.progress.extra1 != null && map.value.progress.extra1.toString() == type.toString() && map.value.progress.status == Progress.FINISH) {
                list.add(map.value)
            }
        }
        return list.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // totalSize is a byte count, and formatFileSize turns it into a readable size for the
        // item's context.
        val size = Formatter.formatFileSize(viewHolder.itemView.context, list[position].progress.totalSize)
        viewHolder.itemView.findViewById<TextView>(R.id.tv_name).text = list[position].progress.extra2.toString()
        viewHolder.itemView.findViewById<TextView>(R.id.tv_size).text = size.toString()
        viewHolder.itemView.setOnClickListener {
            // A tap toggles the task in or out of selectList, then notifies the listener and
            // redraws so the check icon updates.
            if (selectList.contains(list[position])) {
                selectList.remove(list[position])
            } else {
                selectList.add(list[position])
            }
            onChangeListener?.invoke()
            notifyDataSetChanged()
        }
        // For every type except 1, the PDF icon is hidden and the category text from extra3 is
        // shown.
        if (type != 1) {
            viewHolder.itemView.findViewById<ImageView>(R.id.iv_pdf).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_cat).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_cat).text = list[position].progress.extra3.toString()
        } else {
            viewHolder.itemView.findViewById<ImageView>(R.id.iv_pdf).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_cat).visibility = View.GONE
        }
        if (selectList.contains(list[position])) {
            viewHolder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.check_green)
        } else {
            viewHolder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.uncheck)
        }

    }
}
