/*
 * Lists the user's children records and lets the user accept one by tapping it. getList posts the
 * stored user_id and gives the parsed array to the adapter. A tap posts that row's id to the
 * accept endpoint, and a successful accept starts a fresh getList. Loads also happen on every
 * onStart and on pull-to-refresh.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView

import com.ice.yizhuangyuan.adapter.ChildAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView

import org.json.JSONArray

class MyChildrenActivity : BaseActivity() {

    private val childAdapter = ChildAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_children)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        getList {}
    }

    /**
     * block runs from onFinish of the accept request itself, so it can fire before the follow-up
     * getList started in onSuccess has returned.
     */
    private fun accept(id: Int, block: () -> Unit) {
        HttpUtil.post(this, "mobile/Stud/tygl", hashMapOf("id" to id.toString()), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                getList {}
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingMoreEnabled(false)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // it is the tapped position, used to read the row's "id" from the adapter's current array.
        // The empty block means nothing waits for the accept to finish.
        childAdapter.onItemClickListener = { accept(childAdapter.jsonArray.getJSONObject(it).getInt("id")) { } }
        findViewById<XRecyclerView>(R.id.recyclerView).adapter = childAdapter

        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                // The refresh animation ends when this list request finishes, independent of any
                // accept request in flight.
                getList { findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete() }
            }

            override fun onLoadMore() {
            }
        })
    }

    private fun getList(block: () -> Unit) {
        HttpUtil.post(this, "mobile/Stud/cxhz", hashMapOf("user_id" to SharedPreferenceUtil.init(this).get("user_id")), object : HttpUtil.OnHttpCallBack() {
            // Starts empty, so the adapter is cleared when onSuccess does not run.
            private var jsonArray = JSONArray()
            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                childAdapter.jsonArray = jsonArray
                block()
            }
        })
    }
}
