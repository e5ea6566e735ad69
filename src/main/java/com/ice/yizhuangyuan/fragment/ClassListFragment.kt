/*
 * Shows a list for one type in a refreshable XRecyclerView, fetched by a POST to mobile/jt/dxkc
 * with the stored user_id and the type taken from the arguments. Every fetch goes through getList:
 * the first lazy load, pull-to-refresh and each OnClassEvaluated event all call it. Its callback
 * gives the parsed array to the adapter in onFinish and then runs the caller's block. initView
 * registers the fragment with EventBus, and onDestroy unregisters it.
 */
package com.ice.yizhuangyuan.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.adapter.ClassAdapter
import com.ice.yizhuangyuan.bean.OnClassEvaluated
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray

@SuppressLint("ValidFragment")
class ClassListFragment : BaseFragment {
    private var classAdapter = ClassAdapter()

    override fun getLayoutId(): Int {
        return R.layout.fragment_class_list
    }

    companion object {
        /**
         * Create the fragment through this method so that the type is stored in the arguments;
         * getList reads it and falls back to 0 when it is missing.
         */
        fun getInstance(type: Int): Fragment {
            var classListFragment = ClassListFragment()
            var bundle = Bundle()
            bundle.putInt("type", type)
            classListFragment.arguments = bundle
            return classListFragment
        }
    }

    override fun initData() {
        getList {
        }
    }

    fun getList(block: () -> Unit) {
        var params = HashMap<String, String>()
        var sharedPreferenceUtil = SharedPreferenceUtil.init(activity)
        // The !! throws when no user_id is stored, so a saved user id must exist before this list
        // loads.
        params.put("user_id", sharedPreferenceUtil.get("user_id")!!)
        params.put("type", arguments!!.getInt("type", 0).toString())
        HttpUtil.post(activity, "mobile/jt/dxkc", params, object : HttpUtil.OnHttpCallBack() {
            // The array starts empty, so if onSuccess does not run before onFinish, the adapter
            // receives this empty array.
            private var jsonArray = JSONArray()
            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                // Setting this property is the only hand-off to the adapter, and block runs
                // afterwards, so refreshComplete comes after the new data is in place.
                classAdapter.jsonArray = jsonArray
                block()
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClassEvaluate(onClassEvaluated: OnClassEvaluated) {
        getList {
        }
    }

    @SuppressLint("ValidFragment")
    constructor() : super()

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView() {
        // Paired with the unregister in onDestroy; EventBus rejects registering the same
        // subscriber twice, and initView runs again whenever a pager rebuilds the view.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Only pull-to-refresh is used, so onLoadMore below stays empty.
        contentView.findViewById<XRecyclerView>(R.id.recyclerView).setLoadingMoreEnabled(false)
        var linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        contentView.findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        contentView.findViewById<XRecyclerView>(R.id.recyclerView).adapter = classAdapter
        contentView.findViewById<XRecyclerView>(R.id.recyclerView).setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList {
                    // Stops the refresh indicator only once the fetch has reached onFinish.
                    contentView.findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete()
                }
            }

            override fun onLoadMore() {
            }
        })
    }

}
