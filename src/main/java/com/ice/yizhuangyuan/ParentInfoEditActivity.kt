/*
 * Collects a parent's profile (name, age, sex, province/city/district, school, job) and posts it
 * to the "mobile/studyIndex/improve" endpoint. Address data loads lazily: the first tap on the
 * address field sends MSG_LOAD_DATA to a main-thread Handler. That starts a worker thread which
 * parses province.json into three parallel nested lists, then posts MSG_LOAD_SUCCESS so the picker
 * opens on the main thread. The picker writes province, city and area, which the submit button
 * reads along with selectSex and the shared userId.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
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
import com.bigkoo.pickerview.view.OptionsPickerView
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

class ParentInfoEditActivity : BaseActivity() {
    /**
     * Set true only on MSG_LOAD_SUCCESS; after that, address taps open the picker directly instead
     * of requesting a load.
     */
    var isLoaded = false
    var sexPopupWindow: MyPopupWindow? = null
    /**
     * Non-null from the first load request on, so the handler's null check stops repeated taps
     * from starting a second parse while one is running.
     */
    var thread: Thread? = null
    /**
     * The three lists are indexed in parallel: options2Items[p] holds the city names of province
     * p, and options3Items[p][c] holds the districts of city c in province p.
     */
    var options1Items: MutableList<JsonBean> = ArrayList()
    val options2Items = ArrayList<ArrayList<String>>()
    val options3Items = ArrayList<ArrayList<ArrayList<String>>>()
    /**
     * Defaults shown before any selection; showPickerView also uses these names to preselect the
     * wheels.
     */
    var province = "北京市"
    var city = "北京市"
    var area = "东城区"
    val sexs = ArrayList<String>()
    /**
     * One-based: 1 means sexs[0], 2 means sexs[1]; the adapter gets selectSex - 1 and the request
     * sends it as a string.
     */
    var selectSex = 1
    @SuppressLint("HandlerLeak")
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_LOAD_DATA -> if (thread == null) {
                    Toast.makeText(this@ParentInfoEditActivity, "解析数据", Toast.LENGTH_SHORT).show()
                    thread = Thread(Runnable { initJsonData() })
                    thread!!.start()
                }
                // A result the worker posts after the activity is destroyed is ignored.
                MSG_LOAD_SUCCESS -> if (!isDestroyed) {
                    Toast.makeText(this@ParentInfoEditActivity, "解析完成", Toast.LENGTH_SHORT).show()
                    isLoaded = true
                    showPickerView()
                    Logger.w(Gson().toJson(options1Items))
                    Logger.w(Gson().toJson(options2Items))
                    Logger.w(Gson().toJson(options3Items))
                }
                MSG_LOAD_FAILED -> Toast.makeText(this@ParentInfoEditActivity, "Parse Failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs on the worker thread and flattens the parsed beans into options2Items and
     * options3Items, one entry per province, then signals the handler.
     */
    fun initJsonData() { //解析数据
        val JsonData = GetJsonDataUtil().getJson(this, "province.json")
        val jsonBean = parseData(JsonData)
        options1Items = jsonBean
        var i = 0
        val len = jsonBean.size
        while (i < len) { //遍历省份
            val CityList = ArrayList<String>() //该省的城市列表（第二级）
            val Province_AreaList = ArrayList<ArrayList<String>>() //该省的所有地区列表（第三极）
            var ic = 0
            // Each province needs a non-null cityList; a null one throws here on the worker
            // thread.
            val cityCount = jsonBean[i].cityList!!.size
            while (ic < cityCount) { //遍历该省份的所有城市
                val CityName = jsonBean[i].cityList!![ic].name
                CityList.add(CityName) //添加城市
                val City_AreaList = ArrayList<String>() //该城市的所有地区列表
                // District names are copied into a fresh list per city, so the picker lists do not
                // share the bean's own list.
                City_AreaList.addAll(jsonBean[i].cityList!![ic].area) //该城市对应地区所有数据
                Province_AreaList.add(City_AreaList) //添加该省所有地区数据
                ic++
            }

            /**
             * 添加城市数据
             */
            options2Items.add(CityList)

            /**
             * 添加地区数据
             */
            options3Items.add(Province_AreaList)
            i++
        }
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS)
    }

    /**
     * Re-serialises each array element and deserialises it into a JsonBean. On any exception it
     * posts MSG_LOAD_FAILED and returns the beans parsed before the failure.
     */
    private fun parseData(result: String?): ArrayList<JsonBean> { //Gson 解析
        val detail = ArrayList<JsonBean>()
        try {
            val data = JSONArray(result)
            val gson = Gson()
            for (i in 0 until data.length()) {
                // optJSONObject yields null for a non-object element, so toString throws and the
                // catch below handles it.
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
     * Finds wheel positions by name before building the picker; a name with no match leaves its
     * index at 0, and with duplicate names the last match wins.
     */
    fun showPickerView() {// 弹出选择器
        var options1 = 0
        var options2 = 0
        var options3 = 0
        for (i in options1Items.indices) {
            if (options1Items[i].pickerViewText == province) {
                options1 = i
            }
        }
        // The city search is limited to the province found above, e.g. 北京市 at province 0 gives
        // options2Items[0].
        for (i in options2Items[options1].indices) {
            if (options2Items[options1][i] == city) {
                options2 = i
            }
        }
        for (i in options3Items[options1][options2].indices) {
            if (options3Items[options1][options2][i] == area) {
                options3 = i
            }
        }
        val pvOptions: OptionsPickerView<Any> = OptionsPickerBuilder(this, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) { // 返回的分别是三个级别的选中位置
                // Empty levels become empty strings, so a city with no districts yields text such
                // as "A B " with a trailing space.
                val opt1tx = if (options1Items.isNotEmpty()) options1Items[options1].pickerViewText else ""
                var opt2tx = ""
                if (options2Items.size > 0 && options2Items[options1].size > 0) opt2tx = options2Items[options1][option2]
                var opt3tx = ""
                if (options2Items.size > 0 && options3Items[options1].size > 0 && options3Items[options1][option2].size > 0) opt3tx = options3Items[options1][option2][options3]
                val tx = "$opt1tx $opt2tx $opt3tx"
                // Stored back so the next showPickerView preselects this choice and submit sends
                // it.
                province = opt1tx
                city = opt2tx
                area = opt3tx
                findViewById<TextView>(R.id.tv_address).text = tx
            }
        })
                .setDividerColor(resources.getColor(R.color.colorPrimary))
                .setLineSpacingMultiplier(3.0f)
                .setTextColorCenter(resources.getColor(R.color.colorPrimary)) //设置选中项文字颜色
                .setSubmitColor(resources.getColor(R.color.colorPrimary))
                .setCancelColor(resources.getColor(R.color.colorPrimary))
                .setSelectOptions(options1, options2, options3)
                .setContentTextSize(16)
                .build<Any>()
        // Linking the three lists lets the picker refresh the lower wheels when an upper wheel
        // changes.
        pvOptions.setPicker(options1Items, options2Items, options3Items) //三级选择器
        pvOptions.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping pending messages, and the handler's isDestroyed check, keep a late
        // MSG_LOAD_SUCCESS from opening a picker on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null)
        // Cancels OkGo requests tagged with this activity, so a pending submit callback does not
        // run after destruction.
        OkGo.getInstance().cancelTag(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_info_edit)
        // Only overwrites the shared id when the Intent actually carries one.
        intent.getStringExtra("user_id")?.let { Companion.userId = it }
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun initView() {
        findViewById<TextView>(R.id.tv_address).text = "$province $city $area"
        findViewById<TextView>(R.id.tv_address).setOnClickListener { //选择地址
            // On the first tap the picker opens automatically once parsing finishes; later taps
            // open it immediately.
            if (isLoaded) showPickerView() else mHandler.sendEmptyMessage(MSG_LOAD_DATA)
        }
        sexs.add("男")
        sexs.add("女")
        findViewById<LinearLayout>(R.id.ll_choose_sex).setOnClickListener {
            // Each tap builds a new content view and popup, and sexPopupWindow points to the
            // newest.
            val contentView = LayoutInflater.from(this@ParentInfoEditActivity).inflate(R.layout.popup_select_identity, null)
            val listView = contentView.findViewById<ListView>(R.id.listview)
            val adapter = IdentityAdapter(this, sexs, selectSex - 1)
            listView.adapter = adapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                selectSex = position + 1
                adapter.updateData(sexs, position)
                findViewById<TextView>(R.id.tv_sex).text = sexs[position]
                // The popup is assigned at creation below, before any list item can be clicked.
                sexPopupWindow!!.dismiss()
            }
            sexPopupWindow = MyUtils.initPopupWindow(this, contentView)
            MyUtils.showPopupWindow(this, sexPopupWindow!!)
        }
        findViewById<Button>(R.id.btn_ok).setOnClickListener {
            // Checks run in order; the first empty or invalid field shows a toast and stops the
            // submit.
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_name).text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入真实姓名")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_year).text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入年龄")
                return@setOnClickListener
            }
            try {
                // Parsed only for validation; the trimmed text itself is sent, so "abc" is
                // rejected while "-5" passes.
                Integer.parseInt(findViewById<EditText>(R.id.et_year).text.toString().trim())
            } catch (e: Exception) {
                MyUtils.toast(applicationContext, "年龄不合法")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_school).text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入毕业学校")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_job).text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入职业")
                return@setOnClickListener
            }
            val params: MutableMap<String, String> = HashMap()
            params["user_id"] = Companion.userId
            params["name"] = findViewById<EditText>(R.id.et_name).text.toString().trim()
            params["age"] = findViewById<EditText>(R.id.et_year).text.toString().trim()
            params["sex"] = "" + selectSex
            params["province"] = province
            params["city"] = city
            params["district"] = area
            params["school"] = findViewById<EditText>(R.id.et_school).text.toString().trim()
            params["job"] = findViewById<EditText>(R.id.et_job).text.toString().trim()
            // Only success is handled here; the activity stays open unless onSuccess runs.
            HttpUtil.post(this@ParentInfoEditActivity, "mobile/studyIndex/improve", params, object : HttpUtil.OnHttpCallBack() {
                override fun onSuccess(data: String) {
                    // Persists the id under "user_id", then closes the form.
                    SharedPreferenceUtil.init(this@ParentInfoEditActivity).put("user_id", Companion.userId)
                    finish()
                }
            })
        }
    }

    companion object {
        /**
         * Codes dispatched in mHandler.handleMessage.
         */
        private const val MSG_LOAD_DATA = 0x0001
        private const val MSG_LOAD_SUCCESS = 0x0002
        private const val MSG_LOAD_FAILED = 0x0003
        /**
         * Static, so it is shared by every instance. open() sets it before starting the activity,
         * onCreate sets it again from the Intent, which a recreated process keeps, and submit
         * reads it.
         */
        var userId = ""
        /**
         * Sets the shared id and also puts it in the Intent extra that onCreate reads back.
         */
        fun open(context: Context, user_id: String) {
            userId = user_id
            context.startActivity(Intent(context, ParentInfoEditActivity::class.java).putExtra("user_id", user_id))
        }
    }
}
