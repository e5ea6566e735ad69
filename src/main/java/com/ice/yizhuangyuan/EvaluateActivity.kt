/*
 * Lets the user post a comment on a course. The text is trimmed and, if empty, rejected with a
 * toast. Otherwise it is posted to "mobile/studyIndex/comment" with the stored user_id, the course
 * id from the "id" extra and type "0", and the screen closes after success.
 */
package com.ice.yizhuangyuan

import android.os.Bundle
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_evaluate.*

class EvaluateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evaluate)

        StatusBarUtil.setColor(this@EvaluateActivity, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        initTypeface()

        tv_back.setOnClickListener { finish() }

        btn_save.setOnClickListener {
            // Whitespace-only input such as "   " trims to "" and is rejected before any request
            // is made.
            if (TextUtils.isEmpty(et_content.text.toString().trim())) {
                MyUtils.toast(applicationContext, "请输入内容")
                return@setOnClickListener
            }
            val params = HashMap<String, String>()
            params["user_id"] = SharedPreferenceUtil.init(this@EvaluateActivity).get("user_id")
            // The launching intent must carry extras, or the !! throws. If the "id" key is
            // missing, Bundle.getInt returns 0 and that value is sent.
            params["course_id"] = intent.extras!!.getInt("id").toString() + ""
            params["type"] = "0"
            params["content"] = et_content.text.toString().trim()
            HttpUtil.post(this@EvaluateActivity, "mobile/studyIndex/comment", params, object : HttpUtil.OnHttpCallBack() {
                // The activity closes only on success. If the post fails, it stays open and keeps
                // the typed text.
                override fun onSuccess(data: String) {
                    MyUtils.toast(applicationContext, "发布成功")
                    finish()
                }
            })
        }
    }

    private fun initTypeface() {
        // tv_back draws its back arrow as a glyph from this icon font, so it needs the asset at
        // this path.
        tv_back.typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
    }
}
