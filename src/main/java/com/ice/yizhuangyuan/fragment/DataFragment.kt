/*
 * Shows a pull-to-refresh list of methods or tests for a chosen type, grade and subject category,
 * with a tab row of test types and a search drop-down for tests. Loading is chained: the profile's
 * grade loads that grade's categories, and their arrival loads the list. A popup with three grids
 * holds the user's picks, and only its OK button copies them into the select*Index fields and
 * catArray before reloading. The list, categories and test types stay as raw JSONArrays whose
 * positions match the adapters' rows. Search text posts delayed Handler messages that fetch
 * matches into a ListPopupWindow, and rows open, share or favourite a course.
 */
package com.ice.yizhuangyuan.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.ListPopupWindow
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView

import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.WebViewActivity
import com.ice.yizhuangyuan.adapter.CatTabAdapter
import com.ice.yizhuangyuan.adapter.MethodLvAdapter
import com.ice.yizhuangyuan.adapter.TypeGridAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.ice.yizhuangyuan.view.MyGridView
import com.jcodecraeer.xrecyclerview.ProgressStyle
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.lzy.okgo.OkGo
import com.youth.banner.Banner

import kotlinx.android.synthetic.main.fragment_data.view.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.ArrayList
import java.util.HashMap

@SuppressLint("ValidFragment")
class DataFragment : BaseFragment() {
    /**
     * Icon font loaded from the app's assets, so the triangle and search TextViews draw their
     * glyphs from it.
     */
    private var iconfont: Typeface? = null
    /**
     * Labels for the type grid: index 0 is 方法 and index 1 is 试题, which selectTypeIndex 1 and 2
     * stand for.
     */
    private var types: MutableList<String>? = null
    private var grades: MutableList<String>? = null
    private var cats: MutableList<String>? = null
    /**
     * Names of the test types in tabArray, in the same order, handed to catTabAdapter once the
     * request ends.
     */
    private var tabs: MutableList<String>? = null

    /**
     * Adapter of the main list. It is always handed listArray, so a row position is also an index
     * into listArray.
     */
    internal var methodLvAdapter: MethodLvAdapter? = null

    internal var searchPopupWindow: ListPopupWindow? = null

    /**
     * Type, grade and category chooser, shown under the app bar and dismissed by its OK button or
     * by a touch outside.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Rows of the current list as the server sent them. It is reset to an empty array at the start
     * of each getList.
     */
    internal var listArray: JSONArray? = null
    // Empty until the categories and test types arrive, so reading them before that throws the
    // JSONException that their readers catch.
    internal var catArray: JSONArray? = JSONArray()
    // The categories the popup's grid shows; OK makes them catArray.
    private var chosenCatArray = catArray
    /**
     * Test types, each with an id and a name. The tab selected in catTabAdapter, 0-based, indexes
     * it directly.
     */
    private var tabArray: JSONArray? = JSONArray()
    /**
     * The three indexes are 1-based and subtract 1 to reach grid and array positions. For example,
     * grade 高一 sits at grades index 9, so selectGradeIndex is 10 and the request sends "10". The
     * type index also gives the server type as selectTypeIndex + 1, so methods send 2 and tests
     * send 3.
     */
    internal var selectTypeIndex = 1
    internal var selectGradeIndex = 1
    internal var selectCatIndex = 1

    internal var banner: Banner? = null

    private var catTabAdapter: CatTabAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_data
    }

    private fun initTypeFace() {
        iconfont = Typeface.createFromAsset(activity!!.getAssets(), "iconfont/iconfont.ttf")
        contentView.tv_triangle.setTypeface(iconfont)
        contentView.tv_search.setTypeface(iconfont)
    }

    // Runs the test search for the current search text and shows the matches in a drop-down
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == SEARCH_TEST) {
                // Drops the answer of any earlier search still in flight. Each keystroke schedules
                // its own message, so without this, older and newer answers could both reach the
                // popup.
                OkGo.getInstance().cancelTag(SEARCH_TEST_TAG)
                val params = HashMap<String, String>()
                params["grade"] = selectGradeIndex.toString()
                try {
                    // The subject is the committed category: for selectCatIndex 3 it is the id at
                    // catArray index 2. Before categories arrive the lookup throws and is caught,
                    // and the search is sent without a subject.
                    params["subject"] = catArray!!.getJSONObject(selectCatIndex - 1).getString("id")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                params["keyword"] = contentView.et_search.getText().toString().trim()
                HttpUtil.post(activity, "mobile/information/testSearch", params, SEARCH_TEST_TAG, object : HttpUtil.OnHttpCallBack() {
                    @Throws(JSONException::class)
                    override fun onSuccess(data: String) {
                        val jsonArray = JSONArray(data)
                        // No match hides a drop-down left from an earlier search instead of
                        // showing an empty one.
                        if (jsonArray.length() == 0) {
                            if (searchPopupWindow != null) {
                                if (searchPopupWindow!!.isShowing()) {
                                    searchPopupWindow!!.dismiss()
                                }
                            }
                            return
                        }
                        // Only names go to the ArrayAdapter. The click handler reads the course id
                        // from jsonArray at the same position.
                        val list = ArrayList<String>()
                        for (i in 0 until jsonArray.length()) {
                            try {
                                list.add(jsonArray.getJSONObject(i).getString("course_name"))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                        searchPopupWindow!!.setAdapter(ArrayAdapter<String>(activity!!, android.R.layout.simple_list_item_1, list))
                        searchPopupWindow!!.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        searchPopupWindow!!.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        searchPopupWindow!!.setAnchorView(contentView.ll_search)
                        searchPopupWindow!!.setModal(false)
                        searchPopupWindow!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                                val intent = Intent(activity, WebViewActivity::class.java)
                                val bundle = Bundle()
                                try {
                                    // Search results always open the test page. The search bar is
                                    // only visible when the test type is committed.
                                    bundle.putString("url", "http://www.study-portal.example/web/DataTestContent.html?" +
                                            "user_id=" + SharedPreferenceUtil.init(activity).get("user_id") +
                                            "&id=" + jsonArray.getJSONObject(i).getInt("course_id"))
                                    intent.putExtras(bundle)
                                    startActivity(intent)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                searchPopupWindow!!.dismiss()
                            }
                        })
                        // A drop-down already open is dismissed and shown again, so it is rebuilt
                        // with the new adapter and anchor.
                        if (searchPopupWindow!!.isShowing()) {
                            searchPopupWindow!!.dismiss()
                        }
                        searchPopupWindow!!.show()
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the searches still waiting for their half second and cancels a pending search, so
        // neither touches the popup or views after the fragment is destroyed.
        handler.removeMessages(SEARCH_TEST)
        OkGo.getInstance().cancelTag(SEARCH_TEST_TAG)
    }

    /**
     * Builds the test-type tab row and starts the two independent loads: test types, and the
     * profile that chains on to categories and the list.
     */
    override fun initData() {
        cats = ArrayList()
        // Starts on the empty cats list; getTestType later replaces its contents with the test
        // type names through setCats.
        catTabAdapter = CatTabAdapter(activity, cats, 0)
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        contentView.recyclerView_tab.setLayoutManager(linearLayoutManager)
        // Picking a tab reloads the list, since getList sends that tab's id as test_type for
        // tests.
        catTabAdapter!!.setOnItemClickListener(object : CatTabAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                catTabAdapter!!.setSelectIndex(position)
                getList()
            }
        })
        contentView.recyclerView_tab.setAdapter(catTabAdapter)

        getTestType()
        getUserInfo()
    }

    override fun initView() {
        initTypeFace()

        // Created once and reused by every search; each answer sets its adapter, anchor and click
        // handler again.
        searchPopupWindow = ListPopupWindow(activity!!)

        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        contentView.recyclerView.setLayoutManager(linearLayoutManager)
        contentView.recyclerView.setLoadingMoreProgressStyle(ProgressStyle.SquareSpin)
        contentView.recyclerView.setPullRefreshEnabled(true)
        contentView.recyclerView.setLoadingMoreEnabled(false)
        // Pulling down only reloads the current list; loading more is disabled.
        contentView.recyclerView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                getList()
            }

            override fun onLoadMore() {

            }
        })

        methodLvAdapter = MethodLvAdapter()
        // Each row click looks up the course in listArray by the adapter position, so these
        // handlers read whatever list getList last delivered.
        methodLvAdapter!!.setOnShareClickListener(object : MethodLvAdapter.OnShareClickListener {
            override fun onShareClick(position: Int) {
                try {
                    // The shared link carries only the course id, without user_id, to the page the row opens.
                    MyUtils.showShare(activity, listArray!!.getJSONObject(position).getString("course_name"), "http://www.study-portal.example/web/" + (if (selectTypeIndex == 1) "MethodContent" else "DataTestContent") + ".html?id=" + listArray!!.getJSONObject(position).getInt("course_id"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
        methodLvAdapter!!.setOnItemClickListener(object : MethodLvAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(activity, WebViewActivity::class.java)
                val bundle = Bundle()
                try {
                    // Type 1, methods, opens MethodContent and tests open DataTestContent. Both
                    // pages get the stored user_id and the row's course_id.
                    if (selectTypeIndex == 1) {
                        bundle.putString("url", "http://www.study-portal.example/web/MethodContent.html?" +
                                "user_id=" + SharedPreferenceUtil.init(activity).get("user_id") +
                                "&id=" + listArray!!.getJSONObject(position).getInt("course_id"))
                    } else {
                        bundle.putString("url", "http://www.study-portal.example/web/DataTestContent.html?" +
                                "user_id=" + SharedPreferenceUtil.init(activity).get("user_id") +
                                "&id=" + listArray!!.getJSONObject(position).getInt("course_id"))
                    }
                    intent.putExtras(bundle)
                    startActivity(intent)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
        methodLvAdapter!!.setOnFavoriteClickListener(object : MethodLvAdapter.OnFavoriteClickListener {
            override fun onFavoriteClick(position: Int) {
                val params = HashMap<String, String>()
                try {
                    params["course_id"] = listArray!!.getJSONObject(position).getInt("course_id").toString()
                    params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
                    // Same type code getList sends: 2 for methods and 3 for tests.
                    params["type"] = (selectTypeIndex + 1).toString()
                    HttpUtil.post(activity, "mobile/studyIndex/collect", params, object : HttpUtil.OnHttpCallBack() {
                        @Throws(JSONException::class)
                        override fun onSuccess(data: String) {
                            // The server's answer is parsed as an int and stored as the row's
                            // is_collect, and the whole array is handed back to the adapter so the
                            // row redraws.
                            listArray!!.getJSONObject(position).put("is_collect", Integer.parseInt(data))
                            methodLvAdapter!!.setJsonArray(listArray)
                        }
                    })
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
        contentView.recyclerView.setAdapter(methodLvAdapter)

        // The type and grade lists are fixed, so their positions are the committed 1-based indexes
        // minus 1.
        types = ArrayList()
        types!!.add("方法")
        types!!.add("试题")
        contentView.tv_type.setText("方法")

        grades = ArrayList()
        grades!!.add("一年级")
        grades!!.add("二年级")
        grades!!.add("三年级")
        grades!!.add("四年级")
        grades!!.add("五年级")
        grades!!.add("六年级")
        grades!!.add("七年级")
        grades!!.add("八年级")
        grades!!.add("九年级")
        grades!!.add("高一")
        grades!!.add("高二")
        grades!!.add("高三")
        contentView.tv_grade.setText("一年级")

        val popupView = LayoutInflater.from(activity).inflate(R.layout.popup_choose_type, contentView.ll_parent, false)
        val popupGvType = popupView.findViewById<MyGridView>(R.id.popup_gv_type)
        // The grid adapters keep the user's pending pick. OK copies it into the select*Index
        // fields, and reopening the popup resets it from them.
        val typeGridAdapter = TypeGridAdapter(types, selectTypeIndex - 1)
        popupGvType.setAdapter(typeGridAdapter)
        popupGvType.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                typeGridAdapter.setSelectIndex(i)
            }
        })

        val popupGvGrade = popupView.findViewById<MyGridView>(R.id.popup_gv_grade)
        val gradeGridAdapter = TypeGridAdapter(grades, selectGradeIndex - 1)
        popupGvGrade.setAdapter(gradeGridAdapter)
        popupGvGrade.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                gradeGridAdapter.setSelectIndex(i)
                // Picking a grade reloads the grid's categories at once, through the overload that
                // does not fetch the list. Only OK makes them the current ones.
                getCatList(i + 1, false)
            }
        })

        val popupTvCat = popupView.findViewById<TextView>(R.id.popup_tv_cat)
        popupTvCat.setVisibility(View.VISIBLE)
        val popupGvCat = popupView.findViewById<MyGridView>(R.id.popup_gv_cat)
        popupGvCat.setVisibility(View.VISIBLE)
        val list: MutableList<String> = ArrayList()
        // Starts empty. Both getCatList overloads fill it with the category names when their
        // request ends.
        catGridAdapter = TypeGridAdapter(list, 0)
        popupGvCat.setAdapter(catGridAdapter)
        popupGvCat.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                catGridAdapter!!.setSelectIndex(i)
            }
        })

        val popupBtnOk = popupView.findViewById<Button>(R.id.popup_btn_ok)
        popupBtnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Grid index 0 is 方法. Methods have neither search nor test-type tabs, so both are
                // hidden.
                if (typeGridAdapter.getSelectIndex() == 0) {
                    contentView.ll_search.setVisibility(View.GONE)
                    contentView.recyclerView_tab.setVisibility(View.GONE)
                } else {
                    contentView.ll_search.setVisibility(View.VISIBLE)
                    contentView.recyclerView_tab.setVisibility(View.VISIBLE)
                }
                contentView.tv_type.setText(types!![typeGridAdapter.getSelectIndex()])
                contentView.tv_grade.setText(grades!![gradeGridAdapter.getSelectIndex()])
                // cats holds the names of chosenCatArray, the grid's categories. While they are
                // still loading, or failed to load, the category stays as it was.
                if (catGridAdapter!!.getSelectIndex() < cats!!.size) {
                    contentView.tv_cat.setText(cats!![catGridAdapter!!.getSelectIndex()])
                    catArray = chosenCatArray
                    selectCatIndex = catGridAdapter!!.getSelectIndex() + 1
                }
                // Type and grade are committed on every OK, even when the category could not be.
                selectTypeIndex = typeGridAdapter.getSelectIndex() + 1
                selectGradeIndex = gradeGridAdapter.getSelectIndex() + 1
                getList()
                popupWindow!!.dismiss()
            }
        })

        val displayMetrics = DisplayMetrics()
        val windowManager = activity!!.getWindowManager()
        windowManager.getDefaultDisplay().getMetrics(displayMetrics)
        val heightPixels = displayMetrics.heightPixels
        // The popup is 60% of the screen height: on a 1920 px tall display that is 1152 px. The
        // last argument makes it focusable, so a touch outside dismisses it.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, (heightPixels * 0.6).toInt(), true)
        popupWindow!!.setTouchable(true)
        popupWindow!!.setBackgroundDrawable(activity!!.getResources().getDrawable(R.drawable.popup_bg_white))
        // rl_bg is the backdrop shown while the popup is open; every dismissal, by OK or by an
        // outside touch, hides it.
        popupWindow!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                contentView.rl_bg.setVisibility(View.GONE)
            }
        })

        contentView.ll_choose_type.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Resets the grids to the committed picks, so a pick left without OK is discarded
                // on reopening.
                typeGridAdapter.setSelectIndex(selectTypeIndex - 1)
                // A grade picked last time without OK left its categories in the grid
                if (chosenCatArray !== catArray) getCatList(selectGradeIndex, false)
                gradeGridAdapter.setSelectIndex(selectGradeIndex - 1)
                // Runs after any reload above has set the category grid to 0, so the grid shows
                // the committed category. It stays so until that reload's answer arrives.
                catGridAdapter!!.setSelectIndex(selectCatIndex - 1)
                popupWindow!!.showAsDropDown(contentView.ll_appBar, 0, 0)
                contentView.rl_bg.setVisibility(View.VISIBLE)
            }
        })

        contentView.et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Each text change schedules one search half a second later without removing those
                // already queued. handleMessage reads the text at the time it runs.
                handler.sendEmptyMessageDelayed(SEARCH_TEST, 500)
            }
        })
    }

    /**
     * Reads the user's grade from the profile and makes it the committed grade. This starts the
     * chain that loads categories and then the list.
     */
    private fun getUserInfo() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        HttpUtil.post(activity, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            @Throws(JSONException::class)
            override fun onSuccess(data: String) {
                // The user may have left the tabs before the profile arrived
                if (activity == null) return
                val jsonObject = JSONObject(data)
                // The server grade is 1-based like selectGradeIndex, so grade 1 labels the field
                // 一年级.
                selectGradeIndex = jsonObject.getInt("grade")
                contentView.tv_grade.setText(grades!![selectGradeIndex - 1])
                // Zero makes getCatList use the grade just stored in selectGradeIndex.
                getCatList(0)
            }
        })
    }

    /**
     * Category grid inside the popup. It is only reassigned in initView, and both getCatList
     * overloads fill it from cats in onFinish, so initView must have run by the time a request
     * ends.
     */
    private var catGridAdapter: TypeGridAdapter? = null

    /**
     * Loads the categories for a grade and commits them at once: the first category becomes
     * current, and the list is reloaded.
     */
    private fun getCatList(grade: Int) {
        // Clearing cats first makes OK keep the old category until the answer arrives, since the
        // grid index is no longer below cats.size.
        cats = ArrayList()
        selectCatIndex = 1
        val params = HashMap<String, String>()
        params["grade"] = selectGradeIndex.toString()
        if (grade > 0) {
            params["grade"] = grade.toString()
        }
        // onFinish pushes cats to the grid however the request ends. When onSuccess did not fill
        // it, the grid is left empty.
        HttpUtil.post(activity, "mobile/studyIndex/subjectList", params, object : HttpUtil.OnHttpCallBack() {
            override fun onFinish() {
                super.onFinish()
                catGridAdapter!!.setList(cats)
            }

            @Throws(JSONException::class)
            override fun onSuccess(data: String) {
                if (activity == null) return
                // Both fields point to the same array. The !== check on the chooser then sees
                // nothing pending until a grade is tapped in the popup.
                catArray = JSONArray(data)
                chosenCatArray = catArray
                // The first category is shown because selectCatIndex was set back to 1 above.
                contentView.tv_cat.setText(catArray!!.getJSONObject(0).getString("name"))
                for (i in 0 until catArray!!.length()) {
                    cats!!.add(catArray!!.getJSONObject(i).getString("name"))
                }
                // The list is only reloaded after the categories are in, since getList reads the
                // subject id from catArray.
                getList()
            }
        })
    }

    /**
     * Same request as getCatList(grade) but it only fills the popup's grid and chosenCatArray,
     * starting on the first category. It is used while the user is still choosing in the popup.
     */
    private fun getCatList(grade: Int, isLoad: Boolean) {
        cats = ArrayList()
        // The pending category goes back to the first one, since the old position may not exist
        // among the new grade's categories.
        catGridAdapter!!.setSelectIndex(0)
        val params = HashMap<String, String>()
        params["grade"] = selectGradeIndex.toString()
        if (grade > 0) {
            params["grade"] = grade.toString()
        }
        HttpUtil.post(activity, "mobile/studyIndex/subjectList", params, object : HttpUtil.OnHttpCallBack() {
            override fun onFinish() {
                super.onFinish()
                catGridAdapter!!.setList(cats)
            }

            @Throws(JSONException::class)
            override fun onSuccess(data: String) {
                chosenCatArray = JSONArray(data)
                // Refilled from this answer alone, so the answers of two quick grade taps do not mix
                cats = ArrayList()
                for (i in 0 until chosenCatArray!!.length()) {
                    cats!!.add(chosenCatArray!!.getJSONObject(i).getString("name"))
                }
            }
        })
    }

    /**
     * Reloads the list for the committed type, grade category and, for tests, the selected
     * test-type tab.
     */
    private fun getList() {
        // Cleared before the request, so if it fails onFinish shows an empty list.
        listArray = JSONArray()
        val params = HashMap<String, String>()
        params["type"] = (selectTypeIndex + 1).toString()
        params["user_id"] = SharedPreferenceUtil.init(activity).get("user_id")
        try {
            params["subject"] = catArray!!.getJSONObject(selectCatIndex - 1).getString("id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Server type 3 means tests, the only type that is filtered by the test-type tab.
        if (selectTypeIndex + 1 == 3) {
            try {
                // Before test types arrive, tabArray is empty, so this throws and is caught, and
                // the request goes out without test_type.
                params["test_type"] = tabArray!!.getJSONObject(catTabAdapter!!.getSelectIndex()).getInt("id").toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        HttpUtil.post(activity, "mobile/Information/index", params, object : HttpUtil.OnHttpCallBack() {
            @Throws(JSONException::class)
            override fun onSuccess(data: String) {
                listArray = JSONArray(data)
            }

            // The list and the pull-to-refresh indicator are updated here, so they settle whether
            // the request succeeded or not.
            override fun onFinish() {
                super.onFinish()
                methodLvAdapter!!.setJsonArray(listArray)
                contentView.recyclerView.refreshComplete()
            }
        })
    }

    /**
     * Fetches the test-type tabs once. Their names go to catTabAdapter, and tabArray keeps the ids
     * that getList sends.
     */
    private fun getTestType() {
        tabs = ArrayList()
        HttpUtil.post(activity, "mobile/Information/catList", HashMap(), object : HttpUtil.OnHttpCallBack() {
            @Throws(JSONException::class)
            override fun onSuccess(data: String) {
                tabArray = JSONArray(data)
                for (i in 0 until tabArray!!.length()) {
                    tabs!!.add(tabArray!!.getJSONObject(i).getString("name"))
                }
            }

            // Sets the tabs even when the request fails, in which case the tab row stays empty.
            override fun onFinish() {
                super.onFinish()
                catTabAdapter!!.setCats(tabs)
            }
        })
    }

    /**
     * SEARCH_TEST is the Handler message code for a pending search, and SEARCH_TEST_TAG is the
     * OkGo tag used to cancel search requests still in flight.
     */
    companion object {
        private const val SEARCH_TEST = 0
        private const val SEARCH_TEST_TAG = "search_test_tag"
    }
}
