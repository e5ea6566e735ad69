/*
 * Shows the signed-in user's wallet: a total balance and a collapsible list of detail records.
 * getPurse posts the stored user_id, writes the returned "num" into the total and gives the
 * returned "list" array to the shared DetailedAdapter, then runs a caller-supplied block. onStart
 * reloads the data every time the screen returns to view, and pull-to-refresh reloads it and
 * closes the refresh header through that block. Tapping a record opens its order page in
 * WebViewActivity.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ice.yizhuangyuan.adapter.DetailedAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import org.json.JSONArray
import org.json.JSONObject

class MyPurseActivity : BaseActivity() {

    /**
     * Tracks whether the list is expanded; it starts false, so the first tab tap sets the list
     * VISIBLE.
     */
    private var isShow=false;
    private var detailedAdapter:DetailedAdapter= DetailedAdapter();




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_purse)

        StatusBarUtil.setColor(this,Color.WHITE,50);

        initView()


    }

    override fun onStart() {
        super.onStart()


        getPurse {
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels OkGo requests tagged with this activity so late callbacks don't run after the
        // screen is gone.
        OkGo.getInstance().cancelTag(this)
    }

    /**
     * block runs from onFinish, after success or failure, so callers such as pull-to-refresh can
     * always stop their spinner.
     */
    fun getPurse(block:()->Unit){

        var map=HashMap<String,String>();
        map["user_id"]= SharedPreferenceUtil.init(this).get("user_id")

        HttpUtil.post(this,"mobile/jt/qb",map, object : HttpUtil.OnHttpCallBack() {

            // Starts empty, so a failed request leaves the adapter with an empty list rather than
            // the previous rows.
            var jsonArray=JSONArray();

            override fun onSuccess(data: String?) {

                // The total always shows two decimals, so a num of 3.5 becomes "3.50".
                findViewById<TextView>(R.id.tv_totalNum).text="${String.format("%.2f",JSONObject(data).getDouble("num"))}";
                jsonArray=JSONObject(data).getJSONArray("list")

            }

            override fun onFinish() {
                super.onFinish()

                // Assigned in onFinish rather than onSuccess so the adapter gets a value on every
                // outcome.
                detailedAdapter.jsonArray=jsonArray;
                block();
            }

        })

    }

    private fun initView() {

        findViewById<LinearLayout>(R.id.ll_tab).setOnClickListener {

            if(isShow){
                findViewById<RecyclerView>(R.id.recyclerView).visibility= View.GONE

                isShow=false;
            }else{
                findViewById<RecyclerView>(R.id.recyclerView).visibility=View.VISIBLE

                isShow=true
            }
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {

            finish()

        }

        findViewById<TextView>(R.id.tv_recharge).setOnClickListener {

            startActivity(Intent(this,RechargeActivity::class.java))

        }

        /*
        *
        *   用途：明细列表
        *
        * */

        var linearLayoutManager= LinearLayoutManager(this);
        linearLayoutManager.orientation=LinearLayoutManager.VERTICAL;
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager=linearLayoutManager;

        // it is the clicked position; it indexes the adapter's current array to read that record's
        // "id" for the order page URL.
        detailedAdapter.onItemClickListener = {

            startActivity(Intent(this,WebViewActivity::class.java).putExtras(Bundle().apply {
                putString("url","http://www.purse.example/yizhuangyuanvue/#/OrderDetail?id=${detailedAdapter.jsonArray.getJSONObject(it).getInt("id")}")
            }))

        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter=detailedAdapter


        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRefreshHeader(ClassicsHeader(this));
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {

                getPurse {

                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh();

                }

            }

        })

    }


}
