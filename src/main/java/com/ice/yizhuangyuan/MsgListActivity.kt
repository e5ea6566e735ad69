/*
 * Shows a message list whose source is chosen by the companion's type. Type 0 loads system notices
 * from one endpoint, while 1 and 2 load order messages from another endpoint and send the type
 * along. open stores the type in the shared companion field before starting the activity, and
 * every getList reads that field when it runs. The list is fetched on each onStart and on
 * pull-to-refresh. Each request's callback gives its parsed array to the adapter in onFinish and
 * then runs the caller's block.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView

import com.ice.yizhuangyuan.adapter.MsgAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView

import org.json.JSONArray

class MsgListActivity : BaseActivity() {

    /**
     * Created with the activity and reused for every load; each finished request replaces its
     * jsonArray rather than adding to it.
     */
    private val msgAdapter = MsgAdapter()

    companion object {
        /**
         * 0-----系统通知
         * 1、2---订单消息
         * */
        var type: Int = 0

        fun open(context: Context, type: Int) {
            MsgListActivity.type = type
            context.startActivity(Intent(context, MsgListActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msg_list)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        // Reloads each time the screen becomes visible again; the block is empty because no
        // refresh indicator needs closing here.
        getList {}
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // Paging is off, so onLoadMore stays empty and the whole list comes from one request.
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingMoreEnabled(false)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        findViewById<XRecyclerView>(R.id.recyclerView).adapter = msgAdapter

        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                // Ends the pull-to-refresh animation only after the request reaches onFinish, not
                // when the data arrives.
                getList { findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete() }
            }

            override fun onLoadMore() {
            }
        })
    }

    private fun getList(block: () -> Unit) {
        when (type) {
            0 -> {
                HttpUtil.post(this, "mobile/web/xttz", hashMapOf("user_id" to SharedPreferenceUtil.init(this).get("user_id")), object : HttpUtil.OnHttpCallBack() {
                    // Starts empty, so if onSuccess is not called, onFinish gives the adapter an
                    // empty array.
                    private var jsonArray = JSONArray()
                    override fun onSuccess(data: String?) {
                        jsonArray = JSONArray(data)
                    }

                    override fun onFinish() {
                        super.onFinish()
                        msgAdapter.jsonArray = jsonArray
                        block()
                    }
                })
            }

            1 -> {
                HttpUtil.post(this, "mobile/web/orderxx", hashMapOf(
                        "user_id" to SharedPreferenceUtil.init(this).get("user_id"), "type" to type.toString()), object : HttpUtil.OnHttpCallBack() {
                    private var jsonArray = JSONArray()
                    override fun onSuccess(data: String?) {
                        jsonArray = JSONArray(data)
                    }

                    override fun onFinish() {
                        super.onFinish()
                        msgAdapter.jsonArray = jsonArray
                        block()
                    }
                })
            }

            2 -> {
                HttpUtil.post(this, "mobile/web/orderxx", hashMapOf(
                        "user_id" to SharedPreferenceUtil.init(this).get("user_id"), "type" to type.toString()), object : HttpUtil.OnHttpCallBack() {
                    private var jsonArray = JSONArray()
                    override fun onSuccess(data: String?) {
                        jsonArray = JSONArray(data)
                    }

                    override fun onFinish() {
                        super.onFinish()
                        msgAdapter.jsonArray = jsonArray
                        block()
                    }
                })
            }
        }
    }
}
