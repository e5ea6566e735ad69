/*
 * Shows the banner and course list for one subject category, with the category passed in through
 * the fragment arguments and the city taken from the host MainActivity. initData and
 * pull-to-refresh both chain two requests: getBannerList runs first and calls getList from its
 * onFinish, so the list request starts only after the ad request has ended. A City event posted
 * through EventBus reloads only the list, using the posted city name. classRoomAdapter is shared
 * state: getList replaces its jsonArray, and the item click listener reads the same array to open
 * a course.
 */
package com.ice.yizhuangyuan.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import com.ice.yizhuangyuan.CourseContentActivity
import com.ice.yizhuangyuan.MainActivity
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.VideoCenterActivity
import com.ice.yizhuangyuan.WebViewActivity
import com.ice.yizhuangyuan.adapter.ClassRoomAdapter
import com.ice.yizhuangyuan.bean.City
import com.ice.yizhuangyuan.utils.GlideImageLoader
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.youth.banner.Banner
import com.youth.banner.BannerConfig
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import java.util.ArrayList
import java.util.HashMap

class ClassRoomChildFragment : BaseFragment() {

    companion object {
        /**
         * Stores cat_id in the arguments; initData, refresh and location read it back with a
         * default of 0 if it is missing.
         */
        fun getInstance(cat_id: Int): Fragment {
            var fragment = ClassRoomChildFragment()

            var bundle = Bundle()

            bundle.putInt("cat_id", cat_id)

            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * getList replaces its jsonArray, and the click listener in initView reads that array by
     * position.
     */
    private var classRoomAdapter = ClassRoomAdapter()


    /**
     * Each entry's ad_code is appended to a fixed base address to build one banner image URL per
     * entry.
     */
    private var bannerList = JSONArray()

    override fun initData() {
        getBannerList {
            // The cast assumes the host activity is MainActivity; the empty block means nothing
            // waits for the list here.
            getList(arguments!!.getInt("cat_id", 0), (activity as MainActivity).city) {

            }
        }
    }

    /**
     * block is invoked from onFinish rather than onSuccess, so the caller's next step does not
     * depend on a successful parse.
     */
    fun getBannerList(block: () -> Unit) {
        var params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")

        HttpUtil.post(activity, "mobile/studyIndex/adList", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                var arrayList = ArrayList<String>()

                // This replaces the placeholder drawable set in initView; for example, a response
                // with two entries restarts the banner with two pages.
                bannerList = JSONArray(data)

                for (i in 0 until bannerList.length()) {
                    arrayList.add("http://www.course-site.example/" + bannerList.getJSONObject(i).getString("ad_code"))
                }

                contentView.findViewById<Banner>(R.id.banner).setImages(arrayList)
                contentView.findViewById<Banner>(R.id.banner).start()
            }

            override fun onFinish() {
                super.onFinish()

                block()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the register call in initView so the fragment stops receiving City events
        // once it is destroyed.
        EventBus.getDefault().unregister(this)
    }

    /**
     * 初始化view
     */
    override fun initView() {
        // This registration lets location receive City events.
        EventBus.getDefault().register(this)

        contentView.findViewById<CardView>(R.id.cardView_onlineChat).setOnClickListener {
            var intent = Intent(activity, WebViewActivity::class.java)
            var bundle = Bundle()

            try {
                bundle.putString("url", "http://www.course-site.example/web/online_zixun.html")

                intent.putExtras(bundle)

                startActivity(intent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }


        contentView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRefreshHeader(ClassicsHeader(activity))
        // Runs the same banner-then-list chain as initData; finishRefresh sits in getList's
        // completion block, so the refresh header stays until the list request ends.
        contentView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            getBannerList {
                getList(arguments!!.getInt("cat_id", 0), (activity as MainActivity).city) {
                    contentView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                }
            }
        }


        contentView.findViewById<LinearLayout>(R.id.ll_video_center).setOnClickListener {
            startActivity(Intent(activity, VideoCenterActivity::class.java))
        }

        contentView.findViewById<Banner>(R.id.banner).setBannerStyle(BannerConfig.CIRCLE_INDICATOR)

        contentView.findViewById<Banner>(R.id.banner).isAutoPlay(true)

        contentView.findViewById<Banner>(R.id.banner).setDelayTime(3000)

        contentView.findViewById<Banner>(R.id.banner).setIndicatorGravity(BannerConfig.CENTER)

        contentView.findViewById<Banner>(R.id.banner).setImageLoader(GlideImageLoader())

        // This single local drawable is shown until getBannerList supplies the real images.
        var arrayList = ArrayList<Int>()

        arrayList.add(R.drawable.banner_no)

        contentView.findViewById<Banner>(R.id.banner).setImages(arrayList)
        contentView.findViewById<Banner>(R.id.banner).start()
        contentView.findViewById<Banner>(R.id.banner).setOnBannerListener {
        }


        var linearLayoutManager = LinearLayoutManager(activity)

        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        contentView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter = classRoomAdapter

        // it is the tapped position; the course id and title come from the adapter's current
        // jsonArray at that index.
        classRoomAdapter.onItemCLickListener = {
            CourseContentActivity.open(activity!!, classRoomAdapter.jsonArray.getJSONObject(it).getInt("id"), classRoomAdapter.jsonArray.getJSONObject(it).getString("title"))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_class_room_child
    }


    /**
     * Delivered on the main thread; reloads the list for the posted city within the same category.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun location(city: City) {
        getList(arguments!!.getInt("cat_id", 0), city.name) {

        }
    }

    /**
     * Sends the category as kemuid and the city name as shi. jsonArray starts empty and is filled
     * only if onSuccess parses data, so onFinish hands the adapter either the new list or an empty
     * array, after block has run.
     */
    fun getList(cat_id: Int, city: String, block: () -> Unit) {
        var params = HashMap<String, String>()
        params["kemuid"] = cat_id.toString()
        params["shi"] = city

        HttpUtil.post(activity, "mobile/Jt/kc", params, object : HttpUtil.OnHttpCallBack() {
            var jsonArray = JSONArray()

            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()

                block()

                classRoomAdapter.jsonArray = jsonArray
            }
        })
    }


}
