/*
 * Shows the user's favorited items of type "3" in a pull-to-refresh list, fetched from
 * "mobile/user/mycollect" each time the activity starts or the list is pulled down. The adapter's
 * jsonArray is the shared state: getList replaces it, and the row, favorite and share click
 * handlers all read it by position. A row tap opens WebViewActivity on a page built from the
 * stored user_id and the row's course_id. The favorite button posts to "mobile/studyIndex/collect"
 * and then reloads the list. Pending OkGo requests tagged with this activity are cancelled in
 * onDestroy.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.ice.yizhuangyuan.adapter.MethodLvAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo
import kotlinx.android.synthetic.main.activity_data_test_favorite.*
import org.json.JSONArray
import org.json.JSONException

class DataTestFavoriteActivity : BaseActivity() {

    /**
     * Set in initView during onCreate, before onStart first calls getList; the callbacks below
     * dereference it with !!, so it must exist before any request completes.
     */
    private var methodLvAdapter: MethodLvAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_test_favorite)

        StatusBarUtil.setColor(this@DataTestFavoriteActivity, Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        // Fetching in onStart rather than onCreate reloads the list whenever the activity becomes
        // visible again, for example on return from WebViewActivity.
        getList()
    }

    private fun initView() {
        initTypeface()

        tv_back.setOnClickListener { finish() }

        val linearLayoutManager = LinearLayoutManager(this@DataTestFavoriteActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        // getList sends no paging parameters and loads the whole list in one request, so only
        // pull-to-refresh is used and onLoadMore is left empty.
        recyclerView.setLoadingMoreEnabled(false)
        recyclerView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            override fun onLoadMore() {

            }
        })
        methodLvAdapter = MethodLvAdapter()
        methodLvAdapter!!.setOnItemClickListener(object : MethodLvAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@DataTestFavoriteActivity, WebViewActivity::class.java)
                val bundle = Bundle()
                try {
                    // position indexes the adapter's jsonArray. An out-of-range index or a missing
                    // course_id throws JSONException, which is caught below, so the tap then opens
                    // nothing.
                    bundle.putString("url", "http://www.app-server.example/web/DataTestContent.html?user_id=${SharedPreferenceUtil.init(this@DataTestFavoriteActivity).get("user_id")}&id=${methodLvAdapter!!.jsonArray.getJSONObject(position).getInt("course_id")}")
                    intent.putExtras(bundle)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        methodLvAdapter!!.setOnFavoriteClickListener(object : MethodLvAdapter.OnFavoriteClickListener {
            override fun onFavoriteClick(position: Int) {
                val params = HashMap<String, String>()
                try {
                    // The type "3" matches the one getList queries. On success the whole list is
                    // fetched again, so the row shows whatever the server now holds rather than a
                    // locally toggled state.
                    params["course_id"] = methodLvAdapter!!.jsonArray.getJSONObject(position).getInt("course_id").toString() + ""
                    params["user_id"] = SharedPreferenceUtil.init(this@DataTestFavoriteActivity).get("user_id")
                    params["type"] = "3"
                    HttpUtil.post(this@DataTestFavoriteActivity, "mobile/studyIndex/collect", params, object : HttpUtil.OnHttpCallBack() {
                        override fun onSuccess(data: String) {
                            getList()
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        methodLvAdapter!!.setOnShareClickListener(object : MethodLvAdapter.OnShareClickListener {
            override fun onShareClick(position: Int) {
                try {
                    // Unlike the row-tap URL, the shared URL carries only the course id and no
                    // user_id.
                    MyUtils.showShare(this@DataTestFavoriteActivity, methodLvAdapter!!.jsonArray.getJSONObject(position).getString("course_name"), "http://www.app-server.example/web/DataTestContent.html?id=${methodLvAdapter!!.jsonArray.getJSONObject(position).getInt("course_id")}")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        recyclerView.adapter = methodLvAdapter
    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }

    internal fun getList() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this@DataTestFavoriteActivity).get("user_id")
        params["type"] = "3"
        HttpUtil.post(this@DataTestFavoriteActivity, "mobile/user/mycollect", params, object : HttpUtil.OnHttpCallBack() {
            // This starts empty and is replaced only when onSuccess parses a body, so onFinish
            // always hands the adapter either the parsed list or an empty array.
            var jsonArray: JSONArray = JSONArray()
            override fun onSuccess(data: String) {
                jsonArray = JSONArray(data)
                for (i in 0 until jsonArray.length()) {
                    // Every row comes from the favorites query, so is_collect is forced to 1 on
                    // each one before the list reaches the adapter.
                    jsonArray.getJSONObject(i).put("is_collect", 1)
                }
            }

            // This ends the refresh spinner and swaps the views. With 0 rows, rl_no_data is shown
            // and the list is hidden; with 3 rows, it is the reverse.
            override fun onFinish() {
                super.onFinish()
                methodLvAdapter!!.setJsonArray(jsonArray)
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
        // Cancels the OkGo requests tagged with this activity, so their callbacks do not update
        // the views of a destroyed screen.
        OkGo.getInstance().cancelTag(this@DataTestFavoriteActivity)
        super.onDestroy()
    }
}
