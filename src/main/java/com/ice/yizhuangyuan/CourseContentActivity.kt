/*
 * Displays a course page inside an AgentWeb-hosted WebView. The URL is built from the course id
 * and the stored user_id. An AndroidInterface is exposed to the page's JavaScript under the name
 * app, and the share icon sends the course title and link. open stores id and title in companion
 * fields and also passes them as extras. onCreate prefers the extras and falls back to the stored
 * values. Every onStart reloads the page through JavaScript. Back presses first step back through
 * the web view and close the screen only when that does nothing.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.widget.LinearLayout
import com.ice.yizhuangyuan.utils.AndroidInterface
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.WebViewClient
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_course_content.*

class CourseContentActivity : BaseActivity() {
    companion object {
        /**
         * Shared by all instances: each open or onCreate overwrites these, and the share action
         * reads them.
         */
        private var courseId = 0
        private var courseTitle = ""
        fun open(context: Context, id: Int, title: String) {
            courseId = id
            courseTitle = title
            context.startActivity(Intent(context, CourseContentActivity::class.java).putExtra("id", id).putExtra("title", title))
        }
    }

    private var agentWeb: AgentWeb? = null
    private var webSettings: WebSettings? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_content)
        // If the extra is missing, the companion value set by open is used instead.
        courseId = intent.getIntExtra("id", courseId)
        // getStringExtra can return null, so the elvis operator keeps the previous title instead
        // of storing null.
        courseTitle = intent.getStringExtra("title") ?: courseTitle
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        iv_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MyUtils.showShare(this@CourseContentActivity, courseTitle, "http://www.course-host.example/yizhuangyuanvue/#/CourseContent?id=$courseId")
            }
        })
        // Clears AgentWeb's disk cache on every creation. Together with LOAD_NO_CACHE below, this
        // makes the page come from the network.
        AgentWebConfig.clearDiskCache(this)
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(object : WebViewClient() {
                })
                .createAgentWeb()
                .ready()
                .go("https://www.course-host.example/yizhuangyuanvue/#/CourseContent?id=$courseId&user_id=" + SharedPreferenceUtil.init(this).get("user_id"))

        Logger.d("https://www.course-host.example/yizhuangyuanvue/#/CourseContent?id=$courseId&user_id=" + SharedPreferenceUtil.init(this).get("user_id"))
        // Registers the bridge after go() has started loading. The page reaches it under the name
        // app.
        agentWeb!!.jsInterfaceHolder.addJavaObject("app", AndroidInterface(agentWeb!!, this))
        webSettings = agentWeb!!.agentWebSettings.webSettings
        webSettings!!.setJavaScriptEnabled(true)
        webSettings!!.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs right after onCreate, so the first display loads the page and then
        // reloads it at once. agentWeb is non-null here because onCreate always sets it first.
        agentWeb!!.jsAccessEntrace.quickCallJs("window.location.reload()")
    }

    override fun onBackPressed() {
        // back() returns false when AgentWeb does not handle the step. Only then does the
        // activity's default back behaviour close the screen.
        if (!agentWeb!!.back()) {
            super.onBackPressed()
        }
    }
}
