/*
 * Connects JavaScript in an AgentWeb page to native actions: sharing, opening the order screen,
 * opening another web page, and showing a toast. Bridge methods are called on a WebView background
 * thread, so share, openOkOrderActivity and openVueWeb post their work through a main-looper
 * Handler to run it on the UI thread.
 */
package com.ice.yizhuangyuan.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import com.ice.yizhuangyuan.OkOrderActivity
import com.ice.yizhuangyuan.WebViewActivity
import com.just.agentweb.AgentWeb

/**
 * js调用Android方法
 */
class AndroidInterface(
    private val agent: AgentWeb,
    private val context: Context
) {
    private val deliver = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun share(title: String, url: String, content: String) {
        /**
         * @param title 标题
         * @param url 点击后跳转路径
         * @param content 内容
         */
        deliver.post {
            // title is passed as showShare's content, so it becomes the HTML-stripped share text,
            // and url serves as both the title link and the share target.
            MyUtils.showShare(context,title,url)
        }
    }

    @JavascriptInterface
    fun openOkOrderActivity(id: String) {
        deliver.post {
            OkOrderActivity.open(context,id)

        }
    }

    @JavascriptInterface
    fun openVueWeb(name: String) {
        deliver.post {
            val intent = Intent(context, WebViewActivity::class.java)
            val bundle = Bundle()
            // name is placed after the hash, so it selects a route inside the same hash-routed web
            // app.
            bundle.putString("url","http://www.lecture-host.example/yizhuangyuanvue/#/${name}")
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }


    @JavascriptInterface
    fun toast(msg: String) {
        MyUtils.toast(context, msg)
    }
}
