/*
 * Settings screen: each row opens another screen, asks for confirmation before logging out or
 * clearing the cache, or checks the server for a newer version. The two confirmation dialogs share
 * the `alert` field, and their buttons dismiss whichever dialog it currently holds. Logout runs in
 * a fixed order: remove the push alias, clear the stored user_id, post OnExit, close the dialog,
 * then log out of the IM SDK, which closes this screen only on success. The version check compares
 * the server's version string with the local version name and offers the server's download link.
 * Any OkGo requests tagged with this activity are cancelled on destroy.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import cn.jpush.android.api.JPushInterface

import com.ice.yizhuangyuan.bean.OnExit
import com.ice.yizhuangyuan.utils.CacheUtil
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.lzy.okgo.OkGo
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class SettingActivity : BaseActivity() {

    /**
     * Holds the dialog shown most recently. It is replaced each time a dialog opens and can still
     * point to one that has already been dismissed.
     */
    private var alert: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
    }

    /**
     * Must run after setContentView, because every findViewById lookup here depends on the
     * inflated layout.
     */
    private fun initView() {
        initTypeface()

        val tvBack = findViewById(R.id.tv_back) as TextView
        tvBack.setOnClickListener { finish() }

        val llFeedBack = findViewById(R.id.ll_feed_back) as LinearLayout
        llFeedBack.setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            startActivity(intent)
        }

        val llMsg = findViewById(R.id.ll_msg) as LinearLayout
        llMsg.setOnClickListener {
            startActivity(Intent(this, SystemMsgActivity::class.java))
        }

        val llAboutUs = findViewById(R.id.ll_about_us) as LinearLayout
        llAboutUs.setOnClickListener {
            val intent = Intent(this, AboutUsActivity::class.java)
            startActivity(intent)
        }

        val llExit = findViewById(R.id.ll_exit) as LinearLayout
        llExit.setOnClickListener{

            val builder = AlertDialog.Builder(this)
            val inflater = LayoutInflater.from(this)
            // The decor view is passed as the parent with attachToRoot false, so layout params
            // resolve without adding the view to the window; setView then hosts it.
            val view = inflater.inflate(R.layout.dialog_confirm,this.window.decorView as ViewGroup,false)

            view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                // `alert` is only assigned after builder.show() returns, so the null check guards
                // the dismiss call.
                if (alert != null && alert!!.isShowing){
                    alert!!.dismiss()
                }
            }

            view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {

                // 110100 is the sequence number of the alias request
                JPushInterface.deleteAlias(this, 110100)

                // Local login state is cleared and OnExit is broadcast before the IM logout, so
                // both happen even if that logout fails.
                SharedPreferenceUtil.init(this).clear("user_id")
                EventBus.getDefault().post(OnExit())
                if (alert != null && alert!!.isShowing){
                    alert!!.dismiss()
                }

                // The screen closes only when IM logout succeeds; on error the user sees a toast
                // and stays here.
                TIMManager.getInstance().logout(object :TIMCallBack{
                    override fun onSuccess() {
                        finish()
                    }

                    override fun onError(code: Int, desc: String?) {
                        // The `!!` throws if the SDK reports a null description.
                        MyUtils.toast(this@SettingActivity,desc!!)
                    }

                })
            }

            builder.setView(view)
            alert = builder.show()
        }

        val llClearCache = findViewById(R.id.ll_clear_cache) as LinearLayout
        llClearCache.setOnClickListener {

            val builder = AlertDialog.Builder(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_confirm,this.window.decorView as ViewGroup,false)

            (view.findViewById(R.id.tv_content) as TextView).text = "是否清空缓存"

            view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                if (alert != null && alert!!.isShowing){
                    alert!!.dismiss()
                }
            }

            view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                // After clearing, the size is recomputed into tv_cache so the row shows the new
                // total. Any failure there is only printed.
                CacheUtil.clearAllCache(this)
                Toast.makeText(applicationContext,"清除成功",Toast.LENGTH_SHORT).show()
                try {
                    val tvCache = findViewById(R.id.tv_cache) as TextView
                    tvCache.text = CacheUtil.getTotalCacheSize(this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (alert != null && alert!!.isShowing){
                    alert!!.dismiss()
                }
            }

            builder.setView(view)
            alert = builder.show()
        }

        val llVersionInfo = findViewById(R.id.ll_version_info) as LinearLayout
        llVersionInfo.setOnClickListener { appVersion() }

        val tvVersion = findViewById(R.id.tv_version) as TextView
        // This is the same local value that appVersion compares against the server.
        tvVersion.text = MyUtils.versionName(this)

        // Any exception while computing the size is printed, and the label keeps its layout text.
        try {
            val tvCache = findViewById(R.id.tv_cache) as TextView
            tvCache.text = CacheUtil.getTotalCacheSize(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        val tvBack = findViewById(R.id.tv_back) as TextView
        tvBack.typeface = typeface
    }

    private fun appVersion() {

        // Sends an empty parameter map; the endpoint needs nothing from the client.
        HttpUtil.post(this, "mobile/app/andVersion", HashMap<String,String>(),
                object : HttpUtil.OnHttpCallBack() {
                    override fun onSuccess(data: String) {
                        // Only the link lookup inside the button handler is wrapped in try. A
                        // parse failure here, or a missing android_version, propagates out of
                        // onSuccess.
                        var jsonObject = JSONObject(data)

                        // This is exact string equality, not ordering. A server "1.2.0" against a
                        // local "1.2.0" shows the up-to-date toast, but a server "1.1.0" against a
                        // local "1.2.0" still prompts an update.
                        if (jsonObject.getString("android_version") == MyUtils.versionName(this@SettingActivity)) {
                            MyUtils.toast(applicationContext,"已是最新版本")

                        } else {
                            val builder = AlertDialog.Builder(this@SettingActivity)
                            builder.setTitle("提示")
                            builder.setMessage("发现新版本，是否更新")
                            builder.setPositiveButton("立即更新") { dialog, which ->
                                try {
                                    val intent = Intent()
                                    intent.action = "android.intent.action.VIEW"
                                    // android_link is read only when the user taps update.
                                    // ACTION_VIEW lets the system choose which app opens the URI.
                                    val content_url = Uri.parse(jsonObject.getString("android_link"))
                                    intent.data = content_url
                                    startActivity(intent)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                            // A null listener just closes the dialog.
                            builder.setNegativeButton("暂不更新", null)
                            builder.show()
                        }
                    }
                })

    }

    override fun onDestroy() {
        // Tagged requests are cancelled before super.onDestroy, so callbacks don't arrive after
        // teardown.
        OkGo.getInstance().cancelTag(this)
        super.onDestroy()
    }
}
