/*
 * Shows the current user's own published items in one list, with tabs that switch between three
 * kinds. The list is reloaded from the server each time the screen starts, a tab is tapped or the
 * list is pulled to refresh. Every load goes through getList, which posts the stored user_id with
 * the selected type and keeps the parsed answer in jsonArray. When the request finishes, getList
 * hands that array to the adapter and shows either the list or the empty-state layout. The type
 * field is shared by the tab handlers, the request and the click handler, so it must be set before
 * getList is called.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ice.yizhuangyuan.adapter.InformationPublishAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import org.json.JSONArray
import org.json.JSONException
import java.util.HashMap

class MyPublishTeacherActivity : BaseActivity() {
    /**
     * Created in initView, so getList's onFinish, which uses it, relies on onCreate having run
     * first.
     */
    lateinit var informationPublishAdapter: InformationPublishAdapter
    /**
     * Selected tab: 1 short videos, 2 videos, 3 information. It starts at 3, is sent as the
     * request's type and decides what an item click does.
     */
    private var type = 3
    /**
     * Holds the latest load's result. getList first replaces it with an empty array, so an answer
     * that never arrives or is dropped leaves the list empty when onFinish runs.
     */
    var jsonArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_publish_teacher)
        StatusBarUtil.setColor(this,Color.WHITE,50)
        initView()
    }

    /**
     * Runs on every start, so the list is also reloaded when coming back from WebViewActivity.
     */
    override fun onStart() {
        super.onStart()
        getList {
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener {finish()}
        // Only pull-to-refresh is used; each load fetches the whole list, so onLoadMore is left
        // empty.
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingMoreEnabled(false)
        findViewById<XRecyclerView>(R.id.recyclerView).setLoadingListener(object :XRecyclerView.LoadingListener{
            override fun onRefresh() {
                // refreshComplete is passed as the block so the refresh indicator stops only after
                // onFinish has updated the adapter.
                getList {
                    findViewById<XRecyclerView>(R.id.recyclerView).refreshComplete()
                }
            }

            override fun onLoadMore() {
            }
        })
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<XRecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        informationPublishAdapter = InformationPublishAdapter()
        informationPublishAdapter.onItemClickListener = object : InformationPublishAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Branches 1 and 2 are empty, so clicks on short videos and videos do nothing.
                when(type){
                    1->{
                        //短视频
                    }
                    2->{
                        //视频
                    }
                    3->{
                        //资讯
                        val intent =
                            Intent(this@MyPublishTeacherActivity, WebViewActivity::class.java)
                        val bundle = Bundle()
                        try {
                            // The address joins the stored user_id with the clicked row's
                            // publish_id from the adapter's array; for example, user 7 and
                            // publish_id 42 give ...?user_id=7&id=42. A row without an integer
                            // publish_id throws JSONException, which is caught, and no page opens.
                            bundle.putString(
                                "url", "http://www.edu-platform.example/web/InformationContent.html?user_id=" +
                                        SharedPreferenceUtil.init(this@MyPublishTeacherActivity).get(
                                            "user_id"
                                        ) + "&id=" + informationPublishAdapter.jsonArray!!.getJSONObject(
                                    position
                                ).getInt("publish_id")
                            )
                            intent.putExtras(bundle)
                            this@MyPublishTeacherActivity.startActivity(intent)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

            }
        }
        findViewById<XRecyclerView>(R.id.recyclerView).adapter = informationPublishAdapter
        // Each tab handler restyles the tabs, then sets type before calling getList, because the
        // request sends the current type.
        findViewById<TextView>(R.id.tv_tab_information).setOnClickListener {
            initTab()
            findViewById<TextView>(R.id.tv_tab_information).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tv_tab_information).setBackgroundColor(resources.getColor(R.color.colorPrimary))
            type = 3
            getList {  }
        }
        findViewById<TextView>(R.id.tv_tab_short_video).setOnClickListener {
            initTab()
            findViewById<TextView>(R.id.tv_tab_short_video).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tv_tab_short_video).setBackgroundColor(resources.getColor(R.color.colorPrimary))
            type = 1
            getList {  }
        }
        findViewById<TextView>(R.id.tv_tab_video).setOnClickListener {
            initTab()
            findViewById<TextView>(R.id.tv_tab_video).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tv_tab_video).setBackgroundColor(resources.getColor(R.color.colorPrimary))
            type = 2
            getList {  }
        }
    }

    /**
     * 获取视频列表
     */
    fun getList(block:()->Unit) {
        jsonArray = JSONArray()
        //调用接口获取数据
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        // The callback keeps these params, so this type records which tab the request was for and
        // is compared with the live type when the answer arrives.
        params["type"] = type.toString()
        HttpUtil.post(
            this@MyPublishTeacherActivity,
            "mobile/jt/cxsp",
            params,
            object : HttpUtil.OnHttpCallBack() {
                override fun onSuccess(data: String?) {
                    // An answer for a tab that is no longer selected is dropped.
                    if (params["type"] == type.toString()) jsonArray = JSONArray(data)
                }

                // The screen is updated here rather than in onSuccess, so the block runs with the
                // adapter already holding the new array.
                override fun onFinish() {
                    super.onFinish()
                    informationPublishAdapter.jsonArray = jsonArray
                    // An empty array, whether the server sent none or the answer was dropped,
                    // hides the list and shows rl_no_data.
                    if (jsonArray.length()>0){
                        findViewById<XRecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.rl_no_data).visibility = View.GONE
                    }else{
                        findViewById<XRecyclerView>(R.id.recyclerView).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.rl_no_data).visibility = View.VISIBLE
                    }
                    // onStart and the tab handlers pass an empty block; refresh passes
                    // refreshComplete.
                    block.invoke()
                }
            })
    }

    /**
     * Returns all three tabs to black text on white; the tapped tab's handler then highlights
     * itself.
     */
    private fun initTab(){
        findViewById<TextView>(R.id.tv_tab_information).setTextColor(Color.BLACK)
        findViewById<TextView>(R.id.tv_tab_short_video).setTextColor(Color.BLACK)
        findViewById<TextView>(R.id.tv_tab_video).setTextColor(Color.BLACK)
        findViewById<TextView>(R.id.tv_tab_information).setBackgroundColor(Color.WHITE)
        findViewById<TextView>(R.id.tv_tab_short_video).setBackgroundColor(Color.WHITE)
        findViewById<TextView>(R.id.tv_tab_video).setBackgroundColor(Color.WHITE)
    }
}
