/*
 * Searches courses by keyword: tapping the search label posts the text to the search endpoint, and
 * the JSON array it returns becomes the data of a vertical list. Tapping a row opens
 * CourseContentActivity with that entry's id and title, read from the same array the adapter
 * holds. Leaving the screen cancels requests still tagged with it.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import com.ice.yizhuangyuan.adapter.ClassRoomAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import kotlinx.android.synthetic.main.activity_search.*
import java.util.HashMap
import org.json.JSONArray

class SearchActivity : BaseActivity() {

    /**
     * The adapter's jsonArray is the single source for both the list rows and the click handler.
     */
    private val classRoomAdapter = ClassRoomAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener {
            finish()
        }

        tv_search.setOnClickListener {
            // TextUtils.isEmpty only checks the length, so a keyword made of spaces is still sent;
            // an empty box shows a toast and resets the list to an empty array.
            if (TextUtils.isEmpty(et_keyword.text.toString())) {
                MyUtils.toast(this, "请输入关键字")
                classRoomAdapter.jsonArray = JSONArray()
                return@setOnClickListener
            }
            search(et_keyword.text.toString()) {

            }
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = classRoomAdapter
        classRoomAdapter.onItemCLickListener = {
            CourseContentActivity.open(this, classRoomAdapter.jsonArray.getJSONObject(it).getInt("id"), classRoomAdapter.jsonArray.getJSONObject(it).getString("title"))
        }
    }

    /**
     * Posts the keyword and calls block once onFinish has given the adapter its new data.
     */
    private fun search(keyword: String, block: () -> Unit) {
        val params = HashMap<String, String>()
        params["keyword"] = keyword
        HttpUtil.post(this, "mobile/jt/search", params, object : HttpUtil.OnHttpCallBack() {
            // Each search gets its own callback holding a fresh empty array, so if onSuccess never
            // runs, onFinish hands the adapter an empty result instead of the previous one.
            var jsonArray = JSONArray()
            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                classRoomAdapter.jsonArray = jsonArray
                block()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels OkGo requests registered under this activity as tag, so no search callback
        // updates the list after the screen is gone.
        OkGo.getInstance().cancelTag(this)
    }
}
