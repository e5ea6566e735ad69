/*
 * Shows the signed-in user's favorite methods in a pull-to-refresh list, with a no-data panel as
 * an alternative view. getList posts the stored user_id with type 2, marks every returned entry as
 * collected, and in onFinish hands the array to MethodLvAdapter and switches between the list and
 * the panel. Tapping a row opens WebViewActivity on that course's page. The favorite button posts
 * the course to the collect endpoint and reloads the list on success. The share button passes the
 * course name and link to MyUtils.showShare. The list reloads on onStart, on pull-down and after
 * each successful collect.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ice.yizhuangyuan.adapter.MethodLvAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo
import org.json.JSONArray
import org.json.JSONException

class DataMethodFavoriteActivity : BaseActivity() {

    /**
     * Created in initView, which runs from onCreate; the many !! uses rely on that running before
     * onStart calls getList.
     */
    private var methodLvAdapter: MethodLvAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_method_favorite)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        getList()
    }

    private fun initView() {
        // Loads the bundled icon font into the back label before the click handler is attached.
        initTypeface()

        findViewById<TextView>(R.id.tv_back).setOnClickListener({ this@DataMethodFavoriteActivity.finish() })

        val layout = LinearLayoutManager(this)
        layout.orientation = OrientationHelper.VERTICAL
        findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = layout
        // Paging is off, so each pull-down reloads the full favorites list.
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingMoreEnabled(false)
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            override fun onLoadMore() {
            }
        })

        methodLvAdapter = MethodLvAdapter()

        methodLvAdapter!!.setOnItemClickListener(object : MethodLvAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@DataMethodFavoriteActivity, WebViewActivity::class.java)
                val bundle = Bundle()
                try {
                    // The page URL carries the stored user_id and the row's course_id. If the row
                    // lacks course_id, the JSONException is caught and no page opens.
                    bundle.putString("url", "http://www.app-host.example/web/MethodContent.html?user_id=" + SharedPreferenceUtil.init(this@DataMethodFavoriteActivity).get("user_id") + "&id=" + methodLvAdapter!!.jsonArray.getJSONObject(position).getInt("course_id"))
                    intent.putExtras(bundle)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

        methodLvAdapter!!.setOnFavoriteClickListener(object : MethodLvAdapter.OnFavoriteClickListener {
            override fun onFavoriteClick(position: Int) {
                val parm = HashMap<String, String>()
                try {
                    // course_id is read as an int and sent as text, alongside the same type 2 that
                    // getList uses.
                    parm["course_id"] = methodLvAdapter!!.jsonArray.getJSONObject(position).getInt("course_id").toString() + ""
                    parm["user_id"] = SharedPreferenceUtil.init(this@DataMethodFavoriteActivity).get("user_id")
                    parm["type"] = "2"
                    HttpUtil.post(this@DataMethodFavoriteActivity, "mobile/studyIndex/collect", parm, object : HttpUtil.OnHttpCallBack() {

                        override fun onSuccess(data: String) {
                            // Reloads only on success, so the list shows the server's state after
                            // the collect call.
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
                    // The shared link has only the course id, unlike the row-tap URL, which also
                    // carries user_id.
                    MyUtils.showShare(this@DataMethodFavoriteActivity, methodLvAdapter!!.jsonArray.getJSONObject(position).getString("course_name"), "http://www.app-host.example/web/MethodContent.html?id=" + methodLvAdapter!!.jsonArray.getJSONObject(position).getInt("course_id") + "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        })

        findViewById<XRecyclerView>(R.id.recyclerView).adapter = methodLvAdapter!!
    }

    private fun initTypeface() {
        // The font is loaded from assets again each time initView runs.
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        findViewById<TextView>(R.id.tv_back).setTypeface(typeface)
    }

    fun getList() {
        val parm = HashMap<String, String>()
        parm["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        parm["type"] = "2"
        HttpUtil.post(this, "mobile/user/mycollect", parm, object : HttpUtil.OnHttpCallBack() {
            // Starts empty, so a request that ends without onSuccess leaves onFinish to clear the
            // list and show the no-data panel.
            var jsonArray = JSONArray()

            override fun onSuccess(data: String) {
                // data must be JSON array text, or the JSONArray constructor throws.
                jsonArray = JSONArray(data)
                // every entry in this list is already a favorite
                for (i in 0 until jsonArray.length()) {
                    jsonArray.getJSONObject(i).put("is_collect", 1)
                }
            }

            override fun onFinish() {
                super.onFinish()
                // Updates the adapter before ending the refresh spinner, so the spinner stops only
                // after the new rows are in place.
                methodLvAdapter!!.setJsonArray(jsonArray)
                findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete()
                // For example, a response of [] gives a length of 0, so rl_no_data is shown and
                // the list is hidden. One entry or more reverses this.
                if (jsonArray.length() > 0) {
                    findViewById<RelativeLayout>(R.id.rl_no_data).visibility = View.GONE
                    findViewById<XRecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.rl_no_data).visibility = View.VISIBLE
                    findViewById<XRecyclerView>(R.id.recyclerView).visibility = View.GONE
                }

            }

        })
    }

    override fun onDestroy() {
        // Pending requests are cancelled before super.onDestroy, so their callbacks never reach
        // the destroyed views.
        OkGo.getInstance().cancelTag(this)
        super.onDestroy()
    }
}
