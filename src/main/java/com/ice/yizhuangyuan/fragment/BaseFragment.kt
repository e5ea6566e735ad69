/*
 * Defers a subclass's data loading until its view exists and the page is visible, and runs
 * initData at most once per instance. onCreateView inflates getLayoutId() and calls initView
 * before it tries to load. setUserVisibleHint tries again when the page turns visible, so
 * whichever of the two happens last triggers initData.
 */
package com.ice.yizhuangyuan.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseFragment : Fragment() {

    private var isCurrentVisible = false
    private var isInitView = false
    /**
     * This flag is never reset, so a view that the pager rebuilds later runs initView again but
     * not initData.
     */
    private var isFirstLoad = true

    lateinit var contentView: View

    abstract fun getLayoutId(): Int

    abstract fun initView()

    protected abstract fun initData()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = View.inflate(activity, getLayoutId(), null)
        initView()
        isInitView = true
        lazyLoadData()
        return contentView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            isCurrentVisible = true
            lazyLoadData()
        } else {
            isCurrentVisible = false
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    // Loads data only once, after the view is created and the page is visible
    private fun lazyLoadData() {
        if (isFirstLoad && isCurrentVisible && isInitView) {
            initData()
            isFirstLoad = false
        } else {
            return
        }
    }
}
