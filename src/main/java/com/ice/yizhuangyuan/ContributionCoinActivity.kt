/*
 * Shows the user's contribution coin total and a list of records fetched from mobile/Stud/cxgx.
 * initView must run before any request because it creates the adapter that onFinish writes into.
 * onCreate runs initView, and onStart, which follows onCreate and runs again on every return to
 * the screen, reloads the data. Pull-to-refresh calls the same getList, and load-more is switched
 * off.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.adapter.ContributionCoinAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import kotlinx.android.synthetic.main.activity_contribution_coin.*
import org.json.JSONArray
import org.json.JSONObject

class ContributionCoinActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contribution_coin)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        initData()
    }

    /**
     * Assigned in initView. Touching it earlier throws, which is why initView is called from
     * onCreate, before onStart.
     */
    private lateinit var contributionCoinAdapter: ContributionCoinAdapter
    private fun initData() {
        getList()
    }

    private fun getList() {
        val stringStringHashMap = HashMap<String, String>()
        stringStringHashMap["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/Stud/cxgx", stringStringHashMap, object : HttpUtil.OnHttpCallBack() {
            // Starts as an empty array. If onFinish runs without onSuccess having replaced it, the
            // adapter receives this empty array and the old rows are cleared.
            var jsonArray = JSONArray()

            override fun onSuccess(data: String?) {
                // The response must be a JSON object with a list array and a num field. A missing
                // key throws JSONException here.
                jsonArray = JSONObject(data).getJSONArray("list")
                tv_num.text = JSONObject(data).getString("num")
            }

            override fun onFinish() {
                super.onFinish()
                contributionCoinAdapter.jsonArray = jsonArray
                // Called in onFinish so the refresh spinner stops whatever the outcome of
                // onSuccess.
                xrv.refreshComplete()
            }
        })
    }

    private fun initView() {
        initTypeface()
        tv_back.setOnClickListener {
            finish()
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        xrv.setLoadingMoreEnabled(false)
        xrv.layoutManager = linearLayoutManager
        contributionCoinAdapter = ContributionCoinAdapter()
        xrv.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            // Left empty because loading more is disabled above.
            override fun onLoadMore() {
            }
        })
        xrv.adapter = contributionCoinAdapter

    }

    private fun initTypeface() {
        tv_back.typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
    }
}
