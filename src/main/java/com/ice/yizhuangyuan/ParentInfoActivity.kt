/*
 * Shows and saves a parent's profile form, which the server's stored values fill in each time the
 * screen starts. The province, city and district options for the address picker are read from an
 * asset JSON file on a worker thread. mHandler carries that work back to the main thread: the
 * first tap on the address queues MSG_LOAD_DATA, the worker fills the three option lists, and
 * MSG_LOAD_SUCCESS sets isLoaded and opens the picker. The fields province, city and area are
 * shared by the server fill-in, the picker's starting selection, its result and the save request.
 * Save checks every text field before posting.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.google.gson.Gson
import com.ice.yizhuangyuan.bean.JsonBean
import com.ice.yizhuangyuan.adapter.IdentityAdapter
import com.ice.yizhuangyuan.utils.GetJsonDataUtil
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.ice.yizhuangyuan.view.MyPopupWindow
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.activity_parent_info.*

import org.json.JSONArray
import org.json.JSONObject

class ParentInfoActivity : BaseActivity() {

    /**
     * What codes mHandler handles: starting the parse, parse finished, and parse error from
     * parseData.
     */
    private val MSG_LOAD_DATA = 0x0001
    private val MSG_LOAD_SUCCESS = 0x0002
    private val MSG_LOAD_FAILED = 0x0003

    internal var llParent: LinearLayout? = null
    /**
     * The three option lists are index-aligned: options2Items[i] holds the city names of province
     * i, and options3Items[i][j] holds the districts of city j in that province. Only the worker
     * thread writes them, and the main thread reads them once MSG_LOAD_SUCCESS arrives.
     */
    var options1Items: MutableList<JsonBean> = ArrayList()
    val options2Items: ArrayList<ArrayList<String>> = ArrayList()
    val options3Items: ArrayList<ArrayList<ArrayList<String>>> = ArrayList()
    /**
     * Never reset to null, so the parse runs at most once per activity instance.
     */
    var thread: Thread? = null
    var isLoaded = false
    /**
     * Default address until getUserInfo or the picker replaces it; also sent as-is on save.
     */
    var province: String = "北京市"
    var city: String = "北京市"
    var area: String = "东城区"
    var sexPopupWindow: MyPopupWindow? = null
    val sexs: ArrayList<String> = ArrayList<String>()
    /**
     * One-based: 1 matches sexs[0] and 2 matches sexs[1], which is why the adapter gets selectSex
     * - 1 and a click stores position + 1.
     */
    var selectSex: Int = 1

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_LOAD_DATA -> {
                    // A second tap while parsing is still running only resends MSG_LOAD_DATA, and
                    // that message is dropped here.
                    if (thread == null) {//如果已创建就不再重新创建子线程了
                        Toast.makeText(this@ParentInfoActivity, "解析数据", Toast.LENGTH_SHORT).show()
                        thread = Thread {
                            this@ParentInfoActivity.initJsonData()
                        }
                        thread!!.start()
                    }
                }
                // A result the worker posts after the activity is destroyed is ignored.
                MSG_LOAD_SUCCESS -> if (!isDestroyed) {
                    Toast.makeText(this@ParentInfoActivity, "解析完成", Toast.LENGTH_SHORT).show()
                    isLoaded = true
                    showPickerView()
                    // Logs every list as JSON, so each completed parse writes the entire address
                    // table to the log.
                    Logger.w(Gson().toJson(options1Items))
                    Logger.w(Gson().toJson(options2Items))
                    Logger.w(Gson().toJson(options3Items))
                }
                MSG_LOAD_FAILED -> Toast.makeText(this@ParentInfoActivity, "Parse Failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_info)

        StatusBarUtil.setColor(this, Color.WHITE, 50)

        initView()
    }

    @SuppressLint("InflateParams")
    private fun initView() {

        initTypeface()

        tv_back.setOnClickListener { this.finish() }

        // The first tap only starts the parse; the picker opens on its own once MSG_LOAD_SUCCESS
        // arrives.
        tv_address.setOnClickListener {
            if (this.isLoaded) {
                this.showPickerView()
            } else {
                this.mHandler.sendEmptyMessage(MSG_LOAD_DATA)
            }
        }

        sexs.add("男")
        sexs.add("女")
        ll_choose_sex.setOnClickListener {
            // The popup and adapter are rebuilt on every tap, with the current selectSex
            // highlighted.
            val contentView = LayoutInflater.from(this).inflate(R.layout.popup_select_identity, null)
            val listview: ListView = contentView.findViewById(R.id.listview)
            val identityAdapter = IdentityAdapter(this, sexs, selectSex - 1)
            listview.adapter = identityAdapter
            listview.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectSex = position + 1
                    identityAdapter.updateData(sexs, position)
                    tv_sex.text = sexs[position]
                    // The popup assigned to sexPopupWindow just below is the one this listener
                    // dismisses; it can only fire after that assignment and the show call.
                    sexPopupWindow!!.dismiss()
                }
            }
            sexPopupWindow = MyUtils.initPopupWindow(this, contentView)
            MyUtils.showPopupWindow(this, sexPopupWindow!!)
        }

        btn_save.setOnClickListener {
            if (TextUtils.isEmpty(et_name.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入真实姓名")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(et_year.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入年龄")
                return@setOnClickListener
            }
            // The parsed value is thrown away; this only rejects non-integer text, and the trimmed
            // string itself is what gets sent as age.
            try {
                Integer.parseInt(et_year.text.toString().trim())
            } catch (e: Exception) {
                MyUtils.toast(applicationContext, "年龄不合法")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(et_school.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入毕业学校")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(et_job.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入职业")
                return@setOnClickListener
            }
            val params: HashMap<String, String?> = HashMap()
            // The value type is nullable because the stored user_id may be absent.
            params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
            params["name"] = et_name.text.toString().trim()
            params["age"] = et_year.text.toString().trim()
            params["sex"] = selectSex.toString()
            // Whichever address was last set by the server load or the picker, or the defaults if
            // neither ran.
            params["province"] = province
            params["city"] = city
            params["district"] = area
            params["school"] = et_school.text.toString().trim()
            params["job"] = et_job.text.toString().trim()
            HttpUtil.post(this, "mobile/studyIndex/improve", params, object : HttpUtil.OnHttpCallBack() {
                override fun onSuccess(data: String) {
                    MyUtils.toast(applicationContext, "保存成功")
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning to this screen overwrites unsaved edits with the
        // server's values.
        getUserInfo()
    }

    fun showPickerView() {//弹出选择器
        var option1 = 0
        var option2 = 0
        var option3 = 0
        // Each loop keeps the last matching index and leaves 0 when nothing matches. For example,
        // if the saved city is not in province option1's list, the picker opens on that province's
        // first city.
        for (index in 0 until options1Items.size) {
            if (options1Items[index].pickerViewText == province) {
                option1 = index
            }
        }
        for (index in 0 until options2Items[option1].size) {
            if (options2Items[option1][index] == city) {
                option2 = index
            }
        }
        for (index in 0 until options3Items[option1][option2].size) {
            if (options3Items[option1][option2][index] == area) {
                option3 = index
            }
        }
        val pvOptions = OptionsPickerBuilder(this, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                //返回的分别是三个级别的选中位置
                val opt1tx = if (options1Items.size > 0) options1Items[options1].pickerViewText else ""

                val opt2tx = if (options2Items.size > 0 && options2Items[options1].size > 0)
                    options2Items[options1][options2]
                else
                    ""

                val opt3tx = if (options2Items.size > 0 && options3Items[options1].size > 0 && options3Items[options1][options2].size > 0)
                    options3Items[options1][options2][options3] else ""

                // Joined with single spaces, for example three names A, B and C show as "A B C",
                // the same format getUserInfo uses.
                val tx = opt1tx + " " + opt2tx + " " + opt3tx
                province = opt1tx
                city = opt2tx
                area = opt3tx
                tv_address.text = tx
            }
        })
                .setDividerColor(resources.getColor(R.color.colorPrimary))
                .setLineSpacingMultiplier(3f)
                .setTextColorCenter(resources.getColor(R.color.colorPrimary)) //设置选中项文字颜色
                .setSubmitColor(resources.getColor(R.color.colorPrimary))//确定按钮文字颜色
                .setCancelColor(resources.getColor(R.color.colorPrimary))//取消按钮文字颜色
                .setSelectOptions(option1, option2, option3)//设置默认选中项
                .setContentTextSize(16)
                .build<Any>()
        // Passes all three levels together so the picker can change the lower columns when a
        // higher one changes.
        pvOptions.setPicker(options1Items, options2Items, options3Items)//三级选择器
        pvOptions.show()
    }

    private fun initTypeface() {
        // Loads the icon font from assets on every call; only the back button uses it.
        val font = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = font
    }

    /**
     * Runs on the worker thread started by MSG_LOAD_DATA, so it only fills lists and posts
     * messages and must not touch views.
     */
    fun initJsonData() {//解析数据

        val jsonData = GetJsonDataUtil().getJson(this, "province.json")//获取assets目录下的json文件数据

        val jsonBean = parseData(jsonData)//用Gson 转成实体
        // Assigned before the nested lists are filled. The main thread sees any of them only after
        // MSG_LOAD_SUCCESS below.
        options1Items = jsonBean

        for (options1 in jsonBean.indices) {//遍历省份
            val cityList: ArrayList<String> = ArrayList()//该省的城市列表（第二级）
            val province_AreaList: ArrayList<ArrayList<String>> = ArrayList()//该省的所有地区列表（第三极）

            for (c in 0 until jsonBean[options1].cityList.size) {//遍历该省份的所有城市
                val cityName = jsonBean[options1].cityList[c].name
                cityList.add(cityName)//添加城市
                val city_AreaList: ArrayList<String> = ArrayList()//该城市的所有地区列表

                // The district list is copied into a new ArrayList, so options3Items does not
                // share the bean's own list.
                city_AreaList.addAll(jsonBean[options1].cityList[c].area)
                province_AreaList.add(city_AreaList)//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(cityList)

            /**
             * 添加地区数据
             */
            options3Items.add(province_AreaList)
        }

        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS)
    }

    /**
     * Parses the array one element at a time, each converted to text and read by Gson into a
     * JsonBean. If any step throws, the method returns what it has read so far and posts
     * MSG_LOAD_FAILED.
     */
    private fun parseData(result: String): ArrayList<JsonBean> {//Gson 解析
        val detail: ArrayList<JsonBean> = ArrayList()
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

    @SuppressLint("SetTextI18n")
    private fun getUserInfo() {
        val params: HashMap<String, String?> = HashMap()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                et_name.setText(jsonObject.getString("name"))
                // Any sex value other than 1 shows the second entry, while selectSex still stores
                // the raw server number.
                tv_sex.text = if (jsonObject.getInt("sex") == 1) "男" else "女"
                selectSex = jsonObject.getInt("sex")
                et_year.setText(jsonObject.getInt("age").toString() + "")
                province = jsonObject.getString("province")
                city = jsonObject.getString("city")
                area = jsonObject.getString("district")
                tv_address.text = jsonObject.getString("province") + " " + jsonObject.getString("city") +
                        " " + jsonObject.getString("district")
                et_school.setText(jsonObject.getString("school"))
                et_job.setText(jsonObject.getString("job"))
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending messages; a MSG_LOAD_SUCCESS the worker posts later is ignored by the
        // handler's isDestroyed check.
        mHandler.removeCallbacksAndMessages(null)
        // Cancels OkGo requests tagged with this activity.
        OkGo.getInstance().cancelTag(this)
    }

    companion object {
    }
}
