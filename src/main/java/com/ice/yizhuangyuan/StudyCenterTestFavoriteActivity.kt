/*
 * Lists the test items the user has marked as favorites, loading them from the server on every
 * onStart and on pull-to-refresh. getList stores the reply in the adapter's jsonArray. The item,
 * share and favorite listeners index that array by position to read course_id and title. Tapping
 * the favorite button posts a collect request for that course and then reloads the whole list.
 * Once a load finishes, onFinish shows either the list or the no-data view. Requests tagged with
 * this activity are cancelled in onDestroy.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.ice.yizhuangyuan.adapter.TestAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo
import kotlinx.android.synthetic.main.activity_study_center_test_favorite.*
import org.json.JSONArray
import org.json.JSONException

/**
 * 考试信息页面 我的收藏
 */

class StudyCenterTestFavoriteActivity : BaseActivity() {

    /**
     * Set in initView, which onCreate runs before onStart's first getList, so the later !! uses
     * find it assigned.
     */
    private var testAdapter: TestAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_center_test_favorite)

        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        getList()
    }

    private fun initView() {
        initTypeface()
        tv_back.setOnClickListener { finish() }//返回按钮的监听

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL//设置列表的布局方式
        recyclerView.layoutManager = linearLayoutManager
        // Paging is off because getList always fetches the full list, so onLoadMore below has
        // nothing to do.
        recyclerView.setLoadingMoreEnabled(false)

        testAdapter = TestAdapter()
        testAdapter!!.setOnItemClickListener(object : TestAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@StudyCenterTestFavoriteActivity, TestContentActivity::class.java)
                val bundle = Bundle()
                try {
                    // position indexes the adapter's current jsonArray; a missing or non-integer
                    // course_id throws JSONException, which is only logged, so nothing opens.
                    bundle.putInt("id", testAdapter!!.jsonArray.getJSONObject(position).getInt("course_id"))
                    intent.putExtras(bundle)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
        testAdapter!!.setOnShareClickListener(object : TestAdapter.OnShareClickListener {
            override fun onShareClick(position: Int) {
                try {
                    // Shares the item title with a page URL built by appending course_id, so
                    // course_id 12 gives a link ending in ?id=12.
                    MyUtils.showShare(this@StudyCenterTestFavoriteActivity,
                            testAdapter!!.jsonArray.getJSONObject(position).getString("title"),
                            "http://share.example/web/TestContent.html?id=" + testAdapter!!.jsonArray.getJSONObject(position).getInt("course_id")
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
        testAdapter!!.setOnFavoriteClickListener(object : TestAdapter.OnFavoriteClickListener {
            override fun onFavoriteClick(position: Int) {
                val params = HashMap<String, String>()
                try {
                    // Sent with type 0, the same type getList asks for, so the list read afterward
                    // reflects the change.
                    params["course_id"] = testAdapter!!.jsonArray.getJSONObject(position).getInt("course_id").toString() + ""
                    params["user_id"] = SharedPreferenceUtil.init(this@StudyCenterTestFavoriteActivity).get("user_id")
                    params["type"] = "0"
                    HttpUtil.post(this@StudyCenterTestFavoriteActivity, "mobile/studyIndex/collect", params, object : HttpUtil.OnHttpCallBack() {

                        override fun onSuccess(data: String) {
                            // Reloads the whole list rather than editing one row, so the adapter
                            // matches the server's state.
                            getList()
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
        //刷新监听
        recyclerView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            override fun onLoadMore() {

            }
        })
        recyclerView.adapter = testAdapter!!//给列表绑定Adapter
    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(this.assets, "iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }

    private fun getList() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["type"] = "0"
        HttpUtil.post(this, "mobile/user/mycollect", params, object : HttpUtil.OnHttpCallBack() {
            // Starts empty so onFinish has an array to hand over even when onSuccess never fills
            // it.
            var jsonArray: JSONArray = JSONArray()
            override fun onSuccess(data: String) {
                jsonArray = JSONArray(data)
                for (i in 0 until jsonArray.length()) {
                    // Every returned entry is already a favorite, so each one gets is_collect 1.
                    jsonArray.getJSONObject(i).put("is_collect", 1)//设置为已收藏状态
                }
            }

            override fun onFinish() {
                super.onFinish()
                // If onSuccess did not run, the empty starting array clears the list and the
                // no-data view is shown.
                testAdapter!!.jsonArray = jsonArray
                recyclerView.refreshComplete()//刷新完成的方法，如果不调用会一直显示加载状态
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
        //取消所有未完成的请求
        OkGo.getInstance().cancelTag(this)
        super.onDestroy()
    }
}
