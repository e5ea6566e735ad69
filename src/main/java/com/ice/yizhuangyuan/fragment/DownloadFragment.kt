/*
 * Shows one type of download as two lists: an in-progress list (state 0) and a completed list
 * (state 1), each backed by its own DownloadAdapter. Each adapter's onStateChangeListener reloads
 * and redraws the other adapter, so an item that changes state appears in the other list. An
 * OnDeleteDownloadFile event reloads both lists through initData. EventBus registration lasts from
 * onCreateView to onDestroyView, while the adapters' unRegister is called later, in onDestroy.
 */
package com.ice.yizhuangyuan.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.adapter.DownloadAdapter
import com.ice.yizhuangyuan.bean.OnDeleteDownloadFile
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadFragment : BaseFragment() {
    companion object {
        /**
         * Stores type in the arguments; initView copies it into both adapters, with a default of
         * 0.
         */
        fun getInstance(type: Int): Fragment {
            var fragment = DownloadFragment()

            var bundle = Bundle()

            bundle.putInt("type", type)

            fragment.arguments = bundle

            return fragment
        }
    }

    private val downloadingDownloadAdapter = DownloadAdapter()
    private val completeDownloadAdapter = DownloadAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registers on every view creation and is undone in onDestroyView, so events arrive only
        // while a view exists.
        EventBus.getDefault().register(this)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshTask(onDeleteDownloadFile: OnDeleteDownloadFile) {
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)
    }

    /**
     * What each update loads depends on the type and state values that initView assigns.
     */
    override fun initData() {
        downloadingDownloadAdapter.update()
        completeDownloadAdapter.update()
    }

    override fun initView() {
        var downloadingLinearLayoutManager = LinearLayoutManager(activity)

        downloadingLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        contentView.findViewById<RecyclerView>(R.id.recyclerView_downloading).layoutManager = downloadingLinearLayoutManager

        downloadingDownloadAdapter.type = arguments!!.getInt("type", 0)
        // State 0 marks this adapter as the in-progress list; completeDownloadAdapter gets state
        // 1.
        downloadingDownloadAdapter.state = 0
        contentView.findViewById<RecyclerView>(R.id.recyclerView_downloading).adapter = downloadingDownloadAdapter

        // When an in-progress item changes state, the completed list is reloaded and redrawn.
        downloadingDownloadAdapter.onStateChangeListener = {
            completeDownloadAdapter.update()
            completeDownloadAdapter.itemCount
            completeDownloadAdapter.notifyDataSetChanged()
        }

        var completeLinearLayoutManager = LinearLayoutManager(activity)

        completeLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        contentView.findViewById<RecyclerView>(R.id.recyclerView_complete).layoutManager = completeLinearLayoutManager

        completeDownloadAdapter.type = arguments!!.getInt("type", 0)
        completeDownloadAdapter.state = 1
        contentView.findViewById<RecyclerView>(R.id.recyclerView_complete).adapter = completeDownloadAdapter

        // This is the reverse link: a change in the completed list refreshes the in-progress list.
        completeDownloadAdapter.onStateChangeListener = {
            downloadingDownloadAdapter.update()
            downloadingDownloadAdapter.itemCount
            downloadingDownloadAdapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The adapters are fields, so they outlive any single view; they are released here, when
        // the fragment itself is destroyed.
        downloadingDownloadAdapter.unRegister()
        completeDownloadAdapter.unRegister()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_download
    }

}
