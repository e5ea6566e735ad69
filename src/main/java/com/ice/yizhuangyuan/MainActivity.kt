package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.bean.City
import com.ice.yizhuangyuan.bean.OnExit
import com.ice.yizhuangyuan.fragment.*
import com.ice.yizhuangyuan.utils.PermissionUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The tab screen: question bank, classroom, news, short videos, materials and me.
 */
class MainActivity : BaseActivity() {

    // The classroom tab's city, read by its course lists; ClassRoomFragment posts City when it changes
    @JvmField
    var city = "北京市"

    fun getCity() = city

    // Unread messages shown on the me tab; the back-end reports no count
    fun getNum() = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a stored user the tabs can't serve anything: log in first, as at logout
        if (SharedPreferenceUtil.init(this)[SharedPreferenceUtil.KEY_USER_ID].isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        val fragments = listOf<Fragment>(MainFragment(), ClassRoomFragment(), InformationFragment(), VideoFragment(), DataFragment(), MeFragment())
        view_pager.adapter = MainViewPagerAdapter(supportFragmentManager, this, fragments)
        view_pager.offscreenPageLimit = fragments.size - 1
        arrayOf("题库", "课堂", "资讯", "短视频", "资料", "我的").forEachIndexed { i, title ->
            ll_main_tab.addView(TextView(this).apply {
                text = title
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setOnClickListener { view_pager.currentItem = i }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        val onPage = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                for (i in 0 until ll_main_tab.childCount) {
                    (ll_main_tab.getChildAt(i) as TextView).setTextColor(if (i == position) ContextCompat.getColor(this@MainActivity, R.color.colorPrimary) else Color.GRAY)
                }
            }
        }
        view_pager.addOnPageChangeListener(onPage)
        onPage.onPageSelected(0)
        // The chat of the live classes signs in as the stored user; SettingActivity signs out
        TIMManager.getInstance().login(SharedPreferenceUtil.init(this)[SharedPreferenceUtil.KEY_USER_ID], "", object : TIMCallBack {
            override fun onError(code: Int, desc: String?) {}
            override fun onSuccess() {}
        })
        PermissionUtil.requestPermissions(this, arrayListOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION), {}, {})
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCity(event: City) {
        city = event.name
    }

    // Posted by SettingActivity at logout
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExit(event: OnExit) {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
