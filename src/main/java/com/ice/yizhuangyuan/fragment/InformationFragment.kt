/*
 * Builds the information screen, which pairs a horizontal strip of category tabs with a ViewPager
 * that holds one InformationListFragment per category. initView sets up the tab strip with an
 * empty name list. initData then posts a category request whose success handler parses the JSON
 * into names and pages. Its onFinish handler fills the tab adapter and installs the pager adapter.
 * Tab clicks move the pager and pager scrolling moves the tab highlight, which keeps both in step
 * by index. onFinish dereferences catTabAdapter and linearLayoutManager with !!, so initTab must
 * run before the response arrives.
 */
package com.ice.yizhuangyuan.fragment

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.UploadInformationActivity
import com.ice.yizhuangyuan.adapter.CatTabAdapter
import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import org.json.JSONArray

class InformationFragment : BaseFragment() {

    /**
     * cats and fragments run in parallel: index i holds category i's tab name and its page.
     */
    private var cats: MutableList<String> = ArrayList()
    private var fragments: MutableList<Fragment> = ArrayList()
    private var catTabAdapter: CatTabAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    var catArray: JSONArray? = null
    override fun initData() {
        getCatList()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_information
    }

    override fun initView() {
        initTab()

        contentView.findViewById<Button>(R.id.btn_upload).setOnClickListener {
            startActivity(Intent(activity,UploadInformationActivity::class.java))
        }
    }

    private fun initTab() {
        linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager!!.orientation = LinearLayoutManager.HORIZONTAL
        contentView.findViewById<RecyclerView>(R.id.recyclerView_cat).layoutManager = linearLayoutManager

        catTabAdapter = CatTabAdapter(activity,cats,0)
        catTabAdapter!!.setOnItemClickListener(object : CatTabAdapter.OnItemClickListener{
            // A click highlights the tab, scrolls the strip to it and switches the pager to the
            // same index.
            override fun onItemClick(position: Int) {
                catTabAdapter!!.setSelectIndex(position)
                linearLayoutManager!!.scrollToPosition(position)
                contentView.findViewById<ViewPager>(R.id.viewPager).currentItem = position
            }

        })
        contentView.findViewById<RecyclerView>(R.id.recyclerView_cat).adapter = catTabAdapter
    }

    private fun getCatList() {
        // Fresh lists replace the old ones so a repeated call starts empty. The tab adapter
        // receives the new names only in onFinish.
        cats = ArrayList()
        fragments = ArrayList()
        val params = HashMap<String, String>()
        HttpUtil.post(activity, "mobile/Information/newCatList", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                catArray = JSONArray(data)
                // Each element must have "cat_name" and "cat_id". org.json throws JSONException
                // when either key is missing, and then the lists stop at the element that failed.
                for (i in 0 until catArray!!.length()) {
                    cats.add(catArray!!.getJSONObject(i).getString("cat_name"))
                    fragments.add(InformationListFragment.getInstance(catArray!!.getJSONObject(i).getInt("cat_id")))
                }
            }

            // Whatever the lists hold at this point is used, so with no categories both the tabs
            // and the pager end up empty.
            override fun onFinish() {
                super.onFinish()
                // The user may have left the tabs before the categories arrived
                if (activity == null) return
                catTabAdapter!!.setCats(cats)
                // A limit of size minus one keeps every page alive. For example, 5 categories give
                // a limit of 4, so all five list pages stay loaded while swiping.
                contentView.findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = if(fragments.size>0)fragments.size-1 else 0
                contentView.findViewById<ViewPager>(R.id.viewPager).adapter = MainViewPagerAdapter(childFragmentManager, activity, fragments)
                contentView.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    // Selection follows the scroll position rather than onPageSelected. Position
                    // is the page at the left edge during a swipe, so the highlight updates as
                    // soon as that page changes.
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        catTabAdapter!!.setSelectIndex(position)
                        linearLayoutManager!!.scrollToPosition(position)
                    }

                    override fun onPageSelected(position: Int) {
                    }

                })
            }
        })
    }
}
