/*
 * Lists the user's saved information items in an XRecyclerView and opens the one tapped in
 * WebViewActivity. getList posts the stored user_id, parses the reply as a JSON array and, in
 * onFinish, hands it to the shared adapter, ends the refresh animation and switches between the
 * list and the no-data layout. getList runs on every onStart and on pull-to-refresh; load-more is
 * switched off. The adapter is created in initView during onCreate, which runs before onStart, so
 * the !! uses in getList find it set.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import butterknife.ButterKnife

import com.ice.yizhuangyuan.adapter.InformationAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo

import kotlinx.android.synthetic.main.activity_information_favorite.*

import org.json.JSONArray
import org.json.JSONException

/**
 * 资讯
 */
class InformationFavoriteActivity : BaseActivity() {

    /**
     * Set once in initView; the click listener and getList both read its jsonArray, so a click
     * always uses the most recently loaded list.
     */
    private var informationFavoriteAdapter: InformationAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information_favorite)
        ButterKnife.bind(this)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        getList()
    }

    private fun initView() {
        initTypeface()
        tv_back.setOnClickListener {
            finish()
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        // Each refresh reloads the whole list, which matches the empty onLoadMore below.
        recyclerView.setLoadingMoreEnabled(false)
        informationFavoriteAdapter = InformationAdapter()
        informationFavoriteAdapter!!.setOnItemClickListener(object : InformationAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@InformationFavoriteActivity, WebViewActivity::class.java)
                val bundle = Bundle()
                try {
                    // The URL carries the stored user_id and the publish_id of the clicked row; if
                    // that row has no publish_id, the JSONException is only printed and no screen
                    // opens.
                    bundle.putString("url", "http://www.host.example/web/InformationContent.html?user_id=${SharedPreferenceUtil.init(this@InformationFavoriteActivity).get("user_id")}&id=${informationFavoriteAdapter!!.jsonArray.getJSONObject(position).getInt("publish_id")}")
                    intent.putExtras(bundle)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        recyclerView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            override fun onLoadMore() {

            }
        })
        recyclerView.adapter = informationFavoriteAdapter
    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }

    private fun getList() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/user/mycollectnew", params, object : HttpUtil.OnHttpCallBack() {
            // Starts empty, so if onSuccess never replaces it, onFinish passes an empty array and
            // the no-data layout is shown.
            var jsonArray: JSONArray = JSONArray()

            override fun onSuccess(data: String) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                // With 3 items the list is shown and rl_no_data hidden; with 0 the reverse.
                // refreshComplete stops the pull-to-refresh spinner in both cases.
                informationFavoriteAdapter!!.jsonArray=jsonArray
                recyclerView.refreshComplete()
                if (jsonArray.length() > 0) {
                    rl_no_data.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                } else {
                    rl_no_data.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }
        })
    }

    override fun onDestroy() {
        // Cancels requests tagged with this activity before the base class finishes destruction.
        OkGo.getInstance().cancelTag(this)
        super.onDestroy()
    }
}
