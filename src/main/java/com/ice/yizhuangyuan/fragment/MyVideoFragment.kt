/*
 * Fetches a JSON array of videos from one endpoint and shows it in a pull-to-refresh list whose
 * rows can be played or downloaded. getList is the only loading path: initData calls it once with
 * an empty block, and pull-to-refresh calls it with a block that ends the refresh animation. Both
 * click handlers index the adapter's jsonArray by row position.
 */
package com.ice.yizhuangyuan.fragment

import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.VideoPlayActivity
import com.ice.yizhuangyuan.adapter.MyVideoAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import kotlinx.android.synthetic.main.fragment_my_video.view.*
import org.json.JSONArray

class MyVideoFragment : BaseFragment() {

    private val myVideoAdapter = MyVideoAdapter()

    override fun initData() {
        getList {

        }
    }

    fun getList(block: () -> Unit) {
        HttpUtil.post(activity, "mobile/jt/ygmsp",
                HashMap(), object : HttpUtil.OnHttpCallBack() {

            // Starts empty, so if onSuccess never runs, the adapter is given an empty array in
            // onFinish.
            private var jsonArray = JSONArray()

            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                // The adapter update and block both run here, so the caller's block depends on
                // onFinish being called, not on success.
                myVideoAdapter.jsonArray = jsonArray
                block()
            }

        })
    }

    override fun initView() {
        contentView.recyclerView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {

            }

            override fun onRefresh() {
                getList {
                    contentView.recyclerView.refreshComplete()
                }
            }

        })
        // Loading more is switched off, so only onRefresh reloads the list.
        contentView.recyclerView.setLoadingMoreEnabled(false)
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        contentView.recyclerView.layoutManager = linearLayoutManager
        contentView.recyclerView.adapter = myVideoAdapter
        myVideoAdapter.onItemClickListener = {
            VideoPlayActivity.open(activity!!,
                    myVideoAdapter.jsonArray.getJSONObject(it).getString("src"),
                    myVideoAdapter.jsonArray.getJSONObject(it).getString("title"),
                    myVideoAdapter.jsonArray.getJSONObject(it).getInt("id"))
        }
        // Reads src, title and only the first character of kemuname from the tapped row, so
        // kemuname must be non-empty or substring throws.
        myVideoAdapter.onDownloadClickListener = {
            HttpUtil.download(activity, myVideoAdapter.jsonArray.getJSONObject(it).getString("src"),
                    2, myVideoAdapter.jsonArray.getJSONObject(it).getString("title"),
                    myVideoAdapter.jsonArray.getJSONObject(it).getString("kemuname").substring(0, 1))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_video
    }

}
