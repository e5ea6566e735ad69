/*
 * Shows the chapters of one subject as an indented tree under an image banner, with
 * pull-to-refresh. Each start and each refresh posts two requests: one fills the banner from
 * returned ad_code paths, the other fetches a flat chapter list linked by id and parent_id. The
 * chapter callback rebuilds treeItems, and findChild walks depth-first from root id 0 into
 * treeItemsCopy while recording childless ids. onFinish then marks nothing further but hands
 * treeItemsCopy to the adapter, toggles the no-data panel and ends the refresh animation. Tapping
 * a row opens a test list or a test point detail screen for that row's id, chosen by
 * MainFragment.selectTypeIndex.
 */
package com.ice.yizhuangyuan.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.TestListActivity
import com.ice.yizhuangyuan.TestPointDetailActivity
import com.ice.yizhuangyuan.adapter.TreeAdapter
import com.ice.yizhuangyuan.bean.TreeItem
import com.ice.yizhuangyuan.utils.GlideImageLoader
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.youth.banner.Banner
import com.youth.banner.BannerConfig
import com.youth.banner.listener.OnBannerListener
import org.json.JSONArray
import org.json.JSONException

class MainChildFragment : BaseFragment() {

    private var chapterList: JSONArray? = null
    private var bannerList: JSONArray? = null

    private var treeItems: MutableList<TreeItem>? = null
    /**
     * Display order handed to the adapter; treeItems holds the response in its
     * original order.
     */
    private var treeItemsCopy = mutableListOf<TreeItem>()

    private var treeAdapter: TreeAdapter? = null

    /**
     * Ids that findChild found to have no children; cleared before each rebuild and then used to
     * set isEnd on the matching items.
     */
    private val isEndIdList = ArrayList<Int>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Reloading here rather than once in onViewCreated means the banner and tree are fetched again
     * every time the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        initData()
    }

    //按排序递归展开id下的子节点，并记录没有子节点的id
    private fun findChild(id: Int, level: Int) {
        // Stays true only if no item in treeItems has this id as its pid, which makes the id a
        // leaf.
        var isEnd = true

        val levelCopy = level + 1
        var temp = mutableListOf<TreeItem>()
        for (item in treeItems!!) {
            if (item.pid == id) {
                temp.add(item)
            }
        }
        // Higher sort_order comes first and ties go by ascending id; e.g. (id 3, order 5), (id 2,
        // order 1), (id 7, order 5) sort to 3, 7, 2.
        temp.sortWith(Comparator { o1, o2 ->
            if (o1.sort_order == o2.sort_order) {
                o1.id - o2.id
            } else {
                o2.sort_order - o1.sort_order
            }
        })
        for (item in temp) {
            if (item.pid == id) {
                isEnd = false
                // Children sit one level below the caller's level, so children of root 0 get level
                // 1, their children level 2.
                item.level = levelCopy
                treeItemsCopy.add(item)
                // Recursing right after adding the child puts its whole subtree directly beneath
                // it, giving the pre-order sequence the list displays.
                findChild(item.id, levelCopy)
            }
        }
        // Root 0 also lands here when no item has pid 0.
        if (isEnd) {
            isEndIdList.add(id)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_child
    }

    override fun initView() {
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        contentView.findViewById<RecyclerView>(R.id.xrv_tree).layoutManager = linearLayoutManager
        contentView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setRefreshHeader(ClassicsHeader(activity))
        contentView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            getBannerList()
            try {
                getChapterList()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // The adapter gets the list instance that exists now; getChapterList later swaps the field
        // for new lists, so the rows reach the adapter through setTreeItems in onFinish.
        treeAdapter = TreeAdapter(activity!!, treeItemsCopy)
        treeAdapter!!.setOnItemClickListener(object : TreeAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                println("--------------------------${MainFragment.selectTypeIndex}")
                // Value 1 opens TestListActivity and any other value opens
                // TestPointDetailActivity; both pass the tapped row's id under the key "id".
                if (MainFragment.selectTypeIndex == 1) {
                    val intent = Intent(this@MainChildFragment.activity, TestListActivity::class.java)
                    //创建bundle对象
                    val bundle = Bundle()
                    //往bundle对象中添加数据
                    bundle.putInt("id", treeAdapter!!.list[position].id)
                    //将bundle添加到intent中
                    intent.putExtras(bundle)
                    //启动intent
                    startActivity(intent)
                } else {
                    val intent = Intent(this@MainChildFragment.activity, TestPointDetailActivity::class.java)
                    //创建bundle对象
                    val bundle = Bundle()
                    //往bundle对象中添加数据

                    bundle.putInt("id", treeAdapter!!.list[position].id)
                    //将bundle添加到intent中
                    intent.putExtras(bundle)
                    //启动intent
                    startActivity(intent)
                }
            }
        })
        contentView.findViewById<RecyclerView>(R.id.xrv_tree).adapter = treeAdapter!!

        contentView.findViewById<Banner>(R.id.banner).setBannerStyle(BannerConfig.CIRCLE_INDICATOR)
        contentView.findViewById<Banner>(R.id.banner).isAutoPlay(true)
        contentView.findViewById<Banner>(R.id.banner).setDelayTime(3000)
        contentView.findViewById<Banner>(R.id.banner).setIndicatorGravity(BannerConfig.CENTER)
        contentView.findViewById<Banner>(R.id.banner).setImageLoader(GlideImageLoader())    //设置图片加载器
        // This local drawable is displayed until the adList response supplies a new image set.
        val images = ArrayList<Int>()

        images.add(R.drawable.banner_no)
        contentView.findViewById<Banner>(R.id.banner).setImages(images)                        //设置图片集合
        contentView.findViewById<Banner>(R.id.banner).start()

        contentView.findViewById<Banner>(R.id.banner).setOnBannerListener(object : OnBannerListener {
            override fun OnBannerClick(position: Int) {
            }
        })
    }


    override fun initData() {
        getBannerList()
        try {
            getChapterList()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun getBannerList() {
        val ajaxParams = HashMap<String, String>()
        ajaxParams["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        HttpUtil.post(activity, "mobile/studyIndex/adList", ajaxParams, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                val images = java.util.ArrayList<String>()
                bannerList = JSONArray(data)
                for (i in 0 until bannerList!!.length()) {
                    // Each ad_code is treated as a path and appended to a fixed host prefix to
                    // form the image URL.
                    images.add("http://www.app.example/" + bannerList!!.getJSONObject(i).getString("ad_code"))
                }
                contentView.findViewById<Banner>(R.id.banner)!!.setImages(images)
                contentView.findViewById<Banner>(R.id.banner)!!.start()
            }
        })
    }

    @Throws(JSONException::class)
    fun getChapterList() {
        // Clearing up front means that if onSuccess never runs, onFinish finds treeItemsCopy empty
        // and shows the no-data panel.
        chapterList = JSONArray()
        treeItems = mutableListOf()
        treeItemsCopy = mutableListOf()
        val ajaxParams = HashMap<String, String>()
        // Uses the cat_id stored by getInstance, or 0 when the argument is absent.
        ajaxParams["subject"] = arguments!!.getInt("cat_id", 0).toString()

        HttpUtil.post(activity, "mobile/studyIndex/chaptersList", ajaxParams, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                treeItems = mutableListOf()
                treeItemsCopy = mutableListOf()
                isEndIdList.clear()
                chapterList = JSONArray(data)


                for (i in 0 until chapterList!!.length()) {
                    // Every object needs id, parent_id, name and sort_order; a missing key makes
                    // getInt or getString throw JSONException.
                    treeItems!!.add(TreeItem(chapterList!!.getJSONObject(i).getInt("id"), chapterList!!.getJSONObject(i).getInt("parent_id"), chapterList!!.getJSONObject(i).getString("name"), chapterList!!.getJSONObject(i).getInt("sort_order")))
                }
                // Items whose parent chain never reaches id 0 are not added to treeItemsCopy and
                // so are not displayed.
                findChild(0, 0)

                // Leaf status is only known once the full traversal has finished, so isEnd is set
                // in a second pass over the ordered list.
                for (i in treeItemsCopy) {
                    if (isEndIdList.contains(i.id)) {
                        i.isEnd = true
                    }
                }

            }

            override fun onFinish() {
                super.onFinish()
                // An empty tree shows the no-data panel in place of the list.
                if (treeItemsCopy.size > 0) {
                    contentView.findViewById<LinearLayout>(R.id.ll_no_data).visibility = View.GONE
                } else {
                    contentView.findViewById<LinearLayout>(R.id.ll_no_data).visibility = View.VISIBLE
                }

                treeAdapter!!.setTreeItems(treeItemsCopy)

                contentView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })

    }

    interface OnItemClickListener {
        fun onItemClick(id: Int)
    }

    companion object {
        /**
         * The cat_id is kept in the arguments bundle so getChapterList can send it as the subject
         * parameter.
         */
        fun getInstance(cat_id: Int): Fragment {
            //获取fragment的实例
            val fragment = MainChildFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", cat_id)
            fragment.arguments = bundle

            return fragment
        }
    }

}
