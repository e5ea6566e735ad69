/*
 * Lists the courses for one type, sub-type and city in a pull-to-refresh list backed by
 * ClassRoomAdapter. open writes its arguments into companion fields and then starts the activity,
 * which reads them in initView and getList. getList runs on every onStart and on each pull-down,
 * and it hands its result to the adapter when the request finishes. Tapping a row opens
 * CourseContentActivity with that row's id and title.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.widget.ImageView
import android.widget.TextView
import com.ice.yizhuangyuan.adapter.ClassRoomAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo
import org.json.JSONArray

class CourseMoreListActivity : BaseActivity() {

    companion object {
        /**
         * These fields are shared by all instances and always hold the values from the most recent
         * open call.
         */
        private var titleText = ""
        private var type = 1
        private var child_type = 1
        private var city = ""
        fun open(context: Context, title: String, type: Int, child_type: Int, city: String) {
            titleText = title
            this.type = type
            this.child_type = child_type
            this.city = city
            context.startActivity(Intent(context, CourseMoreListActivity::class.java))
        }
    }

    private var classRoomAdapter = ClassRoomAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_more_list)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = titleText
        findViewById<XRecyclerView>(R.id.recyclerView).apply {
            // Paging is off, so the whole list is reloaded on every fetch.
            setLoadingMoreEnabled(false)
            setLoadingListener(object : XRecyclerView.LoadingListener {
                override fun onRefresh() {
                    getList {
                        this@CourseMoreListActivity.findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete()
                    }
                }

                override fun onLoadMore() {
                }

            })
        }

        LinearLayoutManager(this).apply {
            orientation = OrientationHelper.VERTICAL
            findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = this
        }

        // it is the tapped position, which must index the adapter's current array; getJSONObject
        // throws if it does not.
        classRoomAdapter.onItemCLickListener = {
            CourseContentActivity.open(this,
                classRoomAdapter.jsonArray.getJSONObject(it).getInt("id"),
                classRoomAdapter.jsonArray.getJSONObject(it).getString("title"))
        }
        findViewById<XRecyclerView>(R.id.recyclerView).adapter = classRoomAdapter
    }

    /**
     * Posts type, child_type as xltype and city as shi. block runs after the adapter update, and
     * the refresh listener uses it to stop the spinner.
     */
    fun getList(block: () -> Unit) {
        val parm = HashMap<String, String>()
        parm["type"] = type.toString()
        parm["xltype"] = child_type.toString()
        parm["shi"] = city

        HttpUtil.post(this, "mobile/jt/ckgd", parm, object : HttpUtil.OnHttpCallBack() {

            // Starts empty, so if onFinish runs without a prior onSuccess, the list is cleared.
            private var jsonArray = JSONArray()

            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                classRoomAdapter.jsonArray = jsonArray
                block()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // The empty block is used because no pull-to-refresh spinner is showing on start.
        getList {}
    }

    override fun onDestroy() {
        super.onDestroy()
        OkGo.getInstance().cancelTag(this)
    }
}
