/*
 * Shows a sideways row of category tabs above a ViewPager of MainChildFragment pages, with a popup
 * for choosing a question type and a school grade. initData sets up the tab list and then fetches
 * the user profile. That callback labels the grade and calls getCatList, which posts the grade
 * code and rebuilds the tabs and pages from the JSON array it gets back. Confirming the popup
 * saves the new type and grade and calls getCatList again. Tapping a tab moves the pager and
 * scrolling the pager moves the tab highlight, so the tab list and the fragment list must stay in
 * the same order.
 */
package com.ice.yizhuangyuan.fragment

import android.graphics.Typeface
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.adapter.CatTabAdapter
import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.adapter.TypeGridAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.ice.yizhuangyuan.view.MyGridView

import org.json.JSONArray

class MainFragment : BaseFragment() {

    /**
     * getCatList replaces cats and fragments with new lists rather than clearing them. Entry i of
     * each list describes the same category, so a tab position is also a page index.
     */
    private var cats: MutableList<String> = ArrayList()
    private var fragments: MutableList<Fragment> = ArrayList()
    /**
     * types and grades are created in initView, and both the popup and getUserInfo index into
     * them, so initView must run before either one.
     */
    lateinit var types: MutableList<String>
    lateinit var grades: MutableList<String>
    // Grade codes start at 13; list positions are offset by that value
    var selectGradeIndex = 13
    lateinit private var iconfont: Typeface
    lateinit var catTabAdapter: CatTabAdapter
    lateinit var popupWindow: PopupWindow
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var catList: JSONArray

    /**
     * The font is applied only to tv_triangle, so that view's text is drawn as a glyph from the
     * bundled icon font.
     */
    private fun initTypeFace() {
        iconfont = Typeface.createFromAsset(activity!!.assets, "iconfont/iconfont.ttf")
        contentView.findViewById<TextView>(R.id.tv_triangle).typeface = iconfont
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main
    }

    override fun initView() {
        // Resets to the first type each time the view is built. selectTypeIndex counts from 1, so
        // 1 means types[0], "题型".
        selectTypeIndex = 1
        initTypeFace()
        types = ArrayList()
        types.add("题型")
        types.add("考点")
        contentView.findViewById<TextView>(R.id.tv_type).text = "题型"
        grades = ArrayList()
        grades.add("小学")
        grades.add("初中")
        grades.add("高中")
        contentView.findViewById<TextView>(R.id.tv_grade).text = "小学"
        contentView.findViewById<LinearLayout>(R.id.ll_choose_type).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The popup is inflated afresh on each tap, and its grids start from the
                // selections that were last confirmed.
                val popupView = LayoutInflater.from(activity).inflate(R.layout.popup_choose_type, contentView.findViewById<LinearLayout>(R.id.ll_parent), false)
                val popupGvType = popupView.findViewById<MyGridView>(R.id.popup_gv_type)
                val typeGridAdapter = TypeGridAdapter(types, selectTypeIndex - 1)
                popupGvType.adapter = typeGridAdapter
                // A grid tap only moves the adapter's highlight. Nothing is saved until OK is
                // pressed, so dismissing the popup any other way discards the choice.
                popupGvType.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        typeGridAdapter.selectIndex = position
                    }
                }
                val popupGvGrade = popupView.findViewById<MyGridView>(R.id.popup_gv_grade)
                // Turns the stored grade code back into a list position; for example, 14 becomes
                // 1, "初中".
                val gradeGridAdapter = TypeGridAdapter(grades, selectGradeIndex-13)
                popupGvGrade.adapter = gradeGridAdapter
                popupGvGrade.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        gradeGridAdapter.selectIndex = position
                    }
                }
                val popupBtnOk = popupView.findViewById<Button>(R.id.popup_btn_ok)
                popupBtnOk.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        contentView.findViewById<TextView>(R.id.tv_type).text = types[typeGridAdapter.selectIndex]
                        contentView.findViewById<TextView>(R.id.tv_grade).text = grades[gradeGridAdapter.selectIndex]
                        selectTypeIndex = typeGridAdapter.selectIndex + 1
                        // Example: choosing grid position 2, "高中", stores 15, which getCatList
                        // then sends as the grade parameter.
                        selectGradeIndex = gradeGridAdapter.selectIndex + 13
                        popupWindow.dismiss()
                        // The category list is reloaded for the newly stored grade once the popup
                        // has closed.
                        getCatList()
                    }
                })

                // The last argument makes the popup focusable, so touching outside it or pressing
                // back can dismiss it, and that fires the dismiss listener below.
                popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                popupWindow.isTouchable = true
                popupWindow.setBackgroundDrawable(activity!!.resources.getDrawable(R.drawable.popup_bg_white))
                popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
                    override fun onDismiss() {
                        contentView.findViewById<RelativeLayout>(R.id.rl_bg).visibility = View.GONE
                    }

                })
                // rl_bg is shown together with the popup and hidden by the dismiss listener, so it
                // is visible only while the popup is open.
                popupWindow.showAsDropDown(contentView.findViewById(R.id.view_top_indicator), 0, 0)
                contentView.findViewById<RelativeLayout>(R.id.rl_bg).visibility = View.VISIBLE
            }

        })
    }

    override fun initData() {
        catTabAdapter = CatTabAdapter(activity, cats, 0)
        linearLayoutManager = LinearLayoutManager(activity)
        // The horizontal layout lets the tab strip scroll sideways, and the scrollToPosition calls
        // in both listeners keep the selected tab on screen.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        contentView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        catTabAdapter.setOnItemClickListener(object : CatTabAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                catTabAdapter.selectIndex = position
                linearLayoutManager.scrollToPosition(position)
                contentView.findViewById<ViewPager>(R.id.viewPager).currentItem = position
            }
        })

        contentView.findViewById<RecyclerView>(R.id.recyclerView).adapter = catTabAdapter

        // Categories are not fetched here; they load once the profile request succeeds.
        getUserInfo()
    }

    /**
     * Sends the grade code and, on success, expects a JSON array of objects that each have a
     * "name" and an "id".
     */
    fun getCatList() {
        // New lists are assigned before the request is made, so the adapters set in onFinish
        // receive these new instances rather than the previous ones.
        cats = ArrayList()
        fragments = ArrayList()
        var params = HashMap<String, String>()
        params["grade"] = "" + selectGradeIndex
        HttpUtil.post(activity, "mobile/studyIndex/subjectList", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                catList = JSONArray(data)

                // An empty array gives the range 0..-1, which runs no iterations.
                for (i in 0..catList.length() - 1) {
                    cats.add(catList.getJSONObject(i).getString("name"))
                    // Each category's id becomes the argument passed to its page fragment.
                    val mainChildFragment = MainChildFragment.getInstance(catList.getJSONObject(i).getInt("id"))
                    fragments.add(mainChildFragment)
                }
            }

            override fun onFinish() {
                super.onFinish()
                // The fragment may be detached by the time the response arrives. Without this
                // check, contentView and childFragmentManager could be used while there is no
                // activity.
                if (activity == null) return
                catTabAdapter.setCats(cats)
                // The offscreen page limit is set to the page count, so pages stay in memory once
                // created; an empty list passes 0.
                contentView.findViewById<ViewPager>(R.id.viewPager).setOffscreenPageLimit(fragments.size.takeIf { it > 0 } ?: 0)
                // This is true only when an adapter was set by an earlier load, that is, on every
                // reload after the first.
                if (contentView.findViewById<ViewPager>(R.id.viewPager).adapter != null){
                    // Drop the fragments cached by the child fragment manager so the new adapter starts clean
                    val aClass = childFragmentManager::class.java
                    try {
                        // The catch blocks only print the stack trace, so if a field is missing
                        // the reload goes on with the manager's lists left as they were.
                        val mAddedField = aClass.getDeclaredField("mAdded")
                        mAddedField.isAccessible = true
                        val mAdded = mAddedField.get(childFragmentManager) as ArrayList<*>
                        mAdded.clear()
                        val mActiveField = aClass.getDeclaredField("mActive")
                        mActiveField.isAccessible = true
                        val mActive = mActiveField.get(childFragmentManager) as SparseArray<*>
                        mActive.clear()
                    } catch (e: NoSuchFieldException) {
                        e.printStackTrace()
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    }
                }

                // A new adapter is built on every load.
                contentView.findViewById<ViewPager>(R.id.viewPager).adapter = MainViewPagerAdapter(childFragmentManager, activity, fragments)
                contentView.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    // During a drag, position is the page at the left edge, so the tab highlight
                    // follows the pages as they move.
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        catTabAdapter.selectIndex = position
                        linearLayoutManager.scrollToPosition(position)
                    }

                    override fun onPageSelected(position: Int) {
                    }
                })


            }
        })
    }

    private fun getUserInfo() {
        var params = HashMap<String, String>()
        // The stored user id is sent exactly as it was saved.
        params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        HttpUtil.post(activity, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                // The user may have left the tabs before the profile arrived
                if (activity == null) return
                // The response body is not read. The grade label is reset from the current code;
                // for example, the default 13 shows grades[0], "小学".
                contentView.findViewById<TextView>(R.id.tv_grade).text = grades[selectGradeIndex - 13]
                getCatList()
            }
        })
    }

    companion object {
        /**
         * Because it lives in the companion object, this value is shared by every MainFragment
         * instance and outlasts any single fragment while the process lives. initView sets it back
         * to 1.
         */
        var selectTypeIndex = 1
    }
}
