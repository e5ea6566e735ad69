/*
 * Shows the current user's orders of one type in a pull-to-refresh list and opens an order's
 * detail screen on tap. getInstance stores the type in the fragment arguments. getList reads that
 * type back, together with the saved user_id, to build the request. initData loads the list once,
 * and pull-to-refresh reloads it and then ends the refresh animation. Each load replaces the
 * adapter's jsonArray, which the click handler reads.
 */
package com.ice.yizhuangyuan.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.OrderDetailActivity
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.adapter.OrderAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import kotlinx.android.synthetic.main.fragment_order_list.view.*
import org.json.JSONArray

class OrderListFragment : BaseFragment() {

    companion object {

        /**
         * Create the fragment through this method rather than the constructor, because getList
         * asserts that arguments is non-null and reads type from it.
         */
        fun getInstance(type: String): Fragment {
            val fragment = OrderListFragment()
            val bundle = Bundle()
            bundle.putString("type", type)
            fragment.arguments = bundle
            return fragment
        }

    }

    private var orderAdapter = OrderAdapter()

    override fun initData() {
        getList {

        }
    }

    fun getList(block: () -> Unit) {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(activity)["user_id"]
        // Falls back to an empty type when the key is missing, and throws if arguments were never
        // set.
        params["type"] = arguments!!.getString("type", "")
        HttpUtil.post(activity, "mobile/jt/order",
                params, object : HttpUtil.OnHttpCallBack() {

            // Stays empty until onSuccess parses the response, so a load without success hands the
            // adapter an empty array.
            private var jsonArray = JSONArray()

            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                orderAdapter.jsonArray = jsonArray
                block()
            }

        })
    }

    override fun initView() {
        // 填充列表
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        contentView.recyclerView.layoutManager = linearLayoutManager
        // 设置列表对应的监听器
        contentView.recyclerView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList {
                    contentView.recyclerView.refreshComplete()
                }
            }

            override fun onLoadMore() {// 加载更多

            }
        })
        contentView.recyclerView.setLoadingMoreEnabled(false)// 禁止加载更多
        // The row position indexes orderAdapter.jsonArray, and the order's integer id is passed on
        // as a string.
        orderAdapter.onItemCLickListener = {
            OrderDetailActivity.open(activity!!, orderAdapter.jsonArray.getJSONObject(it).getInt("id").toString())
        }
        contentView.recyclerView.adapter = orderAdapter
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_order_list
    }
}
