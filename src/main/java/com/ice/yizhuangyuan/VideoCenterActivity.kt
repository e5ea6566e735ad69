/*
 * Shows a video screen where the user picks a grade and then browses that grade's categories,
 * which appear as a horizontal tab strip above a ViewPager of child fragments. On start it fetches
 * the grades, shows the first one and loads its categories. Picking another grade in the dropdown
 * popup loads that grade's categories instead. Each load rebuilds the tab adapter, the fragment
 * list and the pager adapter. Tapping a tab moves the pager, and swiping the pager highlights and
 * scrolls to the matching tab.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.adapter.TypeGridAdapter
import com.ice.yizhuangyuan.adapter.VideoCatAdapter
import com.ice.yizhuangyuan.fragment.VideoCenterChildFragment
import com.ice.yizhuangyuan.utils.HttpUtil
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo

import kotlinx.android.synthetic.main.activity_video_center.*
import kotlinx.android.synthetic.main.popup_choose_type.view.*

import org.json.JSONArray

class VideoCenterActivity : BaseActivity() {

    /**
     * Raw grade objects, each read for "id" and "nianjiname". The array stays empty until getGrade
     * succeeds.
     */
    var gradeJsonArray = JSONArray()
    /**
     * Grade names in the same order as gradeJsonArray, so a grid position picked in the popup
     * indexes straight into gradeJsonArray.
     */
    private var grades = arrayListOf<String>()
    private lateinit var popupWindow: PopupWindow
    private lateinit var videoCatAdapter: VideoCatAdapter
    /**
     * Replaced by a new list at the start of every getCat call. Each request's callback keeps the
     * list that was current when that callback was created.
     */
    private var fragments = arrayListOf<Fragment>()
    private lateinit var catLinearLayoutManager: LinearLayoutManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_center)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener { finish() }
        // Builds a new popup on every tap. Its grade grid starts at index 0 each time, not at the
        // grade shown in tv_grade.
        ll_choose_grade.setOnClickListener {
            val popupView = LayoutInflater.from(this).inflate(R.layout.popup_choose_type, ll_parent, false)
            popupView.tv_type.visibility = View.GONE
            popupView.popup_gv_type.visibility = View.GONE
            popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            popupWindow.isTouchable = true
            val gradeGridAdapter = TypeGridAdapter(grades, 0)
            popupView.popup_gv_grade.adapter = gradeGridAdapter
            popupView.popup_gv_grade.setOnItemClickListener { _, _, position, _ ->
                gradeGridAdapter.setSelectIndex(position)
            }
            popupWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.popup_bg_white))
            popupView.popup_btn_ok.setOnClickListener {
                popupWindow.dismiss()
                // With no grades loaded (yet) there is nothing to choose.
                if (gradeJsonArray.length() == 0) return@setOnClickListener
                getCat(gradeJsonArray.getJSONObject(gradeGridAdapter.getSelectIndex()).getInt("id"))
                tv_grade.text = gradeJsonArray.getJSONObject(gradeGridAdapter.getSelectIndex()).getString("nianjiname")
            }
            // rl_bg is shown together with the popup and hidden again however the popup closes.
            popupWindow.setOnDismissListener {
                rl_bg!!.visibility = View.GONE
            }
            popupWindow.showAsDropDown(ll_tab, 0, 0)
            rl_bg.visibility = View.VISIBLE
        }

        catLinearLayoutManager = LinearLayoutManager(this)
        catLinearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView_cat.layoutManager = catLinearLayoutManager
        // Starts empty; getCat fills it through setJsonArray. A tab position maps directly to a
        // page index because tabs and pages are built from the same array in the same order.
        videoCatAdapter = VideoCatAdapter(jsonArray = JSONArray())
        videoCatAdapter.setOnItemClickListener {
            viewPager.currentItem = it
        }
        videoCatAdapter.setSelectIndex(0)
        recyclerView_cat.adapter = videoCatAdapter

        getGrade()

    }

    private fun getGrade() {
        HttpUtil.post(this, "mobile/Fenlei/selefl", hashMapOf(), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                // grades is only appended to, never cleared, so it lines up with gradeJsonArray
                // only as long as getGrade runs once, as it does from initView.
                gradeJsonArray = JSONArray(data)
                tv_grade.text = gradeJsonArray.getJSONObject(0).getString("nianjiname")
                getCat(gradeJsonArray.getJSONObject(0).getInt("id"))
                for (index in 0 until gradeJsonArray.length()) {
                    grades.add(gradeJsonArray.getJSONObject(index).getString("nianjiname"))
                }
            }
        })
    }

    fun getCat(id: Int) {
        // A fresh list, so the next grade's fragments are not appended to the previous grade's.
        fragments = arrayListOf()
        HttpUtil.post(this, "mobile/Fenlei/selepd", hashMapOf("id" to id.toString()),
                object : HttpUtil.OnHttpCallBack() {
                    var jsonArray = JSONArray()
                    // This request's own list: another grade's request in flight fills its own.
                    val fragments = this@VideoCenterActivity.fragments
                    override fun onSuccess(data: String?) {
                        jsonArray = JSONArray(data)
                    }

                    // onFinish reads jsonArray. If onSuccess did not run, jsonArray is still the
                    // empty array from construction, so the strip and the pager are emptied.
                    override fun onFinish() {
                        super.onFinish()
                        videoCatAdapter.setJsonArray(jsonArray)
                        for (index in 0 until jsonArray.length()) {
                            fragments.add(VideoCenterChildFragment.getInstance(jsonArray.getJSONObject(index).getInt("id")))
                        }
                        // Keeps every category page alive. With 5 categories the limit is 5, so
                        // swiping never destroys a child fragment. Both branches yield
                        // fragments.size.
                        viewPager.offscreenPageLimit = if (fragments.size > 0) fragments.size else 0
                        if (viewPager.adapter != null) {
                            // Drop the fragments the manager still holds so the new adapter creates fresh ones
                            val cls = supportFragmentManager.javaClass
                            // getDeclaredField looks only at fields declared by the runtime class
                            // itself. Only the two reflection exceptions are caught and printed,
                            // and the new adapter is set afterwards either way.
                            try {
                                var field = cls.getDeclaredField("mAdded")
                                field.isAccessible = true
                                val addedFragments = field.get(supportFragmentManager) as ArrayList<*>
                                addedFragments.clear()

                                field = cls.getDeclaredField("mActive")
                                field.isAccessible = true
                                val activeFragments = field.get(supportFragmentManager) as SparseArray<*>
                                activeFragments.clear()
                            } catch (e: NoSuchFieldException) {
                                e.printStackTrace()
                            } catch (e: IllegalAccessException) {
                                e.printStackTrace()
                            }

                        }
                        viewPager.adapter = MainViewPagerAdapter(supportFragmentManager, this@VideoCenterActivity, fragments)
                        // Without this, every grade change would add one more listener.
                        viewPager.clearOnPageChangeListeners()
                        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageScrollStateChanged(p0: Int) {
                            }

                            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

                            }

                            // Mirrors the tab click: swiping to a page scrolls its tab into view
                            // and highlights it.
                            override fun onPageSelected(position: Int) {
                                catLinearLayoutManager.scrollToPosition(position)
                                videoCatAdapter.setSelectIndex(position)
                            }

                        })
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each HttpUtil.post above receives this activity as its first argument. cancelTag(this)
        // cancels the OkGo requests tagged with this activity.
        OkGo.getInstance().cancelTag(this)
    }

}
