/*
 * Lists download tasks from the shared OkDownload task map in a RecyclerView, filtered by content
 * type and by finished or unfinished state. The host sets type and state, then calls update() to
 * rebuild the list. Binding a row registers a ListDownloadListener, so each download event redraws
 * the rows and fires onStateChangeListener. unRegister() detaches those listeners.
 */
package com.ice.yizhuangyuan.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.ice.yizhuangyuan.FullVideoPlayerActivity
import com.ice.yizhuangyuan.R
import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener
import com.lzy.okserver.download.DownloadTask
import com.orhanobut.logger.Logger
import java.io.File

class DownloadAdapter : RecyclerView.Adapter<DownloadAdapter.ViewHolder>() {
    /**
     * Filter for update(): 1 keeps finished tasks, 0 keeps tasks neither finished nor errored, and
     * any other value keeps none. The setter only redraws the current list; the filter runs again
     * only in update().
     */
    var state: Int = 0
        set(value) {
            field=value
            notifyDataSetChanged()
        }

    /**
     * Matched against each task's extra1 in update(). In onBindViewHolder it picks the category
     * text or the PDF icon, and how a finished file opens: 0 external video viewer, 1 external PDF
     * viewer, 2 in-app player.
     */
    var type = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Map held by the OkDownload singleton; this adapter only reads it.
     */
    private val taskMap = OkDownload.getInstance().taskMap
    private var list: ArrayList<DownloadTask> = ArrayList()
    // Every task bound since this adapter was made, including those update() has since dropped
    private val boundTasks = HashSet<DownloadTask>()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DownloadAdapter.ViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_recycler_download, viewGroup, false)
        return ViewHolder(itemView)
    }

    /**
     * Builds a fresh list on each call and skips tasks whose extra1 is null. A task whose extra1
     * is the Integer 2 matches type 2 because both become "2". With state 0 that task stays while
     * waiting, loading or paused, and drops out once finished or errored.
     */
    fun update() {
        list = ArrayList()
        taskMap.forEach{
            val task = it.value
            if(task.progress.extra1 != null) {
                if (task.progress.extra1.toString() == type.toString()) {
                    if (state == 1) {
                        if (task.progress.status == Progress.FINISH)
                            list.add(task)
                    } else if (state == 0) {
                        if (task.progress.status != Progress.FINISH && task.progress.status != Progress.ERROR)
                            list.add(task)
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = list.size


    /**
     * Unregisters by tag every task in boundTasks, so tasks no longer in list are detached too.
     */
    fun unRegister() {
        boundTasks.forEach {
            it.unRegister(it.progress.tag)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Registered on every bind under the task's tag, so that task's events reach this adapter.
        list[position].register(ListDownloadListener(list[position].progress.tag, this))
        boundTasks.add(list[position])
        val itemView = viewHolder.itemView
        val currentSize = Formatter.formatFileSize(itemView.context, list[position].progress.currentSize)
        val totalSize = Formatter.formatFileSize(itemView.context, list[position].progress.totalSize)
        itemView.findViewById<TextView>(R.id.tv_name).text = list[position].progress.extra2.toString()
        itemView.findViewById<TextView>(R.id.tv_size).text = "$currentSize/$totalSize"
        // Progress uses a 0..10000 scale for finer steps: a fraction of 0.4567 becomes 4567.
        itemView.findViewById<ProgressBar>(R.id.progress).max = 10000
        itemView.findViewById<ProgressBar>(R.id.progress).progress = (list[position].progress.fraction*10000).toInt()
        val pdf = itemView.findViewById<ImageView>(R.id.iv_pdf)
        val cat = itemView.findViewById<TextView>(R.id.tv_cat)
        if(type!=1) {
            pdf.visibility = View.GONE
            cat.visibility = View.VISIBLE
            cat.text = list[position].progress.extra3.toString()
        }else{
            pdf.visibility = View.VISIBLE
            cat.visibility = View.GONE
        }
        // Shown again on every bind because a recycled row may come from a finished task, where
        // the FINISH branch hid it.
        itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        when(list[position].progress.status){
            Progress.WAITING->{
                itemView.findViewById<TextView>(R.id.tv_state).text = "等待"
                // An empty handler replaces any click action left on a recycled row, so tapping a
                // waiting task does nothing.
                itemView.findViewById<TextView>(R.id.tv_state).setOnClickListener {  }
            }
            Progress.LOADING->{
                itemView.findViewById<TextView>(R.id.tv_state).text = "暂停"
                itemView.findViewById<TextView>(R.id.tv_state).setOnClickListener {
                    list[position].pause()
                }
            }
            Progress.PAUSE->{
                itemView.findViewById<TextView>(R.id.tv_state).text = "继续"
                itemView.findViewById<TextView>(R.id.tv_state).setOnClickListener {
                    list[position].start()
                }
            }
            // A type outside 0..2 leaves the label as it was, and the click then does nothing.
            Progress.FINISH->{
                itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                when (type) {
                    0 -> {
                        itemView.findViewById<TextView>(R.id.tv_state).text = "播放"
                    }
                    1 -> {
                        itemView.findViewById<TextView>(R.id.tv_state).text = "打开"
                    }
                    2 -> {
                        itemView.findViewById<TextView>(R.id.tv_state).text = "播放"
                    }
                }
                itemView.findViewById<TextView>(R.id.tv_state).setOnClickListener {
                    when (type) {
                        0 -> {
                            val file=File(list[position].progress.filePath)
                            val intent = Intent("android.intent.action.VIEW")
                            val uri = Uri.fromFile(file)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.setDataAndType(uri, "video/mp4")
                            // Any failure to start a viewer, such as no app handling the intent,
                            // is caught and ignored, so the tap has no visible effect.
                            try {
                                itemView.context.startActivity(intent)
                            }catch (e:Exception){}

                        }
                        1 -> {
                            val file=File(list[position].progress.filePath)
                            val intent = Intent("android.intent.action.VIEW")
                            val uri = Uri.fromFile(file)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.setDataAndType(uri, "application/pdf")
                            try {
                                itemView.context.startActivity(intent)
                            }catch (e:Exception){}

                        }
                        2 -> {
                            // Passes the file path, extra2 (the value shown as the row name) and
                            // the constant 1.
                            FullVideoPlayerActivity.open(itemView.context,list[position].progress.filePath,list[position].progress.extra2.toString(),1)
                        }
                    }
                }
            }
            else->{
                // Any other status, including errors, offers a restart.
                itemView.findViewById<TextView>(R.id.tv_state).text = "重试"
                itemView.findViewById<TextView>(R.id.tv_state).setOnClickListener {
                    list[position].restart()
                }
            }
        }
    }

    /**
     * Invoked after each event from a bound task, once the rows are redrawn; setting it also
     * redraws.
     */
    var onStateChangeListener: (() -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Every callback does the same two steps: redraw all rows from the current list, then notify
     * onStateChangeListener. It never calls update(), so a task that finishes stays in the
     * unfinished list until the host calls update().
     */
    class ListDownloadListener(tag: String, private val downloadAdapter: DownloadAdapter) : DownloadListener(tag) {
        override fun onFinish(t: File?, progress: Progress?) {
            Logger.d("OnFinish")
            downloadAdapter.notifyDataSetChanged()
            downloadAdapter.onStateChangeListener?.invoke()
        }

        override fun onRemove(progress: Progress?) {
            Logger.d("onRemove")
            downloadAdapter.notifyDataSetChanged()
            downloadAdapter.onStateChangeListener?.invoke()
        }

        override fun onProgress(progress: Progress?) {
            Logger.d("onProgress")
            downloadAdapter.notifyDataSetChanged()
            downloadAdapter.onStateChangeListener?.invoke()
        }

        override fun onError(progress: Progress?) {
            Logger.d("onError")
            downloadAdapter.notifyDataSetChanged()
            downloadAdapter.onStateChangeListener?.invoke()
        }

        override fun onStart(progress: Progress?) {
            Logger.d("onStart")
            downloadAdapter.notifyDataSetChanged()
            downloadAdapter.onStateChangeListener?.invoke()
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
