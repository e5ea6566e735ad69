/*
 * Shows the current user's published items and opens a tapped one in a web page. getList posts the
 * user_id with type "3" and parses the reply into the activity's jsonArray. In onFinish it gives
 * that array to the adapter and switches between the list and the no-data layout. Loads run on
 * each onStart and on pull-to-refresh, and onDestroy cancels OkGo requests tagged with this
 * activity.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.ice.yizhuangyuan.adapter.InformationPublishAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo

import org.json.JSONArray
import org.json.JSONException

class MyPublishActivity : BaseActivity() {

    /**
     * Assigned in initView, which onCreate runs before onStart first calls getList, so it is set
     * by the time onFinish reads it.
     */
    lateinit var informationPublishAdapter: InformationPublishAdapter
    /**
     * Reset at the start of each load; the adapter receives whichever array is held here when
     * onFinish runs.
     */
    var jsonArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_publish)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        getList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending OkGo requests registered under this activity as their tag.
        OkGo.getInstance().cancelTag(this)
    }

    private fun initView() {
        initTypeface()
        findViewById<TextView>(R.id.tv_back).setOnClickListener { finish() }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingMoreEnabled(false)
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            override fun onLoadMore() {
            }
        })
        informationPublishAdapter = InformationPublishAdapter()
        informationPublishAdapter.onItemClickListener = object : InformationPublishAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@MyPublishActivity, WebViewActivity::class.java)
                val bundle = Bundle()
                try {
                    // Builds the page address from the saved user_id and the row's "publish_id";
                    // for example, user 7 and publish_id 12 give ...?user_id=7&id=12. A row
                    // without an int publish_id throws JSONException, which is caught, so the tap
                    // only logs it.
                    bundle.putString("url", "http://www.app-host.example/web/InformationContent.html?user_id=" + SharedPreferenceUtil.init(this@MyPublishActivity).get("user_id") + "&id=" + informationPublishAdapter.jsonArray.getJSONObject(position).getInt("publish_id"))
                    intent.putExtras(bundle)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }

        // Set last, after the click listener is in place, so rows bound from the first load
        // already respond to taps.
        findViewById<XRecyclerView>(R.id.recyclerView).adapter = informationPublishAdapter
    }

    private fun getList() {
        // Cleared first, so when onSuccess does not run, onFinish shows the empty state instead of
        // the previous list.
        jsonArray = JSONArray()
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["type"] = "3"
        HttpUtil.post(this, "mobile/jt/cxsp", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                // Closes the refresh indicator on every finished load, including the one started
                // from onStart.
                findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete()
                informationPublishAdapter.jsonArray = jsonArray
                // For example, an empty reply array has length 0, so the list is hidden and
                // rl_no_data is shown.
                if (jsonArray.length() > 0) {
                    findViewById<XRecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rl_no_data).visibility = View.GONE
                } else {
                    findViewById<XRecyclerView>(R.id.recyclerView).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_no_data).visibility = View.VISIBLE
                }
            }
        })
    }

    private fun initTypeface() {
        // Loads the font from the assets folder each time this is called; createFromAsset throws
        // if the file is not found.
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        findViewById<TextView>(R.id.tv_back).typeface = typeface
    }
}
