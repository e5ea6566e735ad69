/*
 * Collects a student's profile (name, age, sex, school, grade, province/city/district and a weak
 * subject) and posts it to the server along with the user id. The address picker's data is parsed
 * from a bundled JSON asset on a worker thread the first time the address is tapped, and handler
 * messages carry it back to the main thread. The subject list is fetched from the server for the
 * chosen grade on every resume and after every grade change. Submitting validates the text fields,
 * builds the request from the stored selections, saves the user id on success and closes the
 * screen.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.google.gson.Gson
import com.ice.yizhuangyuan.adapter.IdentityAdapter
import com.ice.yizhuangyuan.bean.JsonBean
import com.ice.yizhuangyuan.utils.GetJsonDataUtil
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.ice.yizhuangyuan.view.MyPopupWindow
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import com.orhanobut.logger.Logger
import org.json.JSONArray
import org.json.JSONException

/*
 * 个人信息完善
 */
class StudentInfoEditActivity : BaseActivity() {

    /**
     * Stays non-null once started, so further MSG_LOAD_DATA messages start no second parse.
     */
    private var thread: Thread? = null //解析数据线程

    /**
     * Index-aligned with options2Items and options3Items: province i owns options2Items[i] (its
     * city names) and options3Items[i] (one district list per city).
     */
    var options1Items: List<JsonBean> = ArrayList()
    val options2Items = ArrayList<ArrayList<String>>()
    val options3Items = ArrayList<ArrayList<ArrayList<String>>>()
    /**
     * Set only on the main thread in the success branch; until then an address tap asks for a
     * parse instead of opening the picker.
     */
    private var isLoaded = false //是否已经解析完成数据
    /**
     * The three address fields seed the address label, preselect the picker's wheels and are
     * posted as province, city and district.
     */
    private var province: String = "北京市"
    private var city: String = "北京市"
    private var area: String = "东城区"
    val sexs = ArrayList<String>()
    val grades = ArrayList<String>()
    /**
     * Both selections are 1-based: selectSex 1 is the first entry of sexs and selectGrade 1 is the
     * first entry of grades, and these numbers are what gets posted.
     */
    private var selectSex = 1
    private var selectGrade = 1
    /**
     * cats holds the subject names and catList the raw server array, so index i of one matches
     * index i of the other.
     */
    var cats: MutableList<String>? = null
    var catList: JSONArray? = null
    /**
     * The popup and dialogs are kept in fields so the item-click handlers created before them can
     * dismiss them.
     */
    var sexPopupWindow: MyPopupWindow? = null
    var gradeDialogBuilder: AlertDialog.Builder? = null
    var gradeDialog: AlertDialog? = null
    var catDialogBuilder: AlertDialog.Builder? = null
    var catDialog: AlertDialog? = null

    /**
     * Message codes for the handler: start parsing, parsing finished, parsing failed.
     */
    companion object {
        private val MSG_LOAD_DATA = 1
        private val MSG_LOAD_SUCCESS = 2
        private val MSG_LOAD_FAILED = 3
        /**
         * Held in the companion, so it outlives any one instance and keeps the value from the last
         * open call. onCreate sets it again from the Intent, which a recreated process keeps. It
         * is posted as user_id and stored in preferences after a successful submit.
         */
        var userId: String = ""

        /**
         * Stores the id in the companion and also puts it in the Intent, so a recreated activity
         * can restore it in onCreate.
         */
        fun open(context: Context, user_id: String) {
            userId = user_id
            val intent = Intent(context, StudentInfoEditActivity::class.java).putExtra("user_id", user_id)
            context.startActivity(intent)
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * these branches run on the main thread even when the worker posts to them.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // A tap while the parse is still running finds thread set and does nothing.
                MSG_LOAD_DATA -> if (thread == null) {
                    Toast.makeText(this@StudentInfoEditActivity, "解析数据", Toast.LENGTH_SHORT).show()
                    //子线程中解析省市区数据
                    thread = Thread(Runnable { initJsonData() })
                    thread!!.start()
                }

                // A result the worker posts after the activity is destroyed is ignored.
                MSG_LOAD_SUCCESS -> if (!isDestroyed) {
                    Toast.makeText(this@StudentInfoEditActivity, "解析完成", Toast.LENGTH_SHORT).show()
                    isLoaded = true
                    showPickerView()
                    Logger.w(Gson().toJson(options1Items))
                    Logger.w(Gson().toJson(options2Items))
                    Logger.w(Gson().toJson(options3Items))
                }

                // Only shows a toast; thread keeps its value, so this branch does not start a new
                // parse.
                MSG_LOAD_FAILED -> Toast.makeText(this@StudentInfoEditActivity, "Parse Failed", Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Runs on the worker thread; it fills the three option lists first and posts MSG_LOAD_SUCCESS
     * last, so the main thread reads them only after they are complete.
     */
    private fun initJsonData() ///解析数据
    {
        val JsonData = GetJsonDataUtil().getJson(this, "province.json")//获取assets目录下的json文件数据

        val jsonBean = parseData(JsonData)//用Gson 转成实体

        //添加省份数据
        options1Items = jsonBean

        // Example: a province with two cities of three districts each adds a two-name list to
        // options2Items and a list of two three-name lists to options3Items.
        for (i in jsonBean.indices) {//遍历省份
            val cityList = ArrayList<String>()//该省的城市列表（第二级）
            val province_AreaList = ArrayList<ArrayList<String>>()//该省的所有地区列表（第三极）

            for (c in jsonBean[i].getCityList().indices) {//遍历该省份的所有城市
                val cityName = jsonBean[i].getCityList().get(c)!!.getName()
                cityList.add(cityName)//添加城市
                val city_AreaList = ArrayList<String>()//该城市的所有地区列表
                city_AreaList.addAll(jsonBean[i].getCityList().get(c)!!.getArea())
                province_AreaList.add(city_AreaList)//添加该省所有地区数据
            }
            options2Items.add(cityList)//添加城市数据
            options3Items.add(province_AreaList)//添加地区数据
        }
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued handler messages; the handler ignores a parse result arriving after destroy.
        mHandler.removeCallbacksAndMessages(null)
        OkGo.getInstance().cancelTag(this)
    }

    /**
     * Converts each array element with Gson; on any exception it posts MSG_LOAD_FAILED and returns
     * the entries parsed before the failure.
     */
    private fun parseData(result: String): ArrayList<JsonBean> {//Gson 解析
        val detail = ArrayList<JsonBean>()
        try {
            val data = JSONArray(result)
            val gson = Gson()
            for (i in 0..data.length() - 1) {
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
     * Finds the wheel positions of the current province, city and area by name, each searched only
     * within the level above; with no match a level stays at 0, and with several matches the last
     * one wins.
     */
    fun showPickerView() {// 弹出选择器
        var selectPosition1 = 0
        var selectPosition2 = 0
        var selectPosition3 = 0
        for (i in options1Items.indices) {
            //初始化选中省
            if (options1Items[i].getPickerViewText().equals(province)) {
                selectPosition1 = i
            }
        }
        // The city is looked up only among the cities of the province found above, and the
        // district only among that city's districts.
        for (i in options2Items[selectPosition1].indices) {
            //初始化选中市
            if (options2Items[selectPosition1][i].equals(city)) {
                selectPosition2 = i
            }
        }
        for (i in options3Items[selectPosition1][selectPosition2].indices) {
            //初始化选中区
            if (options3Items[selectPosition1][selectPosition2][i].equals(area)) {
                selectPosition3 = i
            }
        }

        // The listener receives the three selected indexes; each level's text falls back to ""
        // when its list is empty.
        val pvOptions = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, options2, options3, v ->
            //返回的分别是三个级别的选中位置
            val opt1tx = if (options1Items.isNotEmpty()) options1Items[options1].getPickerViewText() else ""

            val opt2tx = if (options2Items.size > 0 && options2Items[options1].size > 0)
                options2Items[options1][options2]
            else
                ""

            val opt3tx = if (options2Items.size > 0
                    && options3Items[options1].size > 0
                    && options3Items[options1][options2].size > 0)
                options3Items[options1][options2][options3]
            else
                ""

            // Example: selecting 北京市, 北京市, 东城区 shows "北京市 北京市 东城区".
            val tx = opt1tx + " " + opt2tx + " " + opt3tx
            // Storing the names makes the next showPickerView open on this choice, and they are
            // the values later posted.
            province = opt1tx
            city = opt2tx
            area = opt3tx
            findViewById<TextView>(R.id.tv_address).setText(tx)
        })
                .setDividerColor(resources.getColor(R.color.colorPrimary))
                .setLineSpacingMultiplier(3f)
                .setTextColorCenter(resources.getColor(R.color.colorPrimary))
                .setSubmitColor(resources.getColor(R.color.colorPrimary))
                .setCancelColor(resources.getColor(R.color.colorPrimary))
                .setSelectOptions(selectPosition1, selectPosition2, selectPosition3)
                .setContentTextSize(16)
                .build<Any>()

        // Passes the same index-aligned lists that the selection lookups above used.
        pvOptions.setPicker(options1Items, options2Items, options3Items)
        pvOptions.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_info_edit)
        // Overrides the companion id only when the Intent carries one, and otherwise keeps the
        // value set by open.
        intent.getStringExtra("user_id")?.let { Companion.userId = it }
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    /**
     * Because getCatList resets selectCat to 1, coming back to this screen always returns the
     * subject choice to the first entry.
     */
    override fun onResume() {
        super.onResume()
        getCatList()
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun initView() {
        // Shows the default address before any picker data exists.
        findViewById<TextView>(R.id.tv_address).setText(province + " " + city + " " + area)
        findViewById<TextView>(R.id.tv_address).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isLoaded) {
                    //有数据，直接弹出选择器
                    showPickerView()
                } else {
                    //没数据，先发送解析数据的消息，在弹出选择器
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA)
                }
            }
        })
        // The list order fixes the posted codes: 男 at position 0 becomes selectSex 1, 女 at
        // position 1 becomes 2.
        sexs.add("男")
        sexs.add("女")
        findViewById<LinearLayout>(R.id.ll_choose_sex).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A new view, adapter and popup are built on every tap, and the adapter is given
                // the 0-based selectSex - 1 to mark the current choice.
                val contentView = LayoutInflater.from(this@StudentInfoEditActivity).inflate(R.layout.popup_select_identity, null)
                val listView = contentView.findViewById<ListView>(R.id.listview)
                val identityAdapter = IdentityAdapter(this@StudentInfoEditActivity, sexs, selectSex - 1)
                listView.adapter = identityAdapter
                listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        selectSex = position + 1
                        identityAdapter.updateData(sexs, position)
                        findViewById<TextView>(R.id.tv_sex).setText(sexs[position])
                        // sexPopupWindow is assigned below, before the popup is shown, so it is
                        // set by the time an item can be tapped.
                        sexPopupWindow!!.dismiss()
                    }
                }
                sexPopupWindow = MyUtils.initPopupWindow(this@StudentInfoEditActivity, contentView)
                MyUtils.showPopupWindow(this@StudentInfoEditActivity, sexPopupWindow!!)
            }
        })
        // Twelve entries, so selectGrade ranges from 1 to 12; for example 高一 at position 9 is
        // posted as grade "10".
        grades.add("一年级")
        grades.add("二年级")
        grades.add("三年级")
        grades.add("四年级")
        grades.add("五年级")
        grades.add("六年级")
        grades.add("七年级")
        grades.add("八年级")
        grades.add("九年级")
        grades.add("高一")
        grades.add("高二")
        grades.add("高三")
        // Matches the initial selectGrade of 1.
        findViewById<TextView>(R.id.tv_grade).setText(grades.get(0))
        findViewById<LinearLayout>(R.id.ll_choose_grade).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val contentView = LayoutInflater.from(this@StudentInfoEditActivity).inflate(R.layout.popup_select_identity, null)
                val listView = contentView.findViewById<ListView>(R.id.listview)
                val dm = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(dm)
                val height = dm.heightPixels
                // Caps the list at 60 percent of the screen height; a 1920 px tall screen gives a
                // 1152 px list.
                listView.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (0.6 * height).toInt())

                val identityAdapter = IdentityAdapter(this@StudentInfoEditActivity, grades, selectGrade - 1)
                listView.adapter = identityAdapter
                listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        selectGrade = position + 1
                        identityAdapter.updateData(grades, position)
                        findViewById<TextView>(R.id.tv_grade).setText(grades[position])
                        gradeDialog!!.dismiss()
                        // The subject list depends on the grade, so it is fetched again, and that
                        // also resets selectCat to 1.
                        getCatList()
                    }
                }
                gradeDialogBuilder = MyUtils.initDialog(this@StudentInfoEditActivity, contentView)
                gradeDialogBuilder!!.setCancelable(true)
                gradeDialog = gradeDialogBuilder!!.show()
            }
        })
        // Checks run in the order name, age, school; the first one that fails shows its toast and
        // stops the submit.
        findViewById<Button>(R.id.btn_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val name = findViewById<EditText>(R.id.et_name).text.toString()
                if (TextUtils.isEmpty(name.trim())) {
                    MyUtils.toast(applicationContext, "请输入真实姓名")
                    return
                }

                val year = findViewById<EditText>(R.id.et_year).text.toString()
                if (TextUtils.isEmpty(year.trim())) {
                    MyUtils.toast(applicationContext, "请输入年龄")
                    return
                }
                // Only checks that the trimmed age parses as an Int, with no range check: "12"
                // passes, "12岁" fails.
                try {
                    val year = findViewById<EditText>(R.id.et_year).text.toString().trim().toInt()
                } catch (e: Exception) {
                    MyUtils.toast(applicationContext, "年龄不合法")
                    return
                }
                val school = findViewById<EditText>(R.id.et_school).text.toString()
                if (TextUtils.isEmpty(school.trim())) {
                    MyUtils.toast(applicationContext, "请输入学校")
                    return
                }
                // Logs the id saved by an earlier successful submit; the request itself uses
                // Companion.userId.
                Logger.d(SharedPreferenceUtil.init(this@StudentInfoEditActivity).get("user_id"))
                var params = HashMap<String, String>()
                params.put("user_id", Companion.userId)
                // The values sent are trimmed, just like the ones that were validated.
                params.put("name", findViewById<EditText>(R.id.et_name).text.toString().trim())
                params.put("age", findViewById<EditText>(R.id.et_year).text.toString().trim())
                // Posts the 1-based codes: sex 1 or 2, grade 1 to 12.
                params.put("sex", selectSex.toString())
                params.put("province", province)
                params.put("city", city)
                // The area selection is posted under the key district.
                params.put("district", area)
                params.put("school", findViewById<EditText>(R.id.et_school).text.toString().trim())
                params.put("grade", selectGrade.toString())
                try {
                    // Posts the id of the subject at the 1-based selectCat, so selectCat 1 sends
                    // the id of the first catList entry. If that lookup throws JSONException, or
                    // catList has not loaded, bad_at_subject is left out and the request still
                    // goes out.
                    catList?.let { params.put("bad_at_subject", it.getJSONObject(selectCat - 1).getInt("id").toString()) }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // After a successful post, the id is saved to preferences and the activity
                // finishes; nothing in this callback handles failures.
                HttpUtil.post(this@StudentInfoEditActivity, "mobile/studyIndex/improve", params, object : HttpUtil.OnHttpCallBack() {
                    @Throws(JSONException::class)
                    override fun onSuccess(data: String) {
                        SharedPreferenceUtil.init(this@StudentInfoEditActivity).put("user_id", Companion.userId)
                        finish()
                    }
                })
            }
        })
    }

    /**
     * 1-based position in cats and catList; every getCatList call resets it to 1.
     */
    var selectCat = 1
    fun getCatList() {
        // Clears the names as soon as the request starts, so onFinish shows an empty label if no
        // answer fills them.
        cats = ArrayList<String>()
        var params = HashMap<String, String>()
        // Asks for the subjects of the currently selected grade.
        params.put("grade", selectGrade.toString())
        HttpUtil.post(this, "mobile/studyIndex/subjectList", params, object : HttpUtil.OnHttpCallBack() {
            // Resets the choice to the first subject and shows its name, or clears the label when
            // cats is empty.
            override fun onFinish() {
                super.onFinish()
                selectCat = 1
                if (cats!!.size > 0) {
                    findViewById<TextView>(R.id.tv_cat).setText(cats!!.get(selectCat - 1))
                } else {
                    findViewById<TextView>(R.id.tv_cat).setText("")
                }
            }

            @SuppressLint("InflateParams")
            @Throws(JSONException::class)
            override fun onSuccess(data: String) {
                // Refilled from this answer alone, so the answers of two requests do not mix.
                cats = ArrayList<String>()
                catList = JSONArray(data)
                for (i in 0 until catList!!.length()) {
                    cats!!.add(catList!!.getJSONObject(i).getString("name"))
                }
                // Shows the first subject name right away, matching the selectCat of 1 that
                // onFinish sets.
                findViewById<TextView>(R.id.tv_cat).setText(catList!!.getJSONObject(0).getString("name"))
                // The click handler is set again on each successful load; it reads the cats field
                // when tapped, so it always shows the latest list.
                findViewById<LinearLayout>(R.id.ll_choose_cat).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val contentView = LayoutInflater.from(this@StudentInfoEditActivity).inflate(R.layout.popup_select_identity, null)
                        val listView = contentView.findViewById<ListView>(R.id.listview)
                        val dm = DisplayMetrics()
                        windowManager.defaultDisplay.getMetrics(dm)
                        val height = dm.heightPixels
                        // Same 60-percent height cap as the grade list.
                        listView.layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (0.6 * height).toInt())

                        // The 0-based selectCat - 1 marks the current subject in the list.
                        val identityAdapter = IdentityAdapter(this@StudentInfoEditActivity, cats, selectCat - 1)
                        listView.adapter = identityAdapter
                        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                                // Stores the 1-based choice that the submit later turns into a
                                // catList index.
                                selectCat = position + 1
                                identityAdapter.updateData(cats, position)
                                findViewById<TextView>(R.id.tv_cat).setText(cats!!.get(position))
                                catDialog!!.dismiss()
                            }
                        }
                        catDialogBuilder = MyUtils.initDialog(this@StudentInfoEditActivity, contentView)
                        catDialogBuilder!!.setCancelable(true)
                        catDialog = catDialogBuilder!!.show()
                    }
                })
            }
        })
    }
}
