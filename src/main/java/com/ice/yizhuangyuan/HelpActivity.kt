/*
 * Shows the server's help text in a WebView, with a back button and a button that opens the
 * feedback screen. After the layout is built in onCreate, onStart posts to "mobile/user/basic" and
 * loads the reply's "help" HTML into the WebView, with an image-scaling script placed in front of
 * it. Any pending OkGo requests tagged with this activity are cancelled in onDestroy.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView

import com.ice.yizhuangyuan.utils.HttpUtil
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo

import kotlinx.android.synthetic.main.activity_help.*

import org.json.JSONObject

/**
 * 帮助反馈
 */
class HelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        StatusBarUtil.setColor(this,Color.WHITE, 50)
        initView()
    }

    override fun onStart() {
        super.onStart()
        // Fetching here rather than in onCreate reloads the help text each time the screen becomes
        // visible again, for example on return from FeedBackActivity.
        getData()
    }

    private fun getData() {
        HttpUtil.post(this,"mobile/user/basic",HashMap(),object : HttpUtil.OnHttpCallBack(){
            override fun onSuccess(data: String?) {
                // Throws JSONException if the reply is not a JSON object, and getString throws if
                // it has no "help" key.
                val jsonObject = JSONObject(data)
                val settings = webView.settings
                settings.javaScriptEnabled = true
                // Scales every image to the page width once the content has loaded
                var varjs = "<script type='text/javascript'>" +
                        " window.onload = function(){var \$img = document.getElementsByTagName('img');" +
                        "for(var p in  \$img){\$img[p].style.width = '100%'; \$img[p].style.height ='auto'}}" +
                        "</script>";
                // The script string is put before the help HTML so both end up in one document;
                // with a null base URL, relative links in the HTML have no host to resolve
                // against.
                webView.loadDataWithBaseURL(null, varjs + jsonObject.getString("help"), "text/html", "utf-8", null)
            }
        })
    }

    private fun initView() {
        initTypeface()
        findViewById<TextView>(R.id.tv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_feed_back).setOnClickListener {
            startActivity(Intent(this@HelpActivity, FeedBackActivity::class.java))
        }

    }

    private fun initTypeface() {
        // The icon font from assets supplies the back button's glyph; createFromAsset throws if
        // the file is absent.
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes pending requests tagged with this activity once the screen is gone.
        OkGo.getInstance().cancelTag(this)
    }
}
