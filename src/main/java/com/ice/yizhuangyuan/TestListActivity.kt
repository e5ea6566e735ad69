/*
 * Shows the tests of the category whose id comes in the launching intent's extras, filtered by a
 * test type chosen from a popup. On creation the type list is requested first, and its finish
 * callback starts the test list request. That first load therefore uses whatever selectTypeId
 * holds at that moment, or 0 if no type was applied. The fetched array is kept in testArray, and
 * the adapter's item, favorite and share callbacks all index into it by row position.
 * Pull-to-refresh and each new type choice reload the list, and OkGo requests tagged with this
 * activity are cancelled on destroy.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.ListPopupWindow
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.ice.yizhuangyuan.adapter.TestAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_test_list.*

import org.json.JSONArray
import org.json.JSONException

class TestListActivity : BaseActivity() {

    private var testAdapter: TestAdapter? = null
    private var testArray: JSONArray? = null
    /**
     * Filled from the type list response; popup rows are built from it in the same order, so a
     * popup position is read back as an index into this array.
     */
    var typeArray: JSONArray? = null
    /**
     * Sent as test_type and stays 0 until a type list response or a popup choice sets it.
     */
    private var selectTypeId: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_list)


        StatusBarUtil.setColor(this,Color.WHITE,50)
        initView()
    }

    private fun initView() {

        initTypeface()
        getTypeList()
        tv_back.setOnClickListener {
            finish()
        }

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        testAdapter = TestAdapter()
        // The whole list arrives in one request, so paging is off and onLoadMore is left empty.
        recyclerView.setLoadingMoreEnabled(false)
        testAdapter!!.setOnItemClickListener(object : TestAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@TestListActivity, TestContentActivity::class.java)
                val bundle = Bundle()
                try {
                    // The row position indexes testArray directly, while "index" is 1-based, so
                    // the third row passes index 3.
                    bundle.putInt("id", testArray!!.getJSONObject(position).getInt("test_id"))
                    bundle.putInt("index", position + 1)


                    intent.putExtras(bundle)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
        testAdapter!!.setOnFavoriteClickListener(object : TestAdapter.OnFavoriteClickListener {
            override fun onFavoriteClick(position: Int) {
                val params = HashMap<String, String>()
                try {
                    // The test id is sent under course_id together with type "0".
                    params["course_id"] = testArray!!.getJSONObject(position).getInt("test_id").toString() + ""
                    params["user_id"] = SharedPreferenceUtil.init(this@TestListActivity).get("user_id")
                    params["type"] = "0"
                    HttpUtil.post(this@TestListActivity, "mobile/studyIndex/collect", params, object : HttpUtil.OnHttpCallBack() {
                        override fun onSuccess(data: String) {
                            // The response body is parsed as an int into that entry's is_collect,
                            // and the whole array is handed back to the adapter so the row
                            // reflects the new state.
                            testArray!!.getJSONObject(position).put("is_collect", Integer.parseInt(data))
                            testAdapter!!.setJsonArray(testArray)
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
        testAdapter!!.setOnShareClickListener(object : TestAdapter.OnShareClickListener {
            override fun onShareClick(position: Int) {
                try {
                    // The share link is built from the entry's test_id, and its title is used as
                    // the share text.
                    MyUtils.showShare(this@TestListActivity, testArray!!.getJSONObject(position).getString("title"), "http://www.share-site.example/web/TestContent.html?id=" + testArray!!.getJSONObject(position).getInt("test_id"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })

        recyclerView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getTestList()
            }

            override fun onLoadMore() {

            }
        })

        recyclerView.setAdapter(testAdapter!!)
    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }

    fun getTestList() {
        // Reset before the request, so a failed request leaves an empty array and onFinish shows
        // the no-data view instead of stale rows.
        testArray = JSONArray()
        val params = HashMap<String, String>()
        val bundle = intent.extras
        // The intent must carry extras; a missing "id" key gives 0 from getInt.
        params["cat_id"] = bundle!!.getInt("id").toString() + ""
        params["test_type"] = "" + selectTypeId
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")

        HttpUtil.post(this, "mobile/studyIndex/testList", params, object : HttpUtil.OnHttpCallBack() {
            @Throws(JSONException::class)
            override fun onSuccess(data: String) {
                testArray = JSONArray(data)
            }

            // Runs on both success and failure: it switches the empty view, pushes the current
            // array to the adapter and stops the refresh header.
            override fun onFinish() {
                super.onFinish()
                if (testArray!!.length() > 0) {
                    ll_no_data.visibility = View.GONE
                } else {
                    ll_no_data.visibility = View.VISIBLE
                }
                testAdapter!!.setJsonArray(testArray)
                recyclerView.refreshComplete()
            }
        })
    }

    private fun getTypeList() {
        HttpUtil.post(this, "mobile/studyIndex/testCatList", HashMap<String, String>(), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                typeArray = JSONArray(data)
                // The first type becomes the default; an empty response makes getJSONObject(0)
                // throw JSONException.
                tv_type.text = typeArray!!.getJSONObject(0).getString("name")
                selectTypeId = typeArray!!.getJSONObject(0).getInt("id")

                // The popup trigger is attached only here, once the types have arrived, and a new
                // popup with fresh rows is built on each click.
                ll_type.setOnClickListener {
                    val listPopupWindow = ListPopupWindow(this@TestListActivity)

                    val list = ArrayList<String>()
                    for (i in 0..typeArray!!.length() - 1) {
                        try {
                            // An entry without a name is skipped and gets no row.
                            list.add(typeArray!!.getJSONObject(i).getString("name"))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                    listPopupWindow.setAdapter(ArrayAdapter<String>(this@TestListActivity, android.R.layout.simple_list_item_1, list))
                    listPopupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    listPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    listPopupWindow.anchorView = ll_type

                    // Being modal, the popup takes touches so that tapping outside dismisses it.
                    listPopupWindow.isModal = true

                    listPopupWindow.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            try {
                                tv_type.text = typeArray!!.getJSONObject(position).getString("name")
                                selectTypeId = typeArray!!.getJSONObject(position).getInt("id")
                                listPopupWindow.dismiss()
                                // A new type clears and reloads the list with the updated
                                // selectTypeId.
                                getTestList()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                    })

                    listPopupWindow.show()
                }
            }

            override fun onFinish() {
                super.onFinish()
                // Runs whether the type request succeeded or not, so the test list is always
                // requested once at start.
                getTestList()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any OkGo request tagged with this activity is cancelled, so its callbacks do not touch
        // views after destruction.
        OkGo.getInstance().cancelTag(this)
    }


}
