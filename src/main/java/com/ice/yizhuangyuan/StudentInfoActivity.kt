/*
 * A student edits their profile here (name, age, sex, province, city, district, school, grade and
 * weak subject) and posts it to the server. Each onStart fills the grade list, then fetches the
 * user's info; that answer fills the form and loads the subject list for the user's grade. The
 * three-level address data is parsed from an assets file on a worker thread. That thread is
 * started and reported back through mHandler, which opens the picker on the main thread. The
 * isFirst flag tells getCatList whether a load follows getUserInfo or a grade change. The save
 * button checks the text fields and posts sex, grade and subject as 1-based positions.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.widget.AdapterView
import android.widget.LinearLayout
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
import kotlinx.android.synthetic.main.activity_student_info.*
import kotlinx.android.synthetic.main.popup_select_identity.view.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StudentInfoActivity : BaseActivity() {


    private var sexPopupWindow: MyPopupWindow? = null
    /**
     * Worker that parses the address data; once set it is never cleared, so MSG_LOAD_DATA starts
     * at most one parse per activity.
     */
    private var thread: Thread? = null
    /**
     * Set only when MSG_LOAD_SUCCESS arrives; after that an address tap opens the picker without
     * sending another message.
     */
    private var isLoaded: Boolean = false
    /**
     * The three address lists share indexes: options2Items[p] holds the city names of province p,
     * and options3Items[p][c] holds the districts of city c. The worker fills them and the main
     * thread reads them after MSG_LOAD_SUCCESS.
     */
    var options1Items: List<JsonBean> = ArrayList()
    val options2Items = ArrayList<ArrayList<String>>()
    val options3Items = ArrayList<ArrayList<ArrayList<String>>>()
    /**
     * Current address names: they preselect the picker and are sent on save, and both getUserInfo
     * and the picker overwrite them.
     */
    var province: String = "北京市"
    var city: String = "北京市"
    var area: String = "东城区"
    /**
     * Index 0 is sex 1 and index 1 is sex 2, matching selectSex - 1.
     */
    val sexs = ArrayList<String>()
    val grades = ArrayList<String>()
    var gradeDialogBuilder: AlertDialog.Builder? = null
    var gradeDialog: AlertDialog? = null
    var catDialogBuilder: AlertDialog.Builder? = null
    var catDialog: AlertDialog? = null
    /**
     * selectSex, selectGrade and selectCat are 1-based, so the list index is always the value
     * minus 1; 1 means the first entry.
     */
    var selectSex: Int = 1
    var selectGrade: Int = 1
    var selectCat: Int = 1
    /**
     * Raw subject array from the last successful subjectList answer; null until one arrives.
     */
    var catList: JSONArray? = null
    /**
     * Subject names in the same order as catList, shown in the subject dialog.
     */
    var cats: MutableList<String>? = null
    /**
     * True while the next subject load follows getUserInfo, so that load keeps the server's
     * subject name instead of resetting it.
     */
    var isFirst: Boolean = true

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_LOAD_DATA -> {
                    if (thread == null) {//如果已创建就不再重新创建子线程了

                        Toast.makeText(this@StudentInfoActivity, "解析数据", Toast.LENGTH_SHORT).show()
                        // initJsonData ends by posting MSG_LOAD_SUCCESS, so the picker opens only
                        // after all three lists are built.
                        thread = Thread(Runnable {
                            // 子线程中解析省市区数据
                            initJsonData()
                        })
                        thread!!.start()
                    }
                }
                // A result the worker posts after the activity is destroyed is ignored.
                MSG_LOAD_SUCCESS -> if (!isDestroyed) {
                    Toast.makeText(this@StudentInfoActivity, "解析完成", Toast.LENGTH_SHORT).show()
                    isLoaded = true
                    // The parse is only started by an address tap, so the picker opens at once for
                    // the tap that asked for it.
                    showPickerView()
                    Logger.w(Gson().toJson(options1Items))
                    Logger.w(Gson().toJson(options2Items))
                    Logger.w(Gson().toJson(options3Items))
                }
                // isLoaded stays false and thread stays set, so later address taps send
                // MSG_LOAD_DATA again but no new parse starts.
                MSG_LOAD_FAILED -> Toast.makeText(this@StudentInfoActivity, "Parse Failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_info)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    @SuppressLint("InflateParams")
    private fun initView() {
        initTypeface()
        tv_back.setOnClickListener { this@StudentInfoActivity.finish() }
        // The first tap only starts parsing; the picker appears when the handler gets
        // MSG_LOAD_SUCCESS.
        tv_address.setOnClickListener {
            if (isLoaded) {
                showPickerView()
            } else mHandler.sendEmptyMessage(MSG_LOAD_DATA)
        }
        sexs.add("男")
        sexs.add("女")
        ll_choose_sex.setOnClickListener {
            // The popup and its adapter are built anew on each tap, and the item listener
            // dismisses whichever popup is current.
            val contentView = LayoutInflater.from(this@StudentInfoActivity).inflate(R.layout.popup_select_identity, null)
            val listView = contentView.listview
            // The highlighted row is selectSex - 1, so selectSex 2 highlights the second entry.
            val adapter = IdentityAdapter(this@StudentInfoActivity, sexs, selectSex - 1)
            listView.adapter = adapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                selectSex = position + 1
                adapter.updateData(sexs, position)
                tv_sex.text = sexs[position]
                sexPopupWindow!!.dismiss()
            }
            sexPopupWindow = MyUtils.initPopupWindow(this@StudentInfoActivity, contentView)
            MyUtils.showPopupWindow(this@StudentInfoActivity, sexPopupWindow!!)
        }
        // The grade list is capped at 60% of the screen height, for example 1200 px on a 2000 px
        // tall screen.
        tv_grade.setOnClickListener {
            val contentView = LayoutInflater.from(this@StudentInfoActivity).inflate(R.layout.popup_select_identity, null)
            val listView = contentView.listview
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val mScreenHeight = dm.heightPixels
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (mScreenHeight * 0.6).toInt())
            listView.layoutParams = params
            val adapter = IdentityAdapter(this@StudentInfoActivity, grades, selectGrade - 1)
            listView.adapter = adapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                selectGrade = position + 1
                adapter.updateData(grades, position)
                tv_grade.text = grades[position]
                // After the dialog closes, subjects are reloaded for the new grade; isFirst is
                // false by then, so the subject resets to the first of the new list.
                gradeDialog!!.dismiss()
                getCatList()
            }
            gradeDialogBuilder = MyUtils.initDialog(this@StudentInfoActivity, contentView)
            gradeDialogBuilder!!.setCancelable(true)
            gradeDialog = gradeDialogBuilder!!.show()
        }
        btn_save.setOnClickListener {
            // Checks run in order (name, age present, age numeric, school), and the first failure
            // shows a toast and stops the save.
            if (TextUtils.isEmpty(et_name.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入真实姓名")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(et_year.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入年龄")
                return@setOnClickListener
            }
            try {
                // The parse only checks the text; "12" passes and "12a" fails, and the trimmed
                // text itself is what gets sent.
                Integer.parseInt(et_year.text.toString().trim())
            } catch (e: Exception) {
                MyUtils.toast(applicationContext, "年龄不合法")
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(et_school.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入学校")
                return@setOnClickListener
            }

            val params = HashMap<String, String>()
            // The user id comes from shared preferences, as in getUserInfo.
            params["user_id"] = SharedPreferenceUtil.init(this@StudentInfoActivity)["user_id"]
            params["name"] = et_name.text.toString().trim()
            params["age"] = et_year.text.toString().trim()
            // Sex and grade are sent as their 1-based positions, for example 2 for the second sex
            // entry.
            params["sex"] = selectSex.toString() + ""
            params["province"] = province
            params["city"] = city
            params["district"] = area
            params["school"] = et_school.text.toString().trim()
            params["grade"] = selectGrade.toString() + ""
            // selectCat is 1-based, so selectCat 1 reads catList[0]. An index outside the list
            // throws JSONException, and the request is then sent without bad_at_subject, as it is
            // while catList has not loaded.
            try {
                catList?.let { params["bad_at_subject"] = it.getJSONObject(selectCat - 1).getInt("id").toString() + "" }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Only success shows a toast here; the form stays open so the user can keep editing.
            HttpUtil.post(this@StudentInfoActivity, "mobile/studyIndex/improve", params, object : HttpUtil.OnHttpCallBack() {
                override fun onSuccess(data: String) {
                    MyUtils.toast(applicationContext, "保存成功")
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // 年级列表只需填充一次
        if (grades.isEmpty()) {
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
        }
        // This runs after the grades are filled because onSuccess indexes grades by the server's
        // grade; it runs on every onStart, so fields are reloaded each time.
        getUserInfo()
    }

    /**
     * Needs the address lists loaded: options2Items[options1] is read without a size check.
     */
    fun showPickerView() {
        //条件选择器
        var options1 = 0
        // Each search keeps the last exact text match and stays at 0 when nothing matches, so an
        // unknown city opens on the province's first city.
        var opt2 = 0
        var opt3 = 0
        for (i1 in this.options1Items.indices) {
            if (this.options1Items[i1].pickerViewText == this.province) {
                options1 = i1
            }
        }
        for (i1 in 0 until this.options2Items[options1].size) {
            if (this.options2Items[options1][i1] == this.city) {
                opt2 = i1
            }
        }
        for (i1 in 0 until this.options3Items[options1][opt2].size) {
            if (this.options3Items[options1][opt2][i1] == this.area) {
                opt3 = i1
            }
        }
        val pvOptions = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, options2, options3, v ->
            //返回的分别是三个级别的选中位置
            var opt1tx = if (options1Items.size > 0) options1Items[options1].pickerViewText else ""
            var opt2tx = if (options2Items.size > 0 && options2Items[options1].size > 0)
                options2Items[options1][options2]
            else
                ""

            var opt3tx = if (options2Items.size > 0
                && options3Items[options1].size > 0
                && options3Items[options1][options2].size > 0)
                options3Items[options1][options2][options3]
            else
                ""

            // The label joins the three names with spaces, for example "北京市 北京市 东城区".
            var tx = "$opt1tx $opt2tx $opt3tx"
            this@StudentInfoActivity.province = opt1tx
            this@StudentInfoActivity.city = opt2tx
            this@StudentInfoActivity.area = opt3tx
            tv_address.text = tx
        })
                .setDividerColor(this.resources.getColor(R.color.colorPrimary))
                .setLineSpacingMultiplier(3.0f)
                .setTextColorCenter(this.resources.getColor(R.color.colorPrimary))
                .setSubmitColor(this.resources.getColor(R.color.colorPrimary))
                .setCancelColor(this.resources.getColor(R.color.colorPrimary))
                .setSelectOptions(options1, opt2, opt3)
                .setContentTextSize(16)
                .build<Any>()
        // The picker gets the same parallel lists whose indexes were searched above.
        pvOptions.setPicker(options1Items, this.options2Items, this.options3Items)
        pvOptions.show()
    }

    private fun initTypeface() {
        // The icon font supplies the glyph shown on the back button.
        val iconFont = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = iconFont
    }

    /**
     * Runs on the worker thread started by MSG_LOAD_DATA and reads province.json from assets.
     */
    fun initJsonData() {//解析数据

        val JsonData = GetJsonDataUtil().getJson(this, "province.json")//获取assets目录下的json文件数据

        val jsonBean = parseData(JsonData)//用Gson 转成实体

        /**
         * 添加省份数据
         */
        options1Items = jsonBean

        // Each province appends exactly one city list and one district list, which keeps
        // options2Items and options3Items aligned with options1Items.
        for (i in jsonBean.indices) {//遍历省份
            val cityList = ArrayList<String>()//该省的城市列表（第二级）
            val provinceAreaList = ArrayList<ArrayList<String>>()//该省的所有地区列表（第三级）
            for (c in 0 until jsonBean[i].cityList.size) {//遍历该省份的所有城市
                val cityName = jsonBean[i].cityList[c].name
                cityList.add(cityName)//添加城市
                val cityAreaList = ArrayList<String>()//该城市的所有地区列表
                // The district names are copied into a fresh list per city.
                cityAreaList.addAll(jsonBean[i].cityList[c].area)
                provinceAreaList.add(cityAreaList)//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(cityList)

            /**
             * 添加地区数据
             */
            options3Items.add(provinceAreaList)
        }

        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS)

    }

    /**
     * Each array element is converted by Gson into a JsonBean. On any exception, MSG_LOAD_FAILED
     * is posted and the beans parsed so far are returned, which may be none.
     */
    private fun parseData(result: String): ArrayList<JsonBean> {//Gson 解析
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
     * Fetches the saved profile for the stored user id and copies it into the form and the
     * selection fields.
     */
    private fun getUserInfo() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this)["user_id"]

        HttpUtil.post(this, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                et_name.setText(jsonObject.getString("name"))
                // Sex 1 shows "男" and any other value shows "女".
                tv_sex.text = if (jsonObject.getInt("sex") == 1) "男" else "女"
                selectSex = jsonObject.getInt("sex")
                et_year.setText(jsonObject.getInt("age").toString() + "")
                this@StudentInfoActivity.province = jsonObject.getString("province")
                this@StudentInfoActivity.city = jsonObject.getString("city")
                this@StudentInfoActivity.area = jsonObject.getString("district")
                tv_address.text = jsonObject.getString("province") + " " +
                        jsonObject.getString("city") + " " +
                        jsonObject.getString("district")
                et_school.setText(jsonObject.getString("school"))
                // The server grade is 1-based: grade 1 shows grades[0], and grade 12 shows the
                // last entry.
                tv_grade.text = grades[jsonObject.getInt("grade") - 1]
                selectGrade = jsonObject.getInt("grade")
                // The subject arrives as a name; getCatList maps it back to a position while
                // isFirst is set.
                tv_cat.text = jsonObject.getString("bad_at_subject")

                // Each reload of the user's info keeps the subject the server sent.
                isFirst = true
                getCatList()
            }
        })
    }

    /**
     * Posts the selected grade and rebuilds the subject names, the subject dialog and the selected
     * subject from the answer.
     */
    fun getCatList() {
        // Reset before the request, so cats is never null in onFinish even when no answer arrives.
        cats = ArrayList()
        val params = HashMap<String, String>()
        params["grade"] = selectGrade.toString() + ""
        HttpUtil.post(this@StudentInfoActivity, "mobile/studyIndex/subjectList", params, object : HttpUtil.OnHttpCallBack() {
            override fun onFinish() {
                super.onFinish()
                // A load that follows getUserInfo keeps the subject name the server sent.
                // Any other load comes from a grade change, so it resets to the first subject of
                // the new list, or blanks the field when the list is empty.
                if (isFirst) {
                    isFirst = false
                } else {
                    // After a grade change the subject goes back to position 1, so tv_cat shows
                    // cats[0].
                    selectCat = 1
                    if (cats!!.size > 0) {
                        tv_cat.text = cats!![selectCat - 1]
                    } else {
                        tv_cat.text = ""
                    }
                }
            }

            @SuppressLint("InflateParams")
            override fun onSuccess(data: String) {
                // Refilled from this answer alone, so the answers of two grade changes do not mix.
                cats = ArrayList()
                catList = JSONArray(data)

                // Names are appended in array order, so position i + 1 in selectCat matches
                // catList[i] on save.
                for (i in 0 until catList!!.length()) {
                    cats!!.add(catList!!.getJSONObject(i).getString("name"))
                    // Only on a load after getUserInfo, map the server's subject name back to its
                    // 1-based position so the dialog and the save request point at it.
                    if (isFirst) {
                        if (tv_cat.text.toString().trim() == catList!!.getJSONObject(i).getString("name")) {
                            selectCat = i + 1
                        }
                    }
                }

                // The tap handler is set only once an answer arrives, so until then tapping the
                // subject row does nothing.
                tv_cat.setOnClickListener {
                    val contentView = LayoutInflater.from(this@StudentInfoActivity).inflate(R.layout.popup_select_identity, null)
                    val listView = contentView.listview
                    val dm = DisplayMetrics()
                    windowManager.defaultDisplay.getMetrics(dm)
                    val mScreenHeight = dm.heightPixels
                    // Like the grade dialog, the subject list is capped at 60% of the screen
                    // height.
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (mScreenHeight * 0.6).toInt())
                    listView.layoutParams = params
                    // The highlighted row is selectCat - 1, the subject matched from the server or
                    // chosen last.
                    val adapter = IdentityAdapter(this@StudentInfoActivity, cats, selectCat - 1)
                    listView.adapter = adapter
                    listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                        selectCat = position + 1
                        adapter.updateData(cats, position)
                        tv_cat.text = cats!![position]
                        catDialog!!.dismiss()
                    }
                    catDialogBuilder = MyUtils.initDialog(this@StudentInfoActivity, contentView)
                    catDialogBuilder!!.setCancelable(true)
                    // The dialog is kept in catDialog so the item listener can dismiss it.
                    catDialog = catDialogBuilder!!.show()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued MSG_LOAD_SUCCESS or MSG_LOAD_FAILED messages so the handler does not show a
        // picker or a toast for a destroyed activity; the handler ignores a later MSG_LOAD_SUCCESS.
        mHandler.removeCallbacksAndMessages(null)
        // cancelTag stops OkGo requests tagged with this activity, so their callbacks do not touch
        // the destroyed views.
        OkGo.getInstance().cancelTag(this) // 取消网络请求
    }


    companion object {

        /**
         * Message codes for mHandler: 1 starts the parse, 2 reports success and 3 reports failure.
         */
        private val MSG_LOAD_DATA = 1
        private val MSG_LOAD_SUCCESS = 2
        private val MSG_LOAD_FAILED = 3
    }
}
