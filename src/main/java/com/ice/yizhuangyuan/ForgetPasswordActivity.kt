/*
 * Resets a forgotten password by phone number. The user picks one of four roles in a popup,
 * requests an SMS code, then submits the code and a repeated new password. A successful code
 * request disables the send button and starts a handler loop that counts its label down once per
 * second. onDestroy cancels pending requests and clears any queued tick, so no callback outlives
 * the screen.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.ice.yizhuangyuan.adapter.IdentityAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.view.MyPopupWindow
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import kotlinx.android.synthetic.main.activity_forget_password.*

class ForgetPasswordActivity : BaseActivity() {
    // One-based role index; it is sent as "role" on reset and defaults to the first list entry.
    var selectIdentity = 1
    private var iconfont: Typeface? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initIconFont()
        tv_back.setOnClickListener { finish() }
        ll_choose_identity.setOnClickListener {
            val contentView = LayoutInflater.from(this).inflate(R.layout.popup_select_identity, null)
            val listView = contentView.findViewById<ListView>(R.id.listview)
            val identityList = ArrayList<String>()
            identityList.add("学生")
            identityList.add("家长")
            identityList.add("讲师")
            identityList.add("机构")
            // The adapter works with zero-based positions, so the stored one-based role is shifted
            // down by one to mark the current choice.
            val identityAdapter = IdentityAdapter(this, identityList, selectIdentity - 1)
            listView.adapter = identityAdapter
            listView.onItemClickListener =
                    AdapterView.OnItemClickListener { _, _, position, _ ->
                        selectIdentity = position + 1
                        // Marks the clicked row as selected, so reopening the popup highlights it.
                        identityAdapter.updateData(identityList, position)
                        tv_identity.text = identityList[position]
                        // popupWindow is assigned below before the popup is shown, so it is set
                        // whenever a row can be clicked.
                        popupWindow!!.dismiss()
                    }
            // Each tap builds a new list and popup and replaces the previous popupWindow
            // reference.
            popupWindow = MyUtils.initPopupWindow(this, contentView)
            MyUtils.showPopupWindow(this, popupWindow!!, ll_parent)
        }
        tv_send_code.setOnClickListener {
            val mobile = et_mobile.text.toString().trim()
            // Only the length is checked: any trimmed input of exactly 11 characters passes,
            // digits or not.
            if (mobile.length != 11) {
                MyUtils.toast(applicationContext, "手机号格式不正确")
                return@setOnClickListener
            }
            val params = HashMap<String, String>()
            params["mobile"] = mobile
            HttpUtil.post(this, "mobile/send/send", params, object : HttpUtil.OnHttpCallBack() {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: String) {
                    MyUtils.toast(applicationContext, "发送成功")
                    // Blocks resending until the countdown reaches its end and re-enables the
                    // button.
                    tv_send_code.isClickable = false
                    // The handler parses this label, so it must stay in the form "<number>s".
                    tv_send_code.text = "60s"
                    // The first tick comes one second later, then the handler schedules each next
                    // one. A second send answered before the countdown ends restarts it.
                    handler.removeMessages(SEND_CODE)
                    handler.sendEmptyMessageDelayed(SEND_CODE, 1000)
                }
            })
        }
        btn_ok.setOnClickListener {
            val params = HashMap<String, String>()
            params["mobile"] = et_mobile.text.toString().trim()
            // Same 11-character rule as the send-code button; checks run in order, and the first
            // failure shows a toast and stops the submit.
            if (params["mobile"]!!.length != 11) {
                MyUtils.toast(applicationContext, "手机号格式不正确")
                return@setOnClickListener
            }
            params["code"] = et_code.text.toString().trim()
            if (TextUtils.isEmpty(params["code"])) {
                MyUtils.toast(applicationContext, "请输入验证码")
                return@setOnClickListener
            }
            params["role"] = selectIdentity.toString()
            // Length is measured after trimming, so leading and trailing spaces do not count
            // toward the six.
            if (et_password.text.toString().trim().length < 6) {
                MyUtils.toast(applicationContext, "密码至少为6位")
                return@setOnClickListener
            }
            if (et_password.text.toString().trim() != et_re_password.text.toString().trim()) {
                MyUtils.toast(applicationContext, "两次密码输入不一致")
                return@setOnClickListener
            }
            // Both entries are sent even though they were just checked to be equal.
            params["pwd1"] = et_password.text.toString().trim()
            params["pwd2"] = et_re_password.text.toString().trim()
            HttpUtil.post(this, "mobile/login/resetPwd", params, object : HttpUtil.OnHttpCallBack() {
                override fun onSuccess(data: String) {
                    MyUtils.toast(applicationContext, "修改成功，请登录")
                }
            })
        }
    }

    private fun initIconFont() {
        iconfont = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf");
        tv_back.typeface = iconfont
        tv_back.typeface = iconfont
    }

    var popupWindow: MyPopupWindow? = null
    override fun onDestroy() {
        // Cancels OkGo requests tagged with this activity, so their callbacks stop before the
        // views are gone.
        OkGo.getInstance().cancelTag(this)
        super.onDestroy()
        // Drops any queued countdown tick, which would otherwise keep rescheduling itself after
        // the activity ends.
        handler.removeCallbacksAndMessages(null)
    }

    // Counts the resend button down once per second until it can be clicked again
    @SuppressLint("HandlerLeak")
    private val handler : Handler = object : Handler() {
        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == SEND_CODE) {
                // Recovers the remaining seconds by stripping "s" from the label, e.g. "60s" gives
                // 60.
                val second = (findViewById<View>(R.id.tv_send_code) as TextView).text.toString().replace("s", "").toInt()
                // From "60s" each tick subtracts one; the tick that finds "1s" restores the
                // button, about 60 seconds after the code was sent.
                if (second == 1) {
                    tv_send_code.isClickable = true
                    tv_send_code.text = "发送验证码"
                } else {
                    tv_send_code.text = "${second - 1}s"
                    sendEmptyMessageDelayed(SEND_CODE, 1000)
                }
            }
        }
    }

    companion object {
        /**
         * Message code that marks countdown ticks for the handler.
         */
        private const val SEND_CODE = 0
    }
}
