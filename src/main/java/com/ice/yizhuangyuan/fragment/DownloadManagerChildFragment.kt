/*
 * Shows one list of download entries with a select-all toggle and a delete button. getInstance
 * stores an int "type" in the arguments, and initView passes it to the shared
 * DownloadManageAdapter. The adapter's change callback and the select-all row both set the
 * check-all icon from the same test: whether every item is selected. Delete works through the
 * adapter and then posts an OnDeleteDownloadFile event on EventBus.
 */
package com.ice.yizhuangyuan.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.adapter.DownloadManageAdapter
import com.ice.yizhuangyuan.bean.OnDeleteDownloadFile
import org.greenrobot.eventbus.EventBus

class DownloadManagerChildFragment: BaseFragment() {
    private val downloadManageAdapter = DownloadManageAdapter()
    companion object {
        // Build instances only through this factory, because initView reads the arguments with !!
        // and throws if they are absent.
        fun getInstance(type: Int): Fragment {
            val fragment = DownloadManagerChildFragment()
            val bundle = Bundle()
            bundle.putInt("type",type)
            fragment.arguments = bundle
            return fragment
        }
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_download_manage_child
    }

    override fun initView() {
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        with(contentView){
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

            // If the "type" key is missing, the adapter gets 0.
            downloadManageAdapter.type = arguments!!.getInt("type",0)
            // The icon is checked only when the selected count equals the list size, so 3 of 3
            // shows green and 2 of 3 shows unchecked. An empty list (0 == 0) also shows as
            // checked.
            downloadManageAdapter.onChangeListener = {
                if(downloadManageAdapter.selectList.size== downloadManageAdapter.list.size){
                    findViewById<ImageView>(R.id.iv_check_all).setImageResource(R.drawable.check_green)
                }else{
                    findViewById<ImageView>(R.id.iv_check_all).setImageResource(R.drawable.uncheck)
                }
            }
            findViewById<RecyclerView>(R.id.recyclerView).adapter = downloadManageAdapter

            // This toggles from the current state. A full selection is cleared, and any partial
            // one is replaced by a fresh list holding every item.
            findViewById<LinearLayout>(R.id.ll_check_all).setOnClickListener {
                if(downloadManageAdapter.selectList.size== downloadManageAdapter.list.size){
                    findViewById<ImageView>(R.id.iv_check_all).setImageResource(R.drawable.uncheck)
                    downloadManageAdapter.selectList = ArrayList()
                }else{
                    findViewById<ImageView>(R.id.iv_check_all).setImageResource(R.drawable.check_green)
                    downloadManageAdapter.selectList = ArrayList()
                    for(item in downloadManageAdapter.list){
                        downloadManageAdapter.selectList.add(item)
                    }
                    // This redraws the rows so each one shows its new checked state.
                    downloadManageAdapter.notifyDataSetChanged()
                }
            }

            findViewById<TextView>(R.id.tv_delete).setOnClickListener {
                // The event is posted only after the adapter's delete call returns.
                downloadManageAdapter.delete()
                EventBus.getDefault().post(OnDeleteDownloadFile())
            }
        }
    }

    override fun initData() {
    }
}
