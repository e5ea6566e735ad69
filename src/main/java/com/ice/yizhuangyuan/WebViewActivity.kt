/*
 * Shows a web page in an AgentWeb view under a native title bar, and the bar's title and extra
 * buttons follow whichever page is loaded. Before loading, the stored user_id is appended to the
 * url extra as a query parameter. An AndroidInterface is exposed to the page's JavaScript as
 * "app". Back presses and the back button walk the web history first and close the activity only
 * when no history is left. The Alipay button asks the server for a status and opens another
 * instance of this activity on one of two pages. Each onStart reloads the current page by script.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout

import com.ice.yizhuangyuan.utils.AndroidInterface
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.WebViewClient
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_web_view.*

import org.json.JSONObject

class WebViewActivity : BaseActivity() {
    /**
     * Assigned only in initView; onStart, onBackPressed and the click listeners dereference it
     * with !!, so they depend on initView having run in onCreate.
     */
    private var agentWeb: AgentWeb? = null
    private var webSettings: WebSettings? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        initTypeface()
        tv_back!!.setOnClickListener {
            // back() returns false when there is no page to go back to, and only then does the
            // activity finish.
            if (!agentWeb!!.back()) finish()
        }
        // The disk cache is cleared before the load; with LOAD_NO_CACHE below, pages are requested
        // fresh.
        AgentWebConfig.clearDiskCache(this)
        // The url extra is required; a missing extras bundle or url throws here.
        var url = intent.extras!!.getString("url")!!
        // Appends with "&" when the url already contains "?", otherwise starts the query with "?".
        // For example, "a?x=1" becomes "a?x=1&user_id=5" and "a" becomes "a?user_id=5".
        url += if (url.indexOf("?", 0, false) > -1) "&user_id=" + SharedPreferenceUtil.init(this)["user_id"] else "?user_id=" + SharedPreferenceUtil.init(this)["user_id"]
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(webView!!, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // After each load, the title bar mirrors the page's document title.
                    tv_title!!.text = view.title
                    // The send and share buttons appear only for pages whose titles match these
                    // strings exactly, and every other page hides them again.
                    if (view.title == "我的动态") {
                        tv_send_dynamics.visibility = View.VISIBLE
                    } else {
                        tv_send_dynamics.visibility = View.GONE
                    }
                    if (view.title == "我的邀请码") {
                        tv_share.visibility = View.VISIBLE
                    } else {
                        tv_share.visibility = View.GONE
                    }
                    super.onPageFinished(view, url)
                }
            })
            .createAgentWeb()
            .ready()
            .go(url)
        Logger.d(url)
        // Exposes AndroidInterface to the page's JavaScript under the name app, built from this
        // AgentWeb and this activity.
        agentWeb!!.jsInterfaceHolder.addJavaObject("app", AndroidInterface(agentWeb!!, this))
        webSettings = agentWeb!!.agentWebSettings.webSettings
        // Caching is turned off, so loads go to the network.
        webSettings!!.setJavaScriptEnabled(true)
        webSettings!!.cacheMode = WebSettings.LOAD_NO_CACHE

        tv_send_dynamics.setOnClickListener {
            startActivity(Intent(this, SendDynamicsActivity::class.java))
        }
        tv_share.setOnClickListener {
            // Shares the full url, including the appended user_id.
            MyUtils.showShare(this, "下载知行课堂APP，随时随地学习。注册时填写我的邀请码哦～", url)
        }
        tv_alipay.setOnClickListener {
            HttpUtil.postSimple(this, "mobile/Fenlei/cxzfb", HashMap<String, String?>(), object : HttpUtil.OnHttpCallBack() {
                override fun onSuccess(data: String?) {
                    // Status 200 opens the MyAlipay page and any other status opens the BindAlipay
                    // page. Either way the page opens in a new WebViewActivity, which appends
                    // user_id to it in the same way. A body that is not a JSON object, or that has
                    // no status, throws here.
                    if (JSONObject(data).getInt("status") == 200) {
                        val intent = Intent(this@WebViewActivity, WebViewActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("url", "http://www.portal.example/webapp/#/MyAlipay")
                        intent.putExtras(bundle)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this@WebViewActivity, WebViewActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("url", "http://www.portal.example/webapp/#/BindAlipay")
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }
                }
            })
        }
    }


    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible, so pages reflect changes made elsewhere,
        // such as after returning from SendDynamicsActivity.
        agentWeb!!.jsAccessEntrace.quickCallJs("window.location.reload()")
    }

    private fun initTypeface() {
        // tv_back draws its text with the bundled icon font from assets.
        tv_back!!.typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
    }

    override fun onBackPressed() {
        // Follows the same history-first rule as the on-screen back button.
        if (!agentWeb!!.back()) super.onBackPressed()
    }
}
