/*
 * Hosts three pages in a ViewPager: ClassListFragment instances for 0 and 1, then a
 * MyVideoFragment. Three text tabs sit above the pager. Tapping a tab only sets the pager's
 * current item. onPageSelected then resets every tab to black and colours the selected one, so the
 * highlight follows the pager whether the user tapped or swiped. Separate icons open the cache
 * download and order list screens or close this one.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.fragment.ClassListFragment
import com.ice.yizhuangyuan.fragment.MyVideoFragment
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_class_order.*

class ClassOrderActivity : BaseActivity() {
    // The order of this list fixes the page indices 0, 1 and 2. The tab click handlers and the
    // when in onPageSelected depend on that order.
    private val fragments = ArrayList<Fragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_order)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }
    // Resets all three tabs so only the newly selected one keeps the highlight. Without this,
    // earlier selections would stay coloured.
    private fun initTab() {
        tv_daixue.setTextColor(Color.BLACK)
        tv_yixue.setTextColor(Color.BLACK)
        tv_video_class.setTextColor(Color.BLACK)

    }
    private fun initView() {
        iv_cache.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@ClassOrderActivity, CacheDownloadActivity::class.java))
            }
        })
        tv_daixue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                viewPager.currentItem = 0
            }
        })

        tv_yixue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                viewPager.currentItem = 1
            }
        })

        tv_video_class.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                viewPager.currentItem = 2
            }
        })

        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        iv_order.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@ClassOrderActivity, OrderListActivity::class.java))
            }
        })

        // With three pages, a limit of 2 keeps every page retained. Switching tabs therefore does
        // not rebuild the fragments' views.
        viewPager!!.setOffscreenPageLimit(2)
        fragments.add(ClassListFragment.getInstance(0))
        fragments.add(ClassListFragment.getInstance(1))

        fragments.add(MyVideoFragment())

        viewPager!!.setAdapter(MainViewPagerAdapter(supportFragmentManager, this, fragments))

        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(arg0: Int) {}

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(position: Int) {
                initTab()
                // Positions map to tabs in the same order the fragments were added; any other
                // position leaves all tabs black.
                when (position) {
                    0 -> tv_daixue.setTextColor(resources.getColor(R.color.colorPrimary))
                    1 -> tv_yixue.setTextColor(resources.getColor(R.color.colorPrimary))
                    2 -> tv_video_class.setTextColor(resources.getColor(R.color.colorPrimary))
                }
            }
        })
    }
}
