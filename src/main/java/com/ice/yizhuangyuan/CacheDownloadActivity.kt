/*
 * Shows a screen with three tabs backed by a ViewPager of DownloadFragment pages built with
 * indices 0, 1 and 2. Clicking a tab's text view moves the pager to that page. The page-change
 * listener then resets every tab to black and colours the selected one with the primary colour, so
 * the highlight follows both clicks and swipes. The manage text opens DownloadManageActivity, and
 * the back icon finishes the screen.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager

import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.fragment.DownloadFragment
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_cache_download.*

class CacheDownloadActivity : BaseActivity() {

    // Pages in tab order: position i holds DownloadFragment.getInstance(i), which the tab click
    // handlers and the when block below rely on.
    private val fragments = arrayListOf<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cache_download)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView() }

    private fun initView() { iv_back.setOnClickListener { finish() }

        tv_manage.setOnClickListener { startActivity(Intent(this, DownloadManageActivity::class.java)) }

        tv_tab_course.setOnClickListener { viewPager.currentItem = 0 }
        tv_tab_information.setOnClickListener { viewPager.currentItem = 1 }
        tv_tab_video.setOnClickListener { viewPager.currentItem = 2 }
        // With three pages, a limit of 2 keeps every page alive from any position. For example, on
        // page 0 both pages 1 and 2 stay created.
        viewPager.offscreenPageLimit = 2
        fragments.add(DownloadFragment.getInstance(0))
        fragments.add(DownloadFragment.getInstance(1))
        fragments.add(DownloadFragment.getInstance(2))
        viewPager.adapter = MainViewPagerAdapter(supportFragmentManager, this, fragments)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {}

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}

            // Clears all tabs first, so that only the newly selected tab keeps the highlight.
            override fun onPageSelected(position: Int) {
                initTab()
                when (position) {
                    0 -> tv_tab_course.setTextColor(resources.getColor(R.color.colorPrimary))
                    1 -> tv_tab_information.setTextColor(resources.getColor(R.color.colorPrimary))
                    2 -> tv_tab_video.setTextColor(resources.getColor(R.color.colorPrimary))
                }
            }
        })
    }

    private fun initTab() { tv_tab_course.setTextColor(Color.BLACK)
        tv_tab_information.setTextColor(Color.BLACK)
        tv_tab_video.setTextColor(Color.BLACK)
    }
}
