/*
 * Shows the classroom tabs: it loads the grade list from the server, then loads the categories of
 * one grade and builds a ViewPager whose pages are a featured page, one page per category and a
 * public page. A horizontal category strip stays in step with the pager in both directions. The
 * city label is filled from a one-shot Baidu location fix, or from a province/city picker whose
 * data is parsed from a bundled JSON file on a worker thread that reports back through mHandler.
 * Both city sources post a City event on EventBus. Picking a grade in the popup calls getCat
 * again, which rebuilds every page.
 */
package com.ice.yizhuangyuan.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.google.gson.Gson
import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.SearchActivity
import com.ice.yizhuangyuan.adapter.CatAdapter
import com.ice.yizhuangyuan.adapter.MainViewPagerAdapter
import com.ice.yizhuangyuan.adapter.TypeGridAdapter
import com.ice.yizhuangyuan.bean.City
import com.ice.yizhuangyuan.bean.JsonBean
import com.ice.yizhuangyuan.utils.GetJsonDataUtil
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.view.MyGridView
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.fragment_class_room.view.*
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray

/**
 * 课堂模块 主界面 viewpager
 */
class ClassRoomFragment : BaseFragment() {


    /**
     * Created in initView; getCat's callback writes into it, so initView must have run before any
     * category answer arrives.
     */
    private lateinit var catAdapter: CatAdapter

    private lateinit var catLinearLayoutManager: LinearLayoutManager

    /**
     * Becomes true once the province data is parsed; later taps on the city label open the picker
     * at once instead of parsing again.
     */
    private var isLoaded = false

    private lateinit var locationClient: LocationClient

    /**
     * The worker thread that parses the province file; once it is set, further MSG_LOAD_DATA
     * messages start no second thread.
     */
    private var thread: Thread? = null

    /**
     * Server grade list, empty until getGrade succeeds; its indexes match grades and the positions
     * in the popup grid.
     */
    private var gradeJsonArray = JSONArray()

    /**
     * Codes for mHandler: MSG_LOAD_DATA starts parsing, and the other two report the parse result.
     */
    companion object {
        private const val MSG_LOAD_DATA = 0x0001
        private const val MSG_LOAD_SUCCESS = 0x0002
        private const val MSG_LOAD_FAILED = 0x0003
    }

    /**
     * 获取城市
     */
    fun getCity() : String{
        // Returns the label text, which is "province city" after a location fix or a picker
        // choice, or the layout's own text before either.
        return contentView.tv_city.text.toString()
    }

    override fun initData() {
        getGrade()
    }

    /**
     * 获取年级
     */
    private fun getGrade() {
        // Sends no parameters; on success, the first grade is shown and its categories are loaded
        // right away.
        HttpUtil.post(activity as Activity, "mobile/Fenlei/selefl", HashMap(), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                // The user may have left the tabs before the grades arrived
                if (activity == null) return
                gradeJsonArray = JSONArray(data)
                contentView.tv_grade.text = gradeJsonArray.getJSONObject(0).getString("nianjiname")
                getCat(gradeJsonArray.getJSONObject(0).getInt("id"))

                // Names are added in server order, so a grid position in the popup is also an
                // index into gradeJsonArray.
                for (i in 0 until gradeJsonArray.length()) {
                    grades.add(gradeJsonArray.getJSONObject(i).getString("nianjiname"))
                }
            }
        })
    }

    /**
     * 根据年级获取分类
     */
    fun getCat(id : Int){

        //先清空
        fragments = ArrayList()

        var params = HashMap<String, String>()
        // The grade id selects which categories the server returns.
        params["id"] = id.toString()
        HttpUtil.post(activity as Activity, "mobile/Fenlei/selepd", params, object : HttpUtil.OnHttpCallBack() {

            // The answer is kept here so that onFinish can build pages even when onSuccess never
            // ran; in that case the array is empty and only the two fixed pages are built.
            private var jsonArray = JSONArray()

            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                if (activity == null) return

                // Strip positions are used directly as pager positions (see onPageSelected and
                // CatClickHandler), so the strip must list items in page order: featured,
                // categories, then public.
                catAdapter.jsonArray = jsonArray

                // Each answer builds its own pages, so overlapping requests do not mix theirs
                fragments = ArrayList()
                //精选课堂
                fragments.add(JingXuanClassRoomFragment())
                //各分类
                for (i in 0 until jsonArray.length()) {
                    // Example: categories with ids 5 and 8 give four pages: featured, child(5),
                    // child(8), public.
                    fragments.add(ClassRoomChildFragment.getInstance(jsonArray.getJSONObject(i).getInt("id")))
                }
                //大众课堂
                fragments.add(DaZhongClassRoomFragment())

                // fragments always holds at least the two fixed pages, so the limit equals the
                // page count and every page stays alive.
                contentView.viewPager.offscreenPageLimit =
                    if (fragments.size > 0) fragments.size else 0

                //通过反射拿到childFragmentManager中已添加和活动的fragment集合
               if (contentView.viewPager.adapter != null) {
                   //清除其中所有的数据
                   val clas = childFragmentManager.javaClass
                   // Only on the second and later builds, when an adapter already exists. Clearing
                   // the manager's private added and active collections by reflection drops the
                   // previous grade's fragments before the new adapter is set. If either field is
                   // not found, the error is printed and the adapter is replaced anyway.
                   try {
                       var f = clas.getDeclaredField("mAdded")
                       f.isAccessible = true
                       var list = f.get(childFragmentManager) as ArrayList<*>
                       list.clear()

                       f = clas.getDeclaredField("mActive")
                       f.isAccessible = true
                       var sparseArray = f.get(childFragmentManager) as SparseArray<*>
                       sparseArray.clear()

                   } catch (noSuchFieldException: NoSuchFieldException) {
                       noSuchFieldException.printStackTrace()
                   } catch (illegalAccessException: IllegalAccessException) {
                       illegalAccessException.printStackTrace()
                   }

               }

                // A new adapter is created each time, so the pager restarts from the new page
                // list.
                contentView.viewPager.adapter = MainViewPagerAdapter(childFragmentManager, activity as Context, fragments)

                // One listener, however many times the grade changes
                contentView.viewPager.clearOnPageChangeListeners()
                contentView.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {

                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    // Highlights the matching strip item and scrolls it into view.
                    override fun onPageSelected(position: Int) {
                        catAdapter.selectIndex = position
                        contentView.recyclerView_cat.smoothScrollToPosition(position)
                    }
                })
            }
        })
    }

    /**
     * Created with the fragment on the main thread, so messages sent from the parse thread are
     * handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_LOAD_DATA -> {
                    if (thread == null) {//如果已创建就不再重新创建子线程了

                        Toast.makeText(getActivity(), "解析数据", Toast.LENGTH_SHORT).show()
                        // 写子线程中的操作,解析省市区数据
                        thread = Thread { initJsonData() }

                        thread!!.start()
                    }
                }

                // Sent by initJsonData from the worker thread; the picker opens as soon as parsing
                // ends, and both option lists are logged as JSON.
                MSG_LOAD_SUCCESS -> {
                    Toast.makeText(getActivity(), "解析完成", Toast.LENGTH_SHORT).show()
                    isLoaded = true
                    showPickerView()
                    Logger.w(Gson().toJson(options1Items))
                    Logger.w(Gson().toJson(options2Items))
                }

                // Sent by parseData when the file cannot be parsed.
                MSG_LOAD_FAILED -> Toast.makeText(getActivity(), "Parse Failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Options1Items holds the provinces. Options2Items holds, at the same index, that province's
     * city names; it is the second level of the picker.
     */
    private var options1Items: List<JsonBean> = ArrayList()
    private val options2Items = ArrayList<ArrayList<String>>()
    private val locationClientOption = LocationClientOption()
    /**
     * The last picked province and city, used only to preselect the picker; the location listener
     * does not change them.
     */
    private var province = "北京市"
    private var city = "北京市"
    override fun initView() {
        // The first tap starts parsing and then shows the picker when parsing succeeds.
        contentView.tv_city.setOnClickListener {
            if (isLoaded) {
                showPickerView()
            } else {
                mHandler.sendEmptyMessage(MSG_LOAD_DATA)
            }
        }

        // Uses the application context so the client is not tied to the activity. High accuracy
        // mode, bd09ll coordinates and address data are needed because getCity and getProvince
        // come from the address.
        locationClient = LocationClient(activity!!.applicationContext)
        locationClient.registerLocationListener(bdAbstractLocationListener) //注册定位监听接口
        //配置参数
        locationClientOption.locationMode =
            LocationClientOption.LocationMode.Hight_Accuracy //设置定位模式，高精度
        locationClientOption.coorType = "bd09ll" //设置返回的定位结果坐标系
        locationClientOption.isNeedAddress = true //设置需要地址信息
        // With 0, the client takes a single fix.
        locationClientOption.scanSpan = 0 //设置发起定位请求的间隔，int类型，单位ms
        locationClient.locOption = locationClientOption //设置定位参数
        locationClient.start() //启动定位

        contentView.iv_search.setOnClickListener {
            startActivity(Intent(activity as Context, SearchActivity::class.java))
        }

        contentView.ll_choose_grade.setOnClickListener {

            val popupView = LayoutInflater.from(activity as Context).inflate(
                R.layout.popup_choose_type, contentView.ll_parent, false
            )

            // Hides the type section so that the popup offers only the grade grid.
            popupView.findViewById<TextView>(R.id.tv_type).visibility = View.GONE
            popupView.findViewById<MyGridView>(R.id.popup_gv_type).visibility = View.GONE

            popupWindow = PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, //width
                ViewGroup.LayoutParams.WRAP_CONTENT, //height
                true
            )
            popupWindow.isTouchable = true

            val gradeGridAdapter = TypeGridAdapter(grades, 0)
            popupView.findViewById<MyGridView>(R.id.popup_gv_grade).adapter = gradeGridAdapter
            popupView.findViewById<MyGridView>(R.id.popup_gv_grade).onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                        // Tapping a grade only marks it; the choice takes effect when OK is
                        // pressed.
                        gradeGridAdapter.setSelectIndex(position)
                    }
                }

            popupWindow.setBackgroundDrawable(activity!!.resources.getDrawable(R.drawable.popup_bg_white))

            popupView.findViewById<Button>(R.id.popup_btn_ok).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    popupWindow.dismiss()
                    // The grades failed to load: there is nothing to choose
                    if (gradeJsonArray.length() == 0) return
                    // The rebuilt pager starts on page 0, so the strip is reset to match.
                    catAdapter.selectIndex = 0
                    // The grid position indexes gradeJsonArray because grades was filled in the
                    // same order.
                    getCat(gradeJsonArray.getJSONObject(gradeGridAdapter.getSelectIndex()).getInt("id"))
                    view!!.findViewById<TextView>(R.id.tv_grade).text = gradeJsonArray.getJSONObject(gradeGridAdapter.getSelectIndex()).getString("nianjiname")
                }
            })

            popupWindow.setOnDismissListener(object :PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    contentView.rl_bg!!.visibility = View.GONE
                }
            })

            popupWindow.showAsDropDown(contentView.ll_tab, 0, 0)

            contentView.rl_bg.visibility = View.VISIBLE
        }

        catLinearLayoutManager = LinearLayoutManager(activity as Context)
        catLinearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        contentView.recyclerView_cat.layoutManager = catLinearLayoutManager
        catAdapter = CatAdapter(JSONArray())
        catAdapter.onItemClickListener = CatClickHandler()
        contentView.recyclerView_cat.adapter = catAdapter

    }

    /**
     * Given to CatAdapter as a plain function; the tapped strip position becomes the pager page.
     */
    internal inner class CatClickHandler : (Int) -> Unit {
        override fun invoke(position: Int) {
            contentView.viewPager.currentItem = position
        }
    }

    /**
     * 解析数据
     */
    fun initJsonData() {
        val getJsonDataUtil = GetJsonDataUtil()
        // Runs on the worker thread started by mHandler, so it must not touch views directly.
        val JsonData = getJsonDataUtil.getJson(activity!!, "province2.json")
        //获取json文件数据
        val jsonBean = parseData(JsonData)//用Gson 转成实体

        /**
         * 添加省份数据
         */
        options1Items = jsonBean

        // Builds options2Items in step with options1Items. Example: a province with cities A and B
        // adds [A, B] at that province's index.
        for (i in jsonBean.indices) {//遍历省份

            val CityList = ArrayList<String>()//该省的城市列表（第二级）

            val Province_AreaList = ArrayList<ArrayList<String>>()//该省的所有地区列表（第三极）

            for (c in 0 until jsonBean[i].getCityList()!!.size) {//遍历该省份的所有城市

                val CityName = jsonBean[i].getCityList()!![c].getName()
                CityList.add(CityName)//添加城市

                val City_AreaList = ArrayList<String>()//该城市的所有地区列表

                City_AreaList.addAll(jsonBean[i].getCityList()!![c].getArea())

                Province_AreaList.add(City_AreaList)//添加该省所有地区数据

            }

            /**
             * 添加城市数据
             */
            options2Items.add(CityList)


        }

        // Hands control back to the UI thread, where isLoaded is set and the picker is shown.
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS)

    }

    /**
     * Converts each array element with Gson. On any exception, it returns whatever elements were
     * already converted and posts MSG_LOAD_FAILED.
     */
    private fun parseData(result: String?): ArrayList<JsonBean> {//Gson 解析
        val detail = ArrayList<JsonBean>()
        try {
            val data = JSONArray(result)
            val gson = Gson()
            for (i in 0 until data.length()) {
                val entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean::class.java)
                detail.add(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED)
        }

        return detail
    }

    /**
     * 弹出选择器
     */
    fun showPickerView() {// 弹出选择器

        // Finds the index of the stored province; if it is absent, the index stays 0, and if it
        // appears twice, the last match wins.
        var province_option = 0
        for (i in 0 until options1Items.size) {
            if (options1Items[i].pickerViewText == province) {
                province_option = i
            }
        }
        var city_option = 0
        // Searches only the cities of the province found above, with the same fallback to 0.
        for (i in 0 until options2Items[province_option].size) {
            if (options2Items[province_option][i] == city) {
                city_option = i
            }
        }
        val pvOptions = OptionsPickerBuilder(activity as Context,
            object : OnOptionsSelectListener {
                // The picker has two levels, so options3 is not used.
                override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                    //返回的分别是三个级别的选中位置
                    val opt1tx = if (options1Items.isNotEmpty()) options1Items[options1].getPickerViewText() else ""

                    // If the chosen province has no cities, the city becomes an empty string.
                    val opt2tx = if (options2Items.size > 0
                        && options2Items[options1].size > 0)
                        options2Items[options1][options2]
                    else
                        ""

                    province = opt1tx!!
                    city = opt2tx

                    // Subscribers receive the same City event that a location fix sends.
                    EventBus.getDefault().post(City(city))
                    contentView.tv_city.text = "$province $city"
                }
            })
            .setDividerColor(resources.getColor(R.color.colorPrimary))
            .setLineSpacingMultiplier(3.0f)
            .setTextColorCenter(resources.getColor(R.color.colorPrimary))
            .setSubmitColor(resources.getColor(R.color.colorPrimary))
            .setCancelColor(resources.getColor(R.color.colorPrimary))
            .setSelectOptions(province_option, city_option)
            .setContentTextSize(16)
            .build<Any>()

        // Both lists are given together; they must have the same length so that every province has
        // a city list.
        pvOptions.setPicker(options1Items, options2Items)//二级选择器
        pvOptions.show()
    }

    private lateinit var popupWindow: PopupWindow

    /**
     * The label is updated and a City event is posted only when the fix contains a city.
     */
    private val bdAbstractLocationListener = object : BDAbstractLocationListener() {
        override fun onReceiveLocation(bdLocation: BDLocation?) {
            // A failed fix has no city
            if (bdLocation != null && bdLocation.getCity() != null) {
                Logger.d(bdLocation.getCity())
                contentView.findViewById<TextView>(R.id.tv_city).text = bdLocation.getProvince() + " " + bdLocation.getCity()

                EventBus.getDefault().post(City(bdLocation.getCity()))
            }
        }
    }

    private var grades = ArrayList<String>()

    private var fragments : MutableList<Fragment> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.fragment_class_room
    }
}
