/*
 * Loads the about-us page: on create it posts to mobile/user/basic with no parameters, then puts
 * the reply's "about" HTML into the web view. Leaving the screen cancels the request.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import com.ice.yizhuangyuan.utils.HttpUtil
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import kotlinx.android.synthetic.main.activity_about_us.*
import org.json.JSONObject

/**
 * 关于我们: the "about" HTML of mobile/user/basic, the object that also holds HelpActivity's "help".
 */
class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        tv_back.setOnClickListener { finish() }
        HttpUtil.post(this, "mobile/user/basic", HashMap(), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                // A null base URL gives the HTML no base for relative links. A reply without
                // "about" makes getString throw.
                webView.loadDataWithBaseURL(null, JSONObject(data).getString("about"), "text/html", "utf-8", null)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // OkGo drops requests held under this activity as tag, so a late reply does not load into
        // a destroyed web view.
        OkGo.getInstance().cancelTag(this)
    }
}
