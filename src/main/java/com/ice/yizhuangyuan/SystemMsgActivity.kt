/*
 * Shows the user's system notices in a pull-to-refresh list and opens the detail screen for a
 * tapped notice. The list loads on every onStart and on each pull-down. getList posts the saved
 * user_id, puts the response's "info" array into the adapter, and ends the refresh indicator in
 * onFinish. A tap reads "article_id" from that same array by position. onDestroy cancels OkGo
 * requests tagged with this activity.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.adapter.SystemMsgAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo
import kotlinx.android.synthetic.main.activity_system_msg.*
import org.json.JSONException
import org.json.JSONObject

class SystemMsgActivity : BaseActivity() {
    /**
     * Created in initView, which onCreate runs before onStart calls getList. The later uses rely
     * on that order through !!.
     */
    private var systemMsgAdapter: SystemMsgAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_msg)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        initTypeface()

        this.tv_back!!.setOnClickListener {
            finish()
        }

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        this.xrv!!.layoutManager = linearLayoutManager
        // Only pull-to-refresh is used; onLoadMore is empty, so there is no paging.
        this.xrv!!.setLoadingMoreEnabled(false)
        this.xrv!!.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            override fun onLoadMore() {
            }

        })
        systemMsgAdapter = SystemMsgAdapter()
        systemMsgAdapter!!.setOnItemClickListener(object : SystemMsgAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                try {
                    // The position indexes the array from the last getList. If "article_id" is
                    // missing, a JSONException is caught and logged, and the tap opens nothing.
                    SystemMsgContentActivity.openActivity(this@SystemMsgActivity, systemMsgAdapter!!.jsonArray.getJSONObject(position).getInt("article_id"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        this.xrv!!.adapter = systemMsgAdapter!!
    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        this.tv_back!!.typeface = typeface
    }

    override fun onDestroy() {
        super.onDestroy()
        OkGo.getInstance().cancelTag(this)
    }

    override fun onStart() {
        super.onStart()
        // Reloads each time the screen becomes visible, for example on returning from a notice's
        // detail screen.
        getList()
    }

    private fun getList() {
        val params = HashMap<String, String>()
        params.put("user_id", SharedPreferenceUtil.init(this).get("user_id"))
        HttpUtil.post(this, "mobile/user/notice", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                // Replaces the whole list with the new "info" array rather than merging it with
                // earlier results.
                systemMsgAdapter!!.jsonArray = jsonObject.getJSONArray("info")
            }

            override fun onFinish() {
                super.onFinish()
                // Ends the spinner started by a pull-down. This runs for onStart loads too.
                xrv!!.refreshComplete()
            }
        })
    }
}
