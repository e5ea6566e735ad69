/*
 * The first-launch flag is read from SharedPreferenceUtil and set to "false" before any page is
 * built, so the pages appear on one launch only, even if the user leaves mid-way. The pages are
 * three GuideFragments in one ViewPager. An indicator RecyclerView follows the pager because
 * onPageSelected sets its selectIndex.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.adapter.GuideIndicatorAdapter
import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.fragment.GuideFragment
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import kotlinx.android.synthetic.main.activity_guide.*

/**
 * The launcher: guide pages on the first launch, afterwards straight on to MainActivity, or to LoginActivity when no
 * user is stored.
 */
class GuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sp = SharedPreferenceUtil.init(this)
        // Only the exact string "false" skips the guide; any other stored value shows it.
        if (sp[SharedPreferenceUtil.KEY_IS_FIRST] == "false") {
            startActivity(Intent(this, if (sp[SharedPreferenceUtil.KEY_USER_ID].isEmpty()) LoginActivity::class.java else MainActivity::class.java))
            // Finishing takes the launcher off the back stack, and return skips the layout setup
            // below.
            finish()
            return
        }
        sp.put(SharedPreferenceUtil.KEY_IS_FIRST, "false")
        setContentView(R.layout.activity_guide)
        val image = "android.resource://$packageName/${R.drawable.banner_no}"
        // Every page uses the same drawable; only the third gets the extra true argument.
        val pages = listOf(GuideFragment.getInstance(image), GuideFragment.getInstance(image), GuideFragment.getInstance(image, true))
        // The indicator is sized from the page list, 3 here, so dots and pages stay in step if the
        // list changes.
        val indicatorAdapter = GuideIndicatorAdapter(pages.size)
        rv_indicator.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_indicator.adapter = indicatorAdapter
        view_pager.adapter = MainViewPagerAdapter(supportFragmentManager, this, pages)
        view_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicatorAdapter.selectIndex = position
            }
        })
    }
}
