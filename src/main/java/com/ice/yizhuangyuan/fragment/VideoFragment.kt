/*
 * Shows a vertical list of short videos fetched from the server and lets the user refresh it,
 * play, share, like or follow an item's author. getList posts the stored user id and writes the
 * parsed JSON array into the adapter when the request finishes. Every item callback reads from
 * that same array by position. The like and follow calls each reload the whole list after they
 * succeed.
 */
package com.ice.yizhuangyuan.fragment

import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.VideoPlayActivity
import com.ice.yizhuangyuan.adapter.ShortVideoAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import kotlinx.android.synthetic.main.fragment_video.view.*
import org.json.JSONArray
import org.json.JSONException

class VideoFragment : BaseFragment() {
    /**
     * The adapter's jsonArray is the single shared copy of the list that every click callback
     * indexes into.
     */
    private val shortVideoAdapter = ShortVideoAdapter()
    override fun initData() {
        getList {}
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_video
    }

    /**
     * The block runs after the new array is handed to the adapter, so callers can finish UI work
     * such as ending a refresh.
     */
    internal fun getList(block: () -> Unit) {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        params["type"] = "1"
        HttpUtil.post(activity, "mobile/Web/dspcx", params, object : HttpUtil.OnHttpCallBack() {
            // Each request gets a fresh empty array, so if onSuccess does not run, onFinish hands
            // the adapter an empty list.
            private var jsonArray = JSONArray()
            @Throws(JSONException::class)
            override fun onSuccess(data: String?) {
                // JSONArray throws JSONException when data is null or not a JSON array, so the
                // field keeps the empty array.
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                shortVideoAdapter.jsonArray = jsonArray
                block()
            }
        })
    }

    override fun initView() {
        // Paging is off, so onLoadMore stays empty and only pull-to-refresh reloads data.
        contentView.recyclerView.setLoadingMoreEnabled(false)
        contentView.recyclerView
                .setLoadingListener(object : XRecyclerView.LoadingListener {
                    override fun onRefresh() {
                        getList {
                            contentView.recyclerView.refreshComplete()
                        }
                    }

                    override fun onLoadMore() {}
                })
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        contentView.recyclerView.setLayoutManager(linearLayoutManager)
        contentView.recyclerView.setAdapter(shortVideoAdapter)
        // Position indexes the adapter's current array, so for position 2 the src, title and id
        // all come from the third object.
        shortVideoAdapter.onItemClickListener = { position ->
            VideoPlayActivity.open(activity!!, shortVideoAdapter.jsonArray
                    .getJSONObject(position).getString("src"), shortVideoAdapter.jsonArray
                    .getJSONObject(position).getString("title"), shortVideoAdapter.jsonArray
                    .getJSONObject(position).getInt("id"))
        }
        shortVideoAdapter.onShareClickListener = { position ->
            MyUtils.showShare(activity!!, shortVideoAdapter.jsonArray
                    .getJSONObject(position).getString("title"), "http://www.videoshare.example/yizhuangyuanvue/#/VideoContent?id=" + shortVideoAdapter.jsonArray
                    .getJSONObject(position).getInt("id"))
        }
        // The item's user_id field names whose author is followed.
        shortVideoAdapter.onFocusClickListener = { position -> focus(shortVideoAdapter.jsonArray.getJSONObject(position).getInt("user_id")) }
        shortVideoAdapter.onZanClickListener = { position -> zan(shortVideoAdapter.jsonArray.getJSONObject(position).getInt("id")) }
    }

    /**
     * A successful like reloads the full list rather than changing the one item in place.
     */
    private fun zan(id: Int) {
        val params = HashMap<String, String>()
        params["id"] = id.toString()
        HttpUtil.post(activity!!, "mobile/jt/dspzan", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                getList{}
            }
        })
    }

    private fun focus(jsUserId: Int) {
        val params = HashMap<String, String>()
        params["js_user_id"] = jsUserId.toString()
        HttpUtil.post(activity!!, "mobile/Stud/xsfollow", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                getList{}
            }
        })
    }
}
