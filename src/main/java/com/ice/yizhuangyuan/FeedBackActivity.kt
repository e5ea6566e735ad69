/*
 * A feedback form: the submit button checks the typed text, then posts it along with the stored
 * user id to the "mobile/user/advisory" path through HttpUtil. On success it shows a toast and
 * closes the page. onCreate inflates the layout before initView, which wires the back and submit
 * handlers by view id.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil

/**
 * 意见反馈页面
 */
class FeedBackActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feed_back)

        StatusBarUtil.setColor(this, Color.WHITE, 50)


        initView()
    }

    private fun initView() {
        initTypeFace()

        findViewById<TextView>(R.id.tv_back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                val contentEdit = findViewById<EditText>(R.id.et_content)
                val text = contentEdit.text.toString()
                // Input made only of whitespace counts as empty, so "   " trims to "" and only the
                // prompt toast appears, with nothing sent.
                if (TextUtils.isEmpty(text.trim())) {
                    MyUtils.toast(getApplicationContext(), "请输入内容")
                    return
                }

                val params = HashMap<String, String>()
                // The id is read from shared preferences under the "user_id" key and is sent
                // exactly as returned.
                params.set("user_id", SharedPreferenceUtil.init(this@FeedBackActivity).get("user_id"))
                // The field is read again and trimmed, so "  hi " is posted as "hi".
                params.set("content", findViewById<EditText>(R.id.et_content).text.toString().trim())

                // Only onSuccess is overridden here, so any other outcome of the request is left
                // to HttpUtil.OnHttpCallBack.
                HttpUtil.post(this@FeedBackActivity, "mobile/user/advisory", params, object : HttpUtil.OnHttpCallBack() {
                    override fun onSuccess(data: String) {
                        MyUtils.toast(applicationContext, "提交成功");
                        // The page closes only after the server accepts the post, so the typed
                        // text stays on screen until then.
                        finish()
                    }
                })
            }
        })
    }


    private fun initTypeFace() {
        val iconfont = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")

        // The back label is drawn with the icon font, like the one on the favorites screen.
        findViewById<TextView>(R.id.tv_back).setTypeface(iconfont)
    }
}
