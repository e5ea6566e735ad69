/*
 * Hosts three DownloadManagerChildFragment pages, with indices 0, 1 and 2, in a ViewPager. The
 * user switches pages by swiping or by tapping the three tab labels, and a tap sets currentItem
 * directly. Each page change resets all tab colors to black and then marks the selected tab with
 * colorPrimary.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.fragment.DownloadManagerChildFragment
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_download_manage.*

class DownloadManageActivity : BaseActivity() {

    // The list order defines the page index. Index i holds getInstance(i), which must match both
    // the tab click handlers and the when branches in onPageSelected.
    private val fragments: MutableList<Fragment> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_manage)

        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener { finish() }

        tv_tab_course.setOnClickListener { viewPager.currentItem = 0 }
        tv_tab_information.setOnClickListener { viewPager.currentItem = 1 }
        tv_tab_video.setOnClickListener { viewPager.currentItem = 2 }

        // With three pages, a limit of 2 keeps every fragment attached, so switching tabs never
        // rebuilds a page.
        viewPager.offscreenPageLimit = 2
        fragments.add(DownloadManagerChildFragment.getInstance(0))
        fragments.add(DownloadManagerChildFragment.getInstance(1))
        fragments.add(DownloadManagerChildFragment.getInstance(2))
        viewPager.adapter = MainViewPagerAdapter(supportFragmentManager, this, fragments)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // This only fires on a page change, not for the first page when the adapter is set.
            // The starting highlight therefore has to come from the layout.
            override fun onPageSelected(position: Int) {
                initTab()
                when (position) {
                    0 -> tv_tab_course.setTextColor(resources.getColor(R.color.colorPrimary))
                    1 -> tv_tab_information.setTextColor(resources.getColor(R.color.colorPrimary))
                    2 -> tv_tab_video.setTextColor(resources.getColor(R.color.colorPrimary))
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    // Clearing all three tabs first leaves exactly one tab highlighted after each selection.
    private fun initTab() {
        tv_tab_course.setTextColor(Color.BLACK)
        tv_tab_information.setTextColor(Color.BLACK)
        tv_tab_video.setTextColor(Color.BLACK)
    }
}
