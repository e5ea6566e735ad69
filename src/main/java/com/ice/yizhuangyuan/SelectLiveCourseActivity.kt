/*
 * Lets the user pick one entry from a list that the server supplies. Both onStart and
 * pull-to-refresh call getList, which posts to the server with no parameters and gives the parsed
 * JSON array to the adapter when the request finishes. Tapping a row copies that row's id and
 * title into StartLiveActivity's shared fields and then closes the screen. The caller reads the
 * choice from those fields, not from a result intent.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.adapter.SelectCourseAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import kotlinx.android.synthetic.main.activity_select_live_course.*
import org.json.JSONArray

class SelectLiveCourseActivity : BaseActivity() {
    private var selectCourseAdapter = SelectCourseAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_live_course)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener { finish() }
        // Loading more is turned off because one request brings the whole list, so onLoadMore is
        // left empty.
        recyclerView.setLoadingMoreEnabled(false)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {

            }

            override fun onRefresh() {
                getList {
                    recyclerView.refreshComplete()
                }
            }
        })
        recyclerView.adapter = selectCourseAdapter
        // Here it is the tapped position, and it indexes the adapter's current array, so that
        // array must be the one the rows were drawn from.
        selectCourseAdapter.onItemClickListener = {
            StartLiveActivity.selectId = selectCourseAdapter.jsonArray.getJSONObject(it).getInt("id")
            StartLiveActivity.selectName = selectCourseAdapter.jsonArray.getJSONObject(it).getString("title")
            finish()
        }

    }

    override fun onStart() {
        super.onStart()
        // Reloads the list each time the screen becomes visible, and no follow-up work is needed.
        getList {

        }
    }

    fun getList(function: () -> Unit) {
        HttpUtil.post(this, "mobile/jt/xzdg", HashMap(), object : HttpUtil.OnHttpCallBack() {
            // Starts empty, so if onSuccess is not called, onFinish gives the adapter an empty
            // array.
            private var jsonArray = JSONArray()
            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                selectCourseAdapter.jsonArray = jsonArray
                function()
            }
        })
    }
}
