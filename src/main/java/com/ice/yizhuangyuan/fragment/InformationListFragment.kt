/*
 * Shows a pull-to-refresh list of published items for one category, loaded from the server and
 * drawn by InformationAdapter. getInstance puts the category id into the fragment arguments.
 * initData loads the list, and each pull-down refresh loads the whole list again. Like and follow
 * taps post to the server and then reload the list. Favorite taps post and then flip the row's
 * is_collect flag in place. Item and share taps build an InformationContent page address from the
 * row's publish_id, and every handler reads its row from the adapter's jsonArray by position.
 */
package com.ice.yizhuangyuan.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.WebViewActivity
import com.ice.yizhuangyuan.adapter.InformationAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.HttpUtil.post
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jcodecraeer.xrecyclerview.XRecyclerView
import kotlinx.android.synthetic.main.fragment_information_list.view.*
import org.json.JSONArray
import org.json.JSONException

class InformationListFragment : BaseFragment() {

    private var informationAdapter: InformationAdapter? = null

    /**
     * Holds the list being loaded; getList resets it to an empty array before each request, so
     * onFinish passes the adapter an empty array if onSuccess never filled it.
     */
    private var jsonArray: JSONArray? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_information_list
    }

    override fun initView() {
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        contentView.recyclerView.layoutManager = linearLayoutManager

        informationAdapter = InformationAdapter()
        informationAdapter!!.setOnZanClickListener(object: InformationAdapter.OnZanClickListener {
            override fun onZanClick(position: Int) {
                // The tapped row's publish_id goes to zan, which reloads the whole list once the
                // server reports success.
                zan(informationAdapter!!.jsonArray.getJSONObject(position).getInt("publish_id"))
            }
        })
        informationAdapter!!.setOnFocusClickListener(object: InformationAdapter.OnFocusClickListener {
            override fun onFocusClick(position: Int) {
                // The row's user_id is the author to follow; focus reloads the list after a
                // successful reply.
                focus(informationAdapter!!.jsonArray.getJSONObject(position).getInt("user_id"))
            }
        })
        informationAdapter!!.setOnFavoriteClickListener(object: InformationAdapter.OnFavoriteClickListener {
            override fun onFavoriteClick(position: Int) {
                val map = HashMap<String, String> ()
                map["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
                try {
                    // If the row has no publish_id, the exception is only logged and the request
                    // is still sent with just user_id in the map.
                    map["publish_id"] = informationAdapter!!.jsonArray.getJSONObject(position).getInt("publish_id").toString()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                post(activity, "mobile/Information/collect", map, object: HttpUtil.OnHttpCallBack () {
                    override fun onSuccess(data: String) {
                        // A reply of exactly "1" marks the row as collected; any other reply sets
                        // is_collect to 0. The row is edited in place and then assigned back to
                        // the adapter's jsonArray property.
                        if (data == "1") {
                            val jsonArray = informationAdapter!!.jsonArray
                            jsonArray.getJSONObject(position).put("is_collect", 1)
                            informationAdapter!!.jsonArray = jsonArray
                        } else {
                            val jsonArray = informationAdapter!!.jsonArray
                            jsonArray.getJSONObject(position).put("is_collect", 0)
                            informationAdapter!!.jsonArray = jsonArray
                        }
                    }
                })
            }
        })
        informationAdapter!!.setOnItemClickListener(object: InformationAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(activity, WebViewActivity::class.java)
                val bundle = Bundle()
                try {
                    // The detail address carries both the current user_id and the row's
                    // publish_id; if publish_id is missing, the exception is caught and no
                    // activity is started.
                    bundle.putString("url", "http://www.newsportal.example/web/InformationContent.html?user_id=${SharedPreferenceUtil.init(activity).get("user_id")}&id=" +
                            "${informationAdapter!!.jsonArray.getJSONObject(position).getInt("publish_id")}")
                    intent.putExtras(bundle)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        informationAdapter!!.setOnShareClickListener(object: InformationAdapter.OnShareClickListener {
            override fun onShareClick(position: Int) {
                try {
                    // The shared link carries only the publish_id, without the user_id used for
                    // the detail page.
                    MyUtils.showShare(activity,
                            informationAdapter!!.jsonArray.getJSONObject(position).getString("title"),
                            "http://www.newsportal.example/web/InformationContent.html?id=" +
                                    "${informationAdapter!!.jsonArray.getJSONObject(position).getInt("publish_id")}")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })


        contentView.recyclerView.adapter = informationAdapter
        // Loading more is turned off, so onLoadMore stays empty and refresh is the only thing that
        // triggers getList.
        contentView.recyclerView.isLoadingMoreEnabled = false
        contentView.recyclerView.setLoadingListener(object: XRecyclerView.LoadingListener {
            override fun onLoadMore() {
            }

            override fun onRefresh() {
                getList()
            }
        })
    }

    private fun getList () {
        jsonArray = JSONArray()
        val map = HashMap<String, String> ()
        map["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        // The category id from getInstance is sent under the key cat_name, defaulting to 0;
        // arguments!! throws if the fragment was created without arguments.
        map["cat_name"] = "${arguments!!.getInt("cat_id", 0)}"
        post(activity, "mobile/Information/publishList", map, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                // The entire response body is parsed as the item array.
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                // The adapter update and refreshComplete run in onFinish, so the refresh indicator
                // is ended here whatever onSuccess did, and the adapter receives whatever
                // jsonArray holds at that point.
                informationAdapter!!.jsonArray = jsonArray
                contentView.recyclerView.refreshComplete()
            }
        })
    }

    // Likes the given post, then reloads the list
    private fun zan (id: Int) {
        val map = HashMap<String, String> ()
        map["publish_id"] = id.toString()
        post(activity!!, "mobile/Information/dz", map, object: HttpUtil.OnHttpCallBack () {
            override fun onSuccess(data: String?) {
                getList()
            }
        })
    }

    /**
     * Follows the given user by sending the id as js_user_id, then reloads the list so the rows
     * pick up the new state.
     */
    private fun focus (user_id: Int) {
        val map = HashMap<String, String> ()
        map["js_user_id"] = user_id.toString()
        post(activity!!, "mobile/Stud/xsfollow", map, object: HttpUtil.OnHttpCallBack () {
            override fun onSuccess(data: String?) {
                getList()
            }
        })
    }

    override fun initData() {
        getList()
    }

    companion object {
        /**
         * Builds the fragment for one category; the id is stored in the arguments bundle that
         * getList reads later.
         */
        fun getInstance (cat_id: Int): Fragment {
            val informationListFragment = InformationListFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", cat_id)
            informationListFragment.arguments = bundle
            return informationListFragment
        }
    }

}
