/*
 * Runs a screen for composing and publishing a post with a title, category, content, cover image
 * and province/city. onCreate fetches the category list, and its callback fills the category popup
 * and picks the first entry as the default. Choosing a cover goes through PictureSelector and
 * onActivityResult, and the upload's returned string is kept in image. The address picker's data
 * is parsed from assets on a worker thread started through mHandler messages, and the picker opens
 * once the parse reports success. The publish button checks the fields in order and posts them
 * together with the chosen province and city.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.ice.yizhuangyuan.adapter.IdentityAdapter
import com.ice.yizhuangyuan.bean.JsonBean
import com.ice.yizhuangyuan.utils.GetJsonDataUtil
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.ice.yizhuangyuan.view.MyPopupWindow
import com.jaeger.library.StatusBarUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.tools.PictureFileUtils
import com.lzy.okgo.OkGo
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.activity_upload_information.*

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException

class UploadInformationActivity : BaseActivity() {

    /**
     * Message codes for mHandler: LOAD_DATA starts the parse thread, while LOAD_SUCCESS and
     * LOAD_FAILED report its outcome back on the main thread.
     */
    companion object {
        private const val MSG_LOAD_DATA = 0x0001
        private const val MSG_LOAD_SUCCESS = 0x0002
        private const val MSG_LOAD_FAILED = 0x0003
    }

    /**
     * Holds the string the upload endpoint returns for the cover; it stays null until an upload
     * succeeds, and publishing is refused while it is null.
     */
    private var image: String? = null

    /**
     * Raw category array from the server; element i matches cats[i], so the 1-based selectCatIndex
     * reads element selectCatIndex - 1.
     */
    private var catArray: JSONArray? = null
    private var popupWindow: MyPopupWindow? = null
    /**
     * 1-based position in cats, where 0 means no category is chosen; for example, tapping the
     * third list row stores 3.
     */
    private var selectCatIndex = 0
    private var cats = mutableListOf<String>()

    /**
     * Province beans, parallel to options2Items: options2Items[i] holds the city names of
     * options1Items[i].
     */
    private var options1Items: MutableList<JsonBean> = ArrayList()
    private val options2Items = ArrayList<ArrayList<String>>()
    /**
     * These defaults label the address view and are sent on publish even if the picker is never
     * opened.
     */
    private var province = "北京市"
    private var city = "北京市"
    /**
     * Set once by MSG_LOAD_DATA and never cleared, so repeated taps before the parse finishes do
     * not start a second parse.
     */
    private var thread: Thread? = null
    private var isLoaded: Boolean = false

    /**
     * Reads options2Items[option1] directly, so it needs the parsed data; a province or city not
     * found in the lists leaves its wheel at index 0.
     */
    private fun showPickerView() {// 弹出选择器

        var option1 = 0
        var option2 = 0
        val option3 = 0

        // For the default "北京市", option1 becomes the index of the bean whose picker text equals
        // it; if a name appears twice, the last match wins.
        options1Items.forEachIndexed { index, jsonBean -> if (jsonBean.pickerViewText == province) option1 = index }
        options2Items[option1].forEachIndexed { index, s -> if (s == city) option2 = index }

        val pvOptions = OptionsPickerBuilder(this, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                //返回的分别是三个级别的选中位置
                val opt1tx = if (options1Items.size > 0)
                    options1Items[options1].pickerViewText
                else
                    ""

                // A missing province list or a province with no cities yields "" for that level
                // instead of indexing into it.
                val opt2tx = if (options2Items.size > 0 && options2Items[options1].size > 0)
                    options2Items[options1][options2]
                else ""

                val tx = opt1tx + " " + opt2tx
                // Storing the choice lets the next showPickerView preselect it and lets publish
                // send it.
                province = opt1tx
                city = opt2tx
                tv_choose_address.text = tx
            }
        })
                .setDividerColor(resources.getColor(R.color.colorPrimary))
                .setLineSpacingMultiplier(3f)
                .setTextColorCenter(resources.getColor(R.color.colorPrimary))
                .setSubmitColor(resources.getColor(R.color.colorPrimary))
                .setCancelColor(resources.getColor(R.color.colorPrimary))
                .setSelectOptions(option1, option2, option3)
                .setContentTextSize(16)
                .build<Any>()

        // Only two levels are given, so option3 is ignored.
        pvOptions.setPicker(options1Items, options2Items)//二级选择器
        pvOptions.show()
    }

    /**
     * Each array element is turned back into a string and parsed by Gson into a JsonBean; on any
     * exception it posts MSG_LOAD_FAILED and returns the beans added before the failure.
     */
    private fun parseData(result: String): ArrayList<JsonBean> {//Gson 解析
        val detail = ArrayList<JsonBean>()
        try {
            val data = JSONArray(result)
            val gson = Gson()
            (0 until data.length())
                    .map { data.optJSONObject(it).toString() }
                    .mapTo(detail) { gson.fromJson(it, JsonBean::class.java) }
        } catch (e: Exception) {
            e.printStackTrace()
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED)
        }
        return detail
    }

    /**
     * Runs on the worker thread. It appends one city-name list per province to options2Items,
     * keeping the indexes aligned with options1Items.
     */
    fun initJsonData() {//解析数据
        val jsonData = GetJsonDataUtil().getJson(this, "province.json")//获取assets目录下的json文件数据

        val jsonBean = parseData(jsonData)//用Gson 转成实体
        options1Items = jsonBean
        (0 until jsonBean.size).map { i ->//遍历省份
            val cityList = ArrayList<String>()//该省的城市列表（第二级）
            val provinceAreaList = ArrayList<Any>()//该省的所有地区列表（第三极）
            (0 until jsonBean[i].cityList.size).forEach { c ->//遍历该省份的所有城市
                val cityName = jsonBean[i].cityList[c].name
                cityList.add(cityName)//添加城市
                val cityAreaList = ArrayList<Any>()//该城市的所有地区列表

                cityAreaList.addAll(jsonBean[i].cityList[c].area)
                provinceAreaList.add(cityAreaList)//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(cityList)
        }

        // Posting through the handler moves completion back to the main thread, where toasts and
        // the picker may be shown.
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS)
    }


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs there.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {

        override fun handleMessage(msg: android.os.Message) {
            when (msg.what) {
                MSG_LOAD_DATA -> {
                    if (thread == null) {//如果已创建就不再重新创建子线程了
                        Toast.makeText(this@UploadInformationActivity, "解析数据", Toast.LENGTH_SHORT).show()
                        thread = Thread(Runnable { initJsonData() })
                        thread!!.start()
                    }
                }

                // A result the worker posts after the activity is destroyed is ignored.
                MSG_LOAD_SUCCESS -> if (!isDestroyed) {
                    // The first success also opens the picker, since the load was started by a tap
                    // on the address view.
                    Toast.makeText(this@UploadInformationActivity, "解析完成", Toast.LENGTH_SHORT).show()
                    isLoaded = true
                    showPickerView()
                    // Logs both option lists in full as JSON.
                    Logger.w(Gson().toJson(options1Items))
                    Logger.w(Gson().toJson(options2Items))
                }

                MSG_LOAD_FAILED -> Toast.makeText(this@UploadInformationActivity, "Parse Failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because the synthetic view properties look up
        // views in it.
        setContentView(R.layout.activity_upload_information)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
        getCatList()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        initTypeFace()
        tv_cancel.setOnClickListener {
            finish()
        }
        tv_back.setOnClickListener {
            finish()
        }

        // Opens a single-image gallery with cropping at a 23:10 aspect ratio and compression; the
        // pick comes back through onActivityResult with CHOOSE_REQUEST.
        iv_addImage.setOnClickListener {
            PictureSelector
                    .create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)// 最大图片选择数量 int
                    .minSelectNum(1)// 最小选择数量 int
                    .imageSpanCount(4)// 每行显示个数 int
                    .selectionMode(PictureConfig.SINGLE)// 多选 or 单选 PictureConfig.MULTIPLE : PictureConfig.SINGLE
                    .previewImage(true)// 是否可预览图片 true or false
                    .previewVideo(false)// 是否可预览视频 true or false
                    .enablePreviewAudio(false) // 是否可播放音频 true or false
                    .isCamera(true)// 是否显示拍照按钮 true or false
                    .imageFormat(PictureMimeType.PNG)// 拍照保存图片格式后缀,默认jpeg
                    .isZoomAnim(false)// 图片列表点击 缩放效果 默认true
                    .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间 如设置 .glideOverride()无效
                    .enableCrop(true)// 是否裁剪 true or false
                    .compress(true)// 是否压缩 true or false
                    .withAspectRatio(23, 10)
                    .hideBottomControls(false)// 是否显示uCrop工具栏，默认不显示 true or false
                    .isGif(false)// 是否显示gif图片 true or false
                    .freeStyleCropEnabled(true)// 裁剪框是否可拖拽 true or false
                    .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                    .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false   true or false
                    .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false    true or false
                    .openClickSound(false)// 是否开启点击声音 true or false
                    .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中) true or false
                    .minimumCompressSize(100)// 小于100kb的图片不压缩
                    .synOrAsy(true)//同步true或异步false 压缩 默认同步
                    .rotateEnabled(true) // 裁剪是否可旋转图片 true or false
                    .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                    .isDragFrame(false)// 是否可拖动裁剪框(固定)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
        }

        // Checks title, category, content and then image, in that order; the first failure shows a
        // toast and nothing is sent.
        tv_upload.setOnClickListener {
            val title = et_name.text.toString()
            if (TextUtils.isEmpty(title.trim())) {
                MyUtils.toast(applicationContext, "请输入标题")
                return@setOnClickListener
            }
            // selectCatIndex is 1-based, and 0 means the category list has not loaded or came back
            // empty.
            if (selectCatIndex < 1) {
                MyUtils.toast(applicationContext, "请选择分类")
                return@setOnClickListener
            }
            val content = et_content.text.toString()
            if (TextUtils.isEmpty(content.trim())) {
                MyUtils.toast(applicationContext, "请输入发布的内容")
                return@setOnClickListener
            }
            if (image == null) {
                MyUtils.toast(applicationContext, "请上传封面图片")
                return@setOnClickListener
            }
            val params = HashMap<String, String>()
            params["title"] = et_name.text.toString().trim()
            try {
                // The cat_name field carries the selected category's cat_id, so selectCatIndex 1
                // reads element 0. If that lookup throws a JSONException, the field is left out
                // and the request is still sent.
                params["cat_name"] = catArray!!.getJSONObject(selectCatIndex - 1).getInt("cat_id").toString() + ""
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            params["content"] = et_content.text.toString().trim()
            // The user id comes from shared preferences under "user_id".
            params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
            params["image"] = image!!
            params["province"] = province
            params["city"] = city
            // On success it confirms with a toast and closes the screen; any other outcome is left
            // to HttpUtil.
            HttpUtil.post(this, "mobile/Information/publish", params, object : HttpUtil.OnHttpCallBack() {
                override fun onSuccess(data: String) {
                    MyUtils.toast(applicationContext, "发布成功")
                    finish()
                }
            })

        }

        // Shows the default province and city until the picker changes them.
        tv_choose_address.text = "$province $city"
        // The first tap starts the background parse, and the picker then opens from
        // MSG_LOAD_SUCCESS; after that, taps open it directly.
        tv_choose_address.setOnClickListener {
            if (isLoaded) {
                showPickerView()
            } else {
                mHandler.sendEmptyMessage(MSG_LOAD_DATA)
            }

        }

    }

    private fun initTypeFace() {
        // Loads the icon font so that tv_back can draw its glyph.
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending load messages so no toast or picker is shown for a finished activity; the
        // handler ignores a MSG_LOAD_SUCCESS posted later.
        mHandler.removeCallbacksAndMessages(null)
        // Cancels OkGo requests tagged with this activity.
        OkGo.getInstance().cancelTag(this)
    }

    /**
     * onSuccess fills cats and catArray, and onFinish sets the default category and wires the
     * chooser from whatever cats holds at that point.
     */
    private fun getCatList() {
        cats = mutableListOf()
        val params = HashMap<String, String>()
        HttpUtil.post(this, "mobile/Information/newCatList", params, object : HttpUtil.OnHttpCallBack() {
            @SuppressLint("InflateParams")
            override fun onFinish() {
                super.onFinish()

                // A non-empty list defaults to the first category (selectCatIndex 1); an empty
                // list leaves 0, which blocks publishing.
                if (cats.size > 0) {
                    selectCatIndex = 1
                    tv_choose_cat.text = cats[0]
                } else {
                    selectCatIndex = 0
                    tv_choose_cat.text = ""
                }
                ll_choose_cat.setOnClickListener {
                    val popupView = LayoutInflater.from(this@UploadInformationActivity).inflate(R.layout.popup_select_identity, null)
                    val listView = popupView.findViewById<ListView>(R.id.listview)
                    // The adapter takes a 0-based highlighted position, hence selectCatIndex - 1.
                    val adapter = IdentityAdapter(this@UploadInformationActivity, cats, selectCatIndex - 1)
                    listView.adapter = adapter
                    listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                            selectCatIndex = position + 1
                            adapter.updateData(cats, position)
                            tv_choose_cat.text = cats[position]
                            popupWindow!!.dismiss()
                        }
                    }
                    // A new popup is built on every tap and kept so that the item click can
                    // dismiss it.
                    popupWindow = MyUtils.initPopupWindow(this@UploadInformationActivity, popupView)
                    MyUtils.showPopupWindow(this@UploadInformationActivity, popupWindow!!, window.decorView)
                }
            }

            override fun onSuccess(data: String) {
                // Expects a JSON array of objects, each with cat_name and cat_id.
                catArray = JSONArray(data)
                for (i in 0 until catArray!!.length()) {
                    val name = catArray!!.getJSONObject(i).getString("cat_name")
                    cats.add(name)
                }
            }
        })
    }

    /**
     * Acts only on RESULT_OK with CHOOSE_REQUEST; cancelled picks and other request codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {

                PictureConfig.CHOOSE_REQUEST -> {
                    val picSelectList = PictureSelector.obtainMultipleResult(data)
                    // 图片选择结果回调
                    val media = picSelectList[0]
                    var file: File? = null
                    // Prefers the compressed file and falls back to the crop output.
                    file = if (media.isCompressed) {
                        File(media.compressPath)
                        //图片已压缩
                    } else {
                        //图片未压缩

                        File(media.cutPath)
                    }
                    // The preview appears right away, but image is set only when the upload
                    // succeeds, so publishing stays blocked until then.
                    Glide.with(this).load(file).into(iv_addImage)
                    //上传图片
                    HttpUtil.upload(this@UploadInformationActivity, file, object : HttpUtil.OnHttpCallBack() {
                        override fun onSuccess(data: String) {
                            image = data
                            // After a successful upload, it clears PictureSelector's cache
                            // directory.
                            PictureFileUtils.deleteCacheDirFile(this@UploadInformationActivity)
                        }
                    })
                }

                else -> {
                }
            }
        }
    }
}
