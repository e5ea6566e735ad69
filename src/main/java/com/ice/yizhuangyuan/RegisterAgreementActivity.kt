/*
 * Shows the registration agreement in a WebView, fetched anew from the server on each start with
 * an empty parameter map. It works the same way as the privacy screen but posts to its own
 * endpoint. It also prefixes a script that scales every image down to the view's width once the
 * page has loaded.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.ice.yizhuangyuan.utils.HttpUtil
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_register_agreement.*
import java.util.HashMap

class RegisterAgreementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_agreement)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener {
            finish()
        }
        val webSetting = webView.settings
        webSetting.javaScriptEnabled = true
    }

    /**
     * Fetching in onStart reloads the agreement whenever the screen returns to the foreground, not
     * only when it is created.
     */
    override fun onStart() {
        super.onStart()
        getInfo()
    }

    private fun getInfo() {
        HttpUtil.post(this, "mobile/jt/regxy", HashMap(), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                val varjs = ("<script type='text/javascript'>"
                        + " window.onload = function(){"
                        + "var \$img = document.getElementsByTagName('img');"
                        + "for(var p in  \$img){"
                        + "\$img[p].style.maxWidth = '100%'; \$img[p].style.height ='auto'"
                        + "}"
                        + "}"
                        + "</script>")
                // The page is loaded as UTF-8 HTML with no base URL; setting max width to 100% and
                // height to auto keeps each image inside the screen with its proportions.
                webView.loadDataWithBaseURL(null, varjs + data, "text/html", "utf-8", null)
            }
        })
    }
}
