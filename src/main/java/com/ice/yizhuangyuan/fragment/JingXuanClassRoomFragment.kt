/*
 * Builds the featured classroom tab: a banner carousel filled from the ad list, plus two vertical
 * course lists, series and topic, filled from one request. initData chains the calls: the banner
 * request runs first, its onFinish starts the course list request for the host MainActivity's
 * city, and that request's onFinish ends the pull-to-refresh. A City event delivered on the main
 * thread refetches only the lists, with an empty completion block. bannerList is kept so that a
 * banner tap can open the ad_link at the same index. The fragment registers with EventBus in
 * initView and unregisters in onDestroy.
 */
package com.ice.yizhuangyuan.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.ice.yizhuangyuan.CourseContentActivity
import com.ice.yizhuangyuan.CourseMoreListActivity
import com.ice.yizhuangyuan.MainActivity
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.VideoCenterActivity
import com.ice.yizhuangyuan.WebViewActivity
import com.ice.yizhuangyuan.adapter.ClassRoomAdapter
import com.ice.yizhuangyuan.bean.City
import com.ice.yizhuangyuan.utils.GlideImageLoader
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.youth.banner.BannerConfig
import kotlinx.android.synthetic.main.fragment_class_room_jingxuan.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// 课堂-{精选}页面
class JingXuanClassRoomFragment : BaseFragment() {

    private val xilieAdapter = ClassRoomAdapter()
    private val zhuantiAdapter = ClassRoomAdapter()

    override fun getLayoutId(): Int {
        return R.layout.fragment_class_room_jingxuan
    }

    private var bannerList = JSONArray()
    /**
     * Each step starts from the previous request's onFinish, so the list request begins only after
     * the banner request has finished, and finishRefresh is called only after the list request has
     * finished.
     */
    override fun initData() = getBannerList { getList(1, (activity as MainActivity).city) { contentView.refreshLayout.finishRefresh() } }

    // 首页banner列表
    private fun getBannerList(block: () -> Unit) {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        HttpUtil.post(activity,"mobile/studyIndex/adList", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                val images = ArrayList<String>()
                bannerList = JSONArray(data)
                // Images are added in bannerList order, so carousel position i maps back to
                // bannerList entry i in the banner click listener.
                for (i in 0 until bannerList.length()) images.add("http://www.app-server.example/" + bannerList.getJSONObject(i).getString("ad_code"))
                contentView.banner!!.setImages(images)
                contentView.banner!!.start()
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    // 定位到城市后，刷新课程列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun location(city: City) = getList(1, city.name) {}

    // 获取列表
    fun getList(type: Int, city: String, block: () -> Unit) {
        val params = HashMap<String, String>()
        // The type goes out as its decimal string; both initData and the City subscriber pass 1.
        params["type"] = "$type"
        params["shi"] = city
        HttpUtil.post(activity,"mobile/jt/jxxl", params, object : HttpUtil.OnHttpCallBack() {
            // Both arrays start empty and are replaced only when onSuccess parses the "xl" and
            // "zt" keys. onFinish assigns whatever they hold, so a response that fails to parse
            // leaves the matching list with an empty array. If "xl" parses but "zt" throws, only
            // the series list gets data.
            var xilieJsonArray = JSONArray()
            var zhuantiJsonArray = JSONArray()
            override fun onSuccess(data: String?) {
                xilieJsonArray = JSONObject(data).getJSONArray("xl")
                zhuantiJsonArray = JSONObject(data).getJSONArray("zt")
            }

            override fun onFinish() {
                super.onFinish()
                xilieAdapter.jsonArray = xilieJsonArray
                zhuantiAdapter.jsonArray = zhuantiJsonArray
                block()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView() {
        // This registration is what lets location receive City events; it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this)

        // 后台在线咨询
        contentView.cardView_onlineChat.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            try {
                bundle.putString("url", "http://www.app-server.example/web/online_zixun.html")
                intent.putExtras(bundle)
                startActivity(intent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // 刷新
        contentView.refreshLayout.setRefreshHeader(ClassicsHeader(activity))
        // A pull reruns the whole chain, banner first and then the lists, and the header stays in
        // the refreshing state until the list request's onFinish.
        contentView.refreshLayout.setOnRefreshListener { initData() }

        contentView.ll_video_center.setOnClickListener {
            val intent = Intent(activity, VideoCenterActivity::class.java)
            startActivity(intent)
        }

        // 首页图片轮播
        contentView.banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR)
        contentView.banner.isAutoPlay(true)
        contentView.banner.setDelayTime(3000)
        contentView.banner.setIndicatorGravity(BannerConfig.CENTER)
        contentView.banner.setImageLoader(GlideImageLoader())//设置图片加载器
        // A single local drawable is shown until the ad list arrives, and onSuccess then replaces
        // it with URL strings.
        val images:ArrayList<Int> = ArrayList<Int>()
        images.add(R.drawable.banner_no)
        contentView.banner!!.setImages(images)
        contentView.banner!!.start()
        contentView.banner.setOnBannerListener { position ->
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            try {
                // While the placeholder is shown, bannerList is still empty, so getJSONObject(0)
                // throws JSONException. The catch prints the trace and nothing is opened.
                bundle.putString("url",bannerList.getJSONObject(position).getString("ad_link"))
                intent.putExtras(bundle)
                startActivity(intent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // 系列课堂
        val xilieLinearLayoutManager = LinearLayoutManager(activity)
        xilieLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        contentView.recyclerView_xilie.layoutManager = xilieLinearLayoutManager
        // The tap reads the adapter's current jsonArray, not a copy, so after a refresh it
        // resolves the position against the newest list.
        xilieAdapter.onItemCLickListener = { position -> CourseContentActivity.open(activity!!, xilieAdapter.jsonArray.getJSONObject(position).getInt("id"),xilieAdapter.jsonArray.getJSONObject(position).getString("title")) }
        contentView.recyclerView_xilie.adapter = xilieAdapter

        // 系列课堂——{更多}
        contentView.tv_xilie_more.setOnClickListener {
            // 1系列，2专题
            CourseMoreListActivity.open(activity!!, "系列课堂", 1, 1, (activity as MainActivity).city)
        }

        // 专题课堂
        val zhuantiLinearLayoutManager = LinearLayoutManager(activity)
        zhuantiLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        contentView.recyclerView_zhuanti.layoutManager = zhuantiLinearLayoutManager
        // Same as the series list, but topic items are read from the "zt" array assigned in
        // getList.
        zhuantiAdapter.onItemCLickListener = { position -> CourseContentActivity.open(activity!!, zhuantiAdapter.jsonArray.getJSONObject(position).getInt("id"),zhuantiAdapter.jsonArray.getJSONObject(position).getString("title")) }
        contentView.recyclerView_zhuanti.adapter = zhuantiAdapter

        // 专题课堂——{更多}
        contentView.tv_zhuanti_more.setOnClickListener {
            // 1系列，2专题
            CourseMoreListActivity.open(activity!!, "专题课堂", 1, 2, (activity as MainActivity).city)
        }
    }
}
