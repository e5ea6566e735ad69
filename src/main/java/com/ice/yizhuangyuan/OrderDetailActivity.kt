/*
 * Shows one course order fetched from mobile/jt/ddxq and lets the user cancel it or pay for it.
 * onStart runs getUserInfo first and starts getInfo from its onFinish, so role can already be set
 * when status 2 decides whether to show the pay button. A pay tap posts to mobile/jt/ljzf and uses
 * the returned state to pick one of three outcomes: a dialog to set a pay password, a low-balance
 * popup offering recharge or a parent-pay request, or a password popup that pays directly. Every
 * successful cancel or payment calls open() with the same id and finishes this instance, so a
 * fresh screen reloads the order. The companion orderId and the courseId loaded by getInfo are the
 * shared values that every request reads.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.jungly.gridpasswordview.GridPasswordView
import com.lzy.okgo.OkGo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.json.JSONObject

/**
 * The order id lives in this process-wide field and in the Intent, from which onCreate restores it
 * after a process restart. Opening another order replaces the field for every instance, so callers
 * must go through open().
 */
class OrderDetailActivity : BaseActivity() {
    companion object {
        var orderId: String = ""

        fun open(context: Context, id: String) {
            // The id must be set before startActivity; the extra brings it back when the system
            // recreates the screen in a new process.
            orderId = id
            context.startActivity(Intent(context, OrderDetailActivity::class.java).putExtra("id", id))
        }
    }

    /**
     * Set to the dialog that show() returns, so the dialog's own buttons can close it; the click
     * listeners read it only after that assignment.
     */
    var alert: AlertDialog? = null
    /**
     * One field serves both popups; each pay tap replaces it, and onDestroy dismisses whichever
     * one is current.
     */
    var popupWindow: PopupWindow? = null
    /**
     * Stays 0 until getUserInfo succeeds; only getInfo reads it, for status 2.
     */
    private var role: Int = 0
    /**
     * Filled from "kcid" by getInfo and sent as "id" to dzf and zydzf; it is 0 if the order
     * details have not loaded.
     */
    var courseId = 0
    /**
     * Holds the integer body of the ljzf response and picks the branch in the pay handler.
     */
    var state: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // The extra wins; if it is missing, the value already in the companion field is kept.
        orderId = intent.getStringExtra("id") ?: orderId
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener {
            finish()
        }
        tv_pay.setOnClickListener {
            // The pay flow runs only when ljzf succeeds; a failure shows its error and nothing else.
            getState {
                // 0: no pay password set yet, 2: balance too low, otherwise ask for the pay password
                when (state) {
                    0 -> {
                        alert = AlertDialog.Builder(this).apply {
                            // The decor view is passed only so the layout params resolve;
                            // attachToRoot is false, so the view is not added there.
                            val dialogView = LayoutInflater.from(this@OrderDetailActivity).inflate(R.layout.dialog_confirm, window.decorView as ViewGroup, false)
                            dialogView.findViewById<TextView>(R.id.tv_content).text = "请先设置支付密码"
                            dialogView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { if (alert != null && alert!!.isShowing) alert!!.dismiss() }
                            dialogView.findViewById<TextView>(R.id.tv_ok).text = "前往"
                            dialogView.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                                if (alert != null && alert!!.isShowing) alert!!.dismiss()
                                startActivity(Intent(this@OrderDetailActivity, SetPayPasswordActivity::class.java))
                            }
                            setView(dialogView)
                            // Not cancelable, so the dialog closes only through its two buttons.
                            setCancelable(false)
                        }.show()
                    }
                    2 -> {
                        val outMetrics = DisplayMetrics()
                        windowManager.defaultDisplay.getMetrics(outMetrics)
                        val popupView = LayoutInflater.from(this).inflate(R.layout.popup_not_enough_money, window.decorView as ViewGroup, false)
                        // The popup is 70% of the screen width (1080 px gives 756) and wraps its
                        // height; the last argument makes it focusable.
                        popupWindow = PopupWindow(popupView, (outMetrics.widthPixels * 0.7).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, true)
                        // Copies the price text that getInfo already formatted, so it shows the
                        // last loaded value.
                        popupView.findViewById<TextView>(R.id.tv_num).text = tv_num.text
                        popupView.findViewById<ImageView>(R.id.iv_close).setOnClickListener { popupWindow!!.dismiss() }
                        popupView.findViewById<LinearLayout>(R.id.ll_to_recharge).setOnClickListener {
                            startActivity(Intent(this@OrderDetailActivity, MyPurseActivity::class.java))
                        }
                        popupView.findViewById<LinearLayout>(R.id.ll_parent_pay).setOnClickListener {
                            // Sends the course and order ids loaded by getInfo; on success
                            // parentPay reopens the screen itself, so the callback is empty.
                            parentPay(courseId.toString(), orderId) {}
                        }
                        popupWindow!!.apply {
                            isTouchable = true
                            setBackgroundDrawable(resources.getDrawable(R.drawable.popup_bg_round))
                            // Restores full brightness however the popup closes, undoing the 0.5
                            // dim applied just after it is shown.
                            setOnDismissListener { MyUtils.backgroundAlpha(this@OrderDetailActivity, 1f) }
                            showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                        }
                        MyUtils.backgroundAlpha(this, 0.5f)
                    }
                    else -> {
                        val outMetrics = DisplayMetrics()
                        windowManager.defaultDisplay.getMetrics(outMetrics)
                        val popupView = LayoutInflater.from(this).inflate(R.layout.popup_pay_password, window.decorView as ViewGroup, false)
                        popupWindow = PopupWindow(popupView, (outMetrics.widthPixels * 0.7).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, true)
                        popupView.findViewById<TextView>(R.id.tv_num).text = tv_num.text
                        popupView.findViewById<ImageView>(R.id.iv_close).setOnClickListener { popupWindow!!.dismiss() }
                        popupView.findViewById<GridPasswordView>(R.id.passwordView).setOnPasswordChangedListener(object : GridPasswordView.OnPasswordChangedListener {
                            override fun onTextChanged(psw: String?) {
                            }

                            // Called when every cell of the grid is filled; the entered text is
                            // assumed non-null.
                            override fun onInputFinish(psw: String?) {
                                // The popup stays open during the request; only a success replaces
                                // the screen.
                                mePay(psw!!, courseId.toString(), orderId) { }
                            }
                        })
                        popupWindow!!.apply {
                            isTouchable = true
                            setBackgroundDrawable(resources.getDrawable(R.drawable.popup_bg_round))
                            setOnDismissListener { MyUtils.backgroundAlpha(this@OrderDetailActivity, 1f) }
                            showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                        }
                        MyUtils.backgroundAlpha(this, 0.5f)
                    }
                }
            }
        }
        // On success cancelOrder reopens the order, so no extra work is passed in.
        tv_cancel.setOnClickListener { cancelOrder {} }
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the screen becomes visible again, for example after returning from
        // SetPayPasswordActivity or MyPurseActivity, so role and the order details are reloaded.
        getUserInfo {
            getInfo {}
        }
    }

    override fun onDestroy() {
        // A popup still showing when the activity is destroyed would stay attached to a window
        // that no longer exists.
        if (popupWindow != null && popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
        }
        super.onDestroy()
        // Cancels any OkGo requests tagged with this activity, so their callbacks no longer reach
        // views that have been torn down.
        OkGo.getInstance().cancelTag(this)
    }

    private fun cancelOrder(block: () -> Unit) {
        var params: MutableMap<String, String> = HashMap()
        params["id"] = orderId
        HttpUtil.post(this, "mobile/jt/qxorder", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                // Reopening with the same id starts an instance that reloads the now-cancelled
                // order; finishing this one keeps the stale screen off the back stack.
                open(this@OrderDetailActivity, orderId)
                finish()
            }

            override fun onFinish() {
                super.onFinish()
                // block runs in onFinish, after the request ends.
                block()
            }
        })
    }

    /**
     * Fills every view from the order JSON. getInt and getString throw if a key is missing, so all
     * of these fields must be present in the response.
     */
    private fun getInfo(block: () -> Unit) {
        var params: MutableMap<String, String> = HashMap()
        params["id"] = orderId
        HttpUtil.post(this, "mobile/jt/ddxq", params, object : HttpUtil.OnHttpCallBack() {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: String?) {
                val jsonObject = JSONObject(data)
                courseId = jsonObject.getInt("kcid")
                tv_title.text = jsonObject.getString("title")
                tv_second_title.text = jsonObject.getString("xtitle")
                tv_teacher_name.text = "讲师:${jsonObject.getString("lsname")}"
                tv_child_name.text = "        孩子：${jsonObject.getString("hzname")}"
                tv_account.text = "        账号：${jsonObject.getString("hzhanghao")}"
                // Price is shown with two decimals, e.g. 12.5 becomes "￥12.50".
                tv_num.text = "￥" + String.format("%.2f", jsonObject.getDouble("price"))
                // addtime arrives as a string of seconds; it is multiplied by 1000 because Date
                // takes milliseconds, e.g. "1500" becomes 1500000.
                tv_create_time.text = "下单时间：" + SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.CHINA).format(Date(jsonObject.getString("addtime").toLong() * 1000))
                tv_content.text = jsonObject.getString("content")
                // Views are only ever made visible here, never hidden, so anything not listed
                // keeps its visibility from the layout. An unknown status changes nothing beyond
                // the common fields above.
                when (jsonObject.getInt("status")) {
                    1 -> {
                        tv_cancel.visibility = View.VISIBLE
                        tv_state.text = "待支付"
                        tv_pay.visibility = View.VISIBLE
                    }
                    2 -> {
                        tv_cancel.visibility = View.VISIBLE
                        tv_state.text = "申请代支付"
                        // Pay shows for status 2 only when role is 2; if getUserInfo failed, role
                        // is still 0 and the button stays hidden.
                        if (role == 2) tv_pay.visibility = View.VISIBLE
                        tv_child_name.visibility = View.VISIBLE
                        tv_account.visibility = View.VISIBLE
                    }
                    3 -> {
                        tv_state.text = "订单已完成"
                        tv_pay_time.visibility = View.VISIBLE
                        // updtime, like addtime, is in seconds.
                        tv_pay_time.text = "支付时间：" + SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.CHINA).format(Date(jsonObject.getString("updtime").toLong() * 1000))
                    }
                    4 -> {
                        tv_state.text = "订单已取消"
                        tv_cancel_time.visibility = View.VISIBLE
                        // qxtime, like addtime, is in seconds.
                        tv_cancel_time.text = "取消时间：" + SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.CHINA).format(Date(jsonObject.getString("qxtime").toLong() * 1000))
                    }
                }
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    private fun getUserInfo(block: () -> Unit) {
        var params: MutableMap<String, String> = HashMap()
        // The user id comes from local preferences, as it does for getState, parentPay and mePay.
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                role = jsonObject.getInt("role")
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    /**
     * Calls block only from onSuccess and overrides no onFinish, so a failed request leaves state
     * unchanged and nothing runs.
     */
    fun getState(block: () -> Unit) {
        var params: MutableMap<String, String> = HashMap()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["order_id"] = orderId
        HttpUtil.post(this, "mobile/jt/ljzf", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                // The body must be a plain integer; anything else throws NumberFormatException
                // here.
                state = data!!.toInt()
                block()
            }

        })
    }

    /**
     * Posts to mobile/jt/dzf with the user, course and order ids. On success it shows a toast,
     * then reopens the screen with the companion orderId and finishes this one.
     */
    fun parentPay(courseId: String, order_id: String, block: () -> Unit) {
        var params: MutableMap<String, String> = HashMap()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["id"] = courseId
        params["order_id"] = order_id
        HttpUtil.post(this, "mobile/jt/dzf", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                MyUtils.toast(this@OrderDetailActivity, "订单提交成功，请等待家长支付")
                open(this@OrderDetailActivity, orderId)
                finish()
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }

        })
    }

    /**
     * Like parentPay but posts to mobile/jt/zydzf and also sends the entered password. On success
     * it reopens the order, which now reloads with its new status.
     */
    fun mePay(password: String, courseId: String, order_id: String, block: () -> Unit) {
        var params: MutableMap<String, String> = HashMap()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["id"] = courseId
        params["order_id"] = order_id
        params["password"] = password
        HttpUtil.post(this, "mobile/jt/zydzf", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                MyUtils.toast(this@OrderDetailActivity, "购买成功")
                open(this@OrderDetailActivity, orderId)
                finish()
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

}
