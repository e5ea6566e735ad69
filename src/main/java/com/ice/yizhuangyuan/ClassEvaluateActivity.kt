/*
 * Lets the user write a text evaluation for the item identified by dgid and post it to the server.
 * open stores the id in the companion field before starting the screen, so the id is shared static
 * state, not an Intent extra, and each open call overwrites it. On save, trimmed non-blank input
 * is sent with the stored user_id and dgid. On success the screen shows a toast, posts
 * OnClassEvaluated on the default EventBus and closes.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import com.ice.yizhuangyuan.bean.OnClassEvaluated
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_class_evaluate.*
import org.greenrobot.eventbus.EventBus

class ClassEvaluateActivity : BaseActivity() {
    companion object {
        /**
         * Stays 0 until open sets it, and it keeps the last value across instances.
         */
        var dgid: Int = 0
        fun open(context: Context, dgid: Int) {
            ClassEvaluateActivity.dgid = dgid
            context.startActivity(Intent(context, ClassEvaluateActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_evaluate)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }
    private fun initTypeface() {
        tv_back.typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
    }

    private fun initView() {
        initTypeface()
        tv_back.setOnClickListener {
            finish()
        }
        btn_save.setOnClickListener {

            // Trimming first means input made only of whitespace is rejected like empty input.
            if (TextUtils.isEmpty(et_content.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入内容")
            } else {
                val stringStringHashMap = HashMap<String, String>()
                stringStringHashMap["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
                stringStringHashMap["dgid"] = dgid.toString()
                stringStringHashMap["content"] = et_content.text.toString().trim()
                HttpUtil.post(this, "mobile/Web/kcpj", stringStringHashMap, object : HttpUtil.OnHttpCallBack() {
                    override fun onSuccess(data: String) {
                        MyUtils.toast(applicationContext, "评价成功")
                        EventBus.getDefault().post(OnClassEvaluated())
                        // The qualified this is needed because a plain this inside the callback
                        // object refers to the callback, not the activity.
                        this@ClassEvaluateActivity.finish()
                    }
                })
            }

        }
    }
}
