/*
 * Builds a classroom page from a banner of ads plus four course lists filled from one response
 * (keys "cf", "ys", "jt", "qt"). initView registers the fragment with EventBus and wires every
 * view. initData then runs a chain: the banner request, then from its onFinish the list request
 * for the city taken from MainActivity, then ending the pull-to-refresh. A City event posted on
 * EventBus reloads only the lists. bannerList is shared between the banner request and the banner
 * click handler, and each adapter's jsonArray is shared between getList and that list's click
 * handlers.
 */
package com.ice.yizhuangyuan.fragment

import android.annotation.SuppressLint
import android.app.Activity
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
import kotlinx.android.synthetic.main.fragment_class_room_da_zhong.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ValidFragment")
class DaZhongClassRoomFragment : BaseFragment() {

    /**
     * Held as fields so getList can swap in new data while the click lambdas set in initView keep
     * reading the same adapter instance.
     */
    private val caifuAdapter = ClassRoomAdapter()
    private val yangshengAdapter = ClassRoomAdapter()
    private val jiatingAdapter = ClassRoomAdapter()
    private val qitaAdapter = ClassRoomAdapter()
    /**
     * Banner clicks index into this array by position. Before the first ad list arrives it is
     * empty, so a click on the placeholder throws JSONException, which the click handler catches
     * and prints.
     */
    private var bannerList = JSONArray()

    /**
     * Steps are nested, not parallel: the list request starts only inside the banner callback's
     * onFinish, and finishRefresh is reached only from the list callback's onFinish.
     */
    override fun initData() {
        getBannerList {

            (activity as MainActivity).getCity().let { city ->
                getList(2, city
                ) {
                    contentView.refreshLayout.finishRefresh()
                }
            }
        }
    }

    /**
     * block is called from onFinish rather than onSuccess, so the caller's next step does not
     * depend on onSuccess having run.
     */
    private fun getBannerList(block: () -> Unit) {
        val params = hashMapOf<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(activity)["user_id"]
        HttpUtil.post(activity as Activity, "mobile/studyIndex/adList", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                val images = arrayListOf<String>()
                // Images are built in array order, so banner position i shows entry i's "ad_code"
                // image and opens entry i's "ad_link" when clicked.
                bannerList = JSONArray(data)
                for (i in 0 until bannerList.length()) {
                    images.add("http://www.edu-app.example/" + bannerList.getJSONObject(i).getString("ad_code"))
                }
                contentView.banner.setImages(images)
                contentView.banner.start()
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the register call in initView.
        EventBus.getDefault().unregister(this)
    }

    /**
     * type is sent as "type" and city as "shi".
     */
    internal fun getList(type: Int, city: String, block: () -> Unit) {
        val params = hashMapOf<String, String>()
        params["type"] = type.toString()
        params["shi"] = city

        HttpUtil.post(activity as Activity, "mobile/jt/jxxl", params, object : HttpUtil.OnHttpCallBack() {
            // Each request gets fresh empty arrays, so if onSuccess does not run, onFinish puts
            // empty arrays into all four adapters.
            private var caifuJsonArray = JSONArray()
            private var yangshengJsonArray = JSONArray()
            private var jiatingJsonArray = JSONArray()
            private var qitaJsonArray = JSONArray()

            // The body is parsed into a new JSONObject once for each of the four keys. A missing
            // key throws JSONException here, after the earlier keys have already been assigned.
            override fun onSuccess(data: String?) {
                caifuJsonArray = JSONObject(data).getJSONArray("cf")
                yangshengJsonArray = JSONObject(data).getJSONArray("ys")
                jiatingJsonArray = JSONObject(data).getJSONArray("jt")
                qitaJsonArray = JSONObject(data).getJSONArray("qt")
            }

            // Adapters are assigned only here, after the request ends.
            override fun onFinish() {
                super.onFinish()
                caifuAdapter.jsonArray = caifuJsonArray
                yangshengAdapter.jsonArray = yangshengJsonArray
                jiatingAdapter.jsonArray = jiatingJsonArray
                qitaAdapter.jsonArray = qitaJsonArray
                block()
            }
        })
    }

    /**
     * Delivered on the main thread because the reload touches the adapters. The empty block means
     * this path does not end a refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun location(city: City) {
        getList(2, city.name) {

        }
    }

    override fun initView() {
        // Must run before any City event can be delivered; onDestroy unregisters.
        EventBus.getDefault().register(this)

        contentView.cardView_onlineChat.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            try {
                bundle.putString("url", "http://www.edu-app.example/web/online_zixun.html")
                intent.putExtras(bundle)
                startActivity(intent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        //刷新界面
        contentView.refreshLayout.setRefreshHeader(ClassicsHeader(activity))
        // Pull-to-refresh reruns the full banner-then-list chain, whose last step ends this
        // refresh.
        contentView.refreshLayout.setOnRefreshListener { initData() }

        contentView.ll_video_center.setOnClickListener { startActivity(Intent(activity, VideoCenterActivity::class.java)) }

        //Banner数据
        contentView.banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR)
        contentView.banner.isAutoPlay(true)
        contentView.banner.setDelayTime(3000)
        contentView.banner.setIndicatorGravity(BannerConfig.CENTER)
        contentView.banner.setImageLoader(GlideImageLoader())
        // Shows one local drawable until getBannerList replaces the images.
        val images = arrayListOf<Int>()
        images.add(R.drawable.banner_no)
        contentView.banner.setImages(images)
        contentView.banner.start()
        // position is the banner index matching bannerList order.
        contentView.banner.setOnBannerListener { position ->
            val intent = Intent(activity, WebViewActivity::class.java)
            val bundle = Bundle()
            try {
                bundle.putString("url", bannerList.getJSONObject(position).getString("ad_link"))
                intent.putExtras(bundle)
                startActivity(intent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }


        //财富管理开始
        val caifuLinearLayoutManager = LinearLayoutManager(activity)
        caifuLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        contentView.recyclerView_caifu.layoutManager = caifuLinearLayoutManager
        // it is the tapped index. id and title are read from the adapter's current array, so they
        // match the data on screen.
        caifuAdapter.onItemCLickListener = {
            CourseContentActivity.open(activity!!, caifuAdapter.jsonArray.getJSONObject(it).getInt("id"), caifuAdapter.jsonArray.getJSONObject(it).getString("title"))
        }
        contentView.recyclerView_caifu.adapter = caifuAdapter
        contentView.tv_caifu_more.setOnClickListener {
            // Passes 2, the same type initData sends to getList. The city is read at click time,
            // not when the view is set up.
            CourseMoreListActivity.open(activity!!,"财富管理",2,3,(activity as MainActivity).getCity())
        }
        //财富管理结束


        //养生健康开始
        val yangshengLinearLayoutManager = LinearLayoutManager(activity)
        yangshengLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        contentView.recyclerView_yangsheng.layoutManager = yangshengLinearLayoutManager
        yangshengAdapter.onItemCLickListener = {
            CourseContentActivity.open(activity!!, yangshengAdapter.jsonArray.getJSONObject(it).getInt("id"), yangshengAdapter.jsonArray.getJSONObject(it).getString("title"))
        }
        contentView.recyclerView_yangsheng.adapter = yangshengAdapter
        contentView.tv_yangsheng_more.setOnClickListener {
            // Same as the first section, with its own category number.
            CourseMoreListActivity.open(activity!!,"养生健康",2,4,(activity as MainActivity).getCity())
        }
        //养生健康结束


        //家庭关系开始
        val jiatingLinearLayoutManager = LinearLayoutManager(activity)
        jiatingLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        contentView.recyclerView_jiating.layoutManager = jiatingLinearLayoutManager
        jiatingAdapter.onItemCLickListener = {
            CourseContentActivity.open(activity!!, jiatingAdapter.jsonArray.getJSONObject(it).getInt("id"), jiatingAdapter.jsonArray.getJSONObject(it).getString("title"))
        }
        contentView.recyclerView_jiating.adapter = jiatingAdapter
        contentView.tv_jiating_more.setOnClickListener {
            // Same pattern as above for this list.
            CourseMoreListActivity.open(activity!!,"家庭关系",2,5,(activity as MainActivity).getCity())
        }
        //家庭关系结束


        //其他开始
        val qitaLinearLayoutManager = LinearLayoutManager(activity)
        qitaLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        contentView.recyclerView_qita.layoutManager = qitaLinearLayoutManager
        qitaAdapter.onItemCLickListener = {
            CourseContentActivity.open(activity!!, qitaAdapter.jsonArray.getJSONObject(it).getInt("id"), qitaAdapter.jsonArray.getJSONObject(it).getString("title"))
        }
        contentView.recyclerView_qita.adapter = qitaAdapter
        contentView.tv_qita_more.setOnClickListener {
            // Same pattern for the last of the four lists.
            CourseMoreListActivity.open(activity!!,"其他类型",2,6,(activity as MainActivity).getCity())
        }

        //其他结束
    }

    /**
     * Layout whose views are reached through the synthetic contentView properties used throughout.
     */
    override fun getLayoutId(): Int = R.layout.fragment_class_room_da_zhong
}
