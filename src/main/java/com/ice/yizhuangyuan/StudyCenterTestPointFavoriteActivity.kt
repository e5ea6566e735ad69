/*
 * Shows the signed-in user's favorited test points in a pull-to-refresh list that is reloaded from
 * the server whenever the screen starts. onCreate sets up the views and the adapter in initView.
 * The adapter's item, share and favorite callbacks all read the adapter's jsonArray by row
 * position. getList posts the user id with type "1", marks each returned entry, and hands the
 * array to the adapter in onFinish. Pressing favorite posts to the collect endpoint and reloads
 * the whole list on success.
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

import butterknife.ButterKnife

import com.ice.yizhuangyuan.adapter.FavoriteTestPointAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo

import org.json.JSONArray
import org.json.JSONException

class StudyCenterTestPointFavoriteActivity : BaseActivity() {

    /**
     * Created in initView. getList dereferences it with !!, so getList must not run before
     * initView; onStart always follows onCreate, so this holds.
     */
    private var favoriteTestPointAdapter: FavoriteTestPointAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_center_test_point_favorite)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        ButterKnife.bind(this)

        initView()
    }

    /**
     * Reloading on every start means that returning from the detail screen shows the current
     * favorites.
     */
    override fun onStart() {
        super.onStart()
        getList()
    }

    private fun initView() {
        initTypeface()
        findViewById<TextView>(R.id.tv_back).setOnClickListener {
            finish()
        }
        findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // The whole list arrives in one response, so only pull-to-refresh is used.
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingMoreEnabled(false)
        favoriteTestPointAdapter = FavoriteTestPointAdapter().apply {
            setOnItemClickListener(object : FavoriteTestPointAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    val intent = Intent(this@StudyCenterTestPointFavoriteActivity, TestPointDetailActivity::class.java)
                    val bundle = Bundle()
                    try {
                        // Inside apply, jsonArray is the adapter's array, which is the one getList
                        // last set. A missing key or out-of-range position is only logged, and the
                        // click then does nothing.
                        bundle.putInt("id", jsonArray.getJSONObject(position).getInt("cat_id"))
                        intent.putExtras(bundle)
                        startActivity(intent)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
            setOnShareClickListener(object : FavoriteTestPointAdapter.OnShareClickListener {
                override fun onShareClick(position: Int) {
                    try {
                        // The share link is the page URL with the entry's cat_id appended, so
                        // cat_id 7 ends in "?id=7".
                        MyUtils.showShare(this@StudyCenterTestPointFavoriteActivity, jsonArray.getJSONObject(position).getString("text"), "http://www.studyapp.example/web/TestPointContent.html?id=" + jsonArray.getJSONObject(position).getInt("cat_id"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
            setOnFavoriteClickListener(object : FavoriteTestPointAdapter.OnFavoriteClickListener {
                override fun onFavoriteClick(position: Int) {
                    val params = HashMap<String, String>()
                    try {
                        // Type "1" matches the type getList requests, so the change applies to the
                        // same favorites list.
                        params["course_id"] = jsonArray.getJSONObject(position).getInt("course_id").toString() + ""
                        params["user_id"] = SharedPreferenceUtil.init(this@StudyCenterTestPointFavoriteActivity).get("user_id")
                        params["type"] = "1"
                        HttpUtil.post(this@StudyCenterTestPointFavoriteActivity, "mobile/studyIndex/collect", params, object : HttpUtil.OnHttpCallBack() {
                            override fun onSuccess(data: String) {
                                // The list is reloaded from the server instead of the row being
                                // changed locally, so the screen follows the server's state.
                                getList()
                            }
                        })
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
        }
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            override fun onLoadMore() {

            }
        })
        findViewById<XRecyclerView>(R.id.recyclerView).adapter = favoriteTestPointAdapter
    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        findViewById<TextView>(R.id.tv_back).typeface = typeface
    }

    fun getList() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["type"] = "1"
        HttpUtil.post(this, "mobile/user/mycollect", params, object : HttpUtil.OnHttpCallBack() {

            // onFinish hands over whatever this holds. If onSuccess never assigns it, it stays
            // empty and the no-data view is shown.
            var jsonArray: JSONArray = JSONArray()

            override fun onSuccess(data: String) {
                // The response body is expected to be a bare JSON array.
                jsonArray = JSONArray(data)
                // every entry of this list is already a favorite
                for (i in 0 until jsonArray.length()) {
                    jsonArray.getJSONObject(i).put("is_collect", 1)
                }
            }

            override fun onFinish() {
                super.onFinish()
                // The adapter gets the array before the refresh spinner is stopped.
                favoriteTestPointAdapter!!.jsonArray = jsonArray
                findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete()
                // With 0 entries, rl_no_data shows and the list hides. With 2 entries, it is the
                // other way round.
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
        // Cancels OkGo requests tagged with this activity so their callbacks don't touch its views
        // after it is destroyed.
        OkGo.getInstance().cancelTag(this)
        super.onDestroy()
    }
}
