/*
 * Shows an order confirmation page for one product and lets the user pay from their own balance or
 * pass the order to a parent. Each onStart asks the server for the order, fills the title and
 * price views and stores order_id and the state code, then fetches the user's role to decide
 * whether the parent-pay row appears. The confirm button branches first on the selected option in
 * type and then on state to show a set-password dialog, a low-balance popup or a password popup
 * that calls mePay. order_id and state are only valid after the order response arrives; before
 * that they hold "" and 0. onDestroy cancels OkGo requests tagged with this activity.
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
import org.json.JSONObject

class OkOrderActivity : BaseActivity() {
    companion object {
        /**
         * Stores the id in the companion before starting, because onStart reads productId. Every
         * instance shares this one value; the Intent extra restores it after a process restart.
         */
        fun open(context: Context, id: String) {
            productId = id
            context.startActivity(Intent(context, OkOrderActivity::class.java).putExtra("id", id))
        }

        /**
         * Empty until open or onCreate sets it; onStart sends it as the id of the order request,
         * and both payment calls send it as id.
         */
        var productId = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ok_order)
        // The Intent extra wins; the companion value is used only when the extra is missing.
        productId = intent.getStringExtra("id") ?: productId
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    /**
     * Payment option: 0 pays from the user's own balance, 1 asks a parent to pay. It starts at 0,
     * so tapping confirm before choosing a row takes the self-pay branch.
     */
    private var type = 0
    /**
     * Copied from the "jyst" field of the order response. The confirm handler maps 0 to the
     * set-password dialog, 2 to the low-balance popup and any other value to the password popup.
     * Until the response arrives it is 0, so an early tap shows the set-password dialog.
     */
    private var state = 0
    /**
     * Filled from the order response and sent with both payment calls; it stays "" if that request
     * has not succeeded.
     */
    private var order_id = ""
    /**
     * Makes the parent-pay row visible only when the server reports role 1. Nothing here hides the
     * row again, so any other role leaves it as the layout defines it.
     */
    private fun getUserInfo() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")

        HttpUtil.post(this, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                if (JSONObject(data).getInt("role") == 1) {
                    findViewById<LinearLayout>(R.id.ll_parent_pay).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Runs on every onStart, so coming back from SetPayPasswordActivity or RechargeActivity
     * fetches a fresh state and order id. block runs from onFinish, after success or failure
     * alike.
     */
    private fun submitOrder(id: String, block: () -> Unit) {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["id"] = id

        HttpUtil.post(this, "mobile/jt/qrdd", params, object : HttpUtil.OnHttpCallBack() {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(data: String?) {
                // Each read parses data again. A missing key makes org.json throw, which stops the
                // remaining views and fields from being set.
                findViewById<TextView>(R.id.tv_title).text = JSONObject(data).getString("title")
                findViewById<TextView>(R.id.tv_small_title).text = JSONObject(data).getString("xtitle") + "·" + JSONObject(data).getString("lsname")
                // The price is shown with two decimals, so 12.5 becomes "￥12.50". The same text is
                // later copied into both popups.
                findViewById<TextView>(R.id.tv_price).text = "￥" + java.lang.String.format("%.2f", JSONObject(data).getDouble("price"))
                findViewById<TextView>(R.id.tv_need_pay_price).text = "￥" + java.lang.String.format("%.2f", JSONObject(data).getDouble("price"))
                order_id = JSONObject(data).getString("order_id")
                state = JSONObject(data).getInt("jyst")
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    /**
     * Sends the entered password together with the product id and order id. block runs from
     * onFinish whether or not the payment succeeded.
     */
    fun mePay(password: String, id: String, order_id: String, block: () -> Unit) {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["id"] = id
        params["order_id"] = order_id
        params["password"] = password

        HttpUtil.post(this, "mobile/jt/zydzf", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                // On success the page closes. The caller's block then dismisses its popup.
                MyUtils.toast(this@OkOrderActivity, "购买成功")
                finish()
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    /**
     * Submits the order for a parent to pay. On success it only shows a toast, so the page and any
     * open popup stay as they are.
     */
    fun parentPay(id: String, order_id: String, block: () -> Unit) {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["id"] = id
        params["order_id"] = order_id

        HttpUtil.post(this, "mobile/jt/dzf", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                MyUtils.toast(this@OkOrderActivity, "订单提交成功，请等待家长支付")
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    /**
     * The handlers read type, state and order_id when they are clicked, not when they are
     * registered.
     */
    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // The two rows act as a pair of exclusive options. Each one sets type, swaps the two check
        // icons and renames the confirm button.
        findViewById<LinearLayout>(R.id.ll_me_pay).setOnClickListener {
            type = 0
            findViewById<ImageView>(R.id.iv_me_pay_check).setImageResource(R.drawable.check)
            findViewById<ImageView>(R.id.iv_parent_pay_check).setImageResource(R.drawable.uncheck)
            findViewById<TextView>(R.id.tv_ok).text = "确认支付"
        }

        findViewById<LinearLayout>(R.id.ll_parent_pay).setOnClickListener {
            type = 1
            findViewById<ImageView>(R.id.iv_me_pay_check).setImageResource(R.drawable.uncheck)
            findViewById<ImageView>(R.id.iv_parent_pay_check).setImageResource(R.drawable.check)
            findViewById<TextView>(R.id.tv_ok).text = "确认代付"
        }

        findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            when (type) {
                0 -> { // 自己支付
                    when (state) {
                        0 -> {
                            // The dialog is kept in alert so its two buttons can dismiss it.
                            // Because it cannot be cancelled, only those buttons close it.
                            val builder = AlertDialog.Builder(this)
                            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, window.decorView as ViewGroup, false)
                            dialogView.findViewById<TextView>(R.id.tv_content).text = "请先设置支付密码"
                            dialogView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                                if (alert != null) {
                                    if (alert!!.isShowing) {
                                        alert!!.dismiss()
                                    }
                                }
                            }
                            dialogView.findViewById<TextView>(R.id.tv_ok).text = "前往"
                            dialogView.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                                if (alert != null) {
                                    if (alert!!.isShowing) {
                                        alert!!.dismiss()
                                    }
                                }
                                // When the user returns from this screen, onStart requests the
                                // order again, so state can move past 0.
                                startActivity(Intent(this, SetPayPasswordActivity::class.java))
                            }
                            builder.setView(dialogView)
                            builder.setCancelable(false)
                            alert = builder.show()
                        }
                        2 -> {
                            // 余额不足
                            val outMetrics = DisplayMetrics()
                            windowManager.defaultDisplay.getMetrics(outMetrics)
                            val popupView = LayoutInflater.from(this).inflate(R.layout.popup_not_enough_money, window.decorView as ViewGroup, false)
                            // The popup is 70% of the screen width, so a 1080 px wide screen gives
                            // 756 px. The last argument makes the popup focusable.
                            val popupWindow = PopupWindow(popupView, (outMetrics.widthPixels * 0.7).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, true)

                            // The popup offers parent payment only when the page itself shows the
                            // parent-pay row.
                            popupView.findViewById<LinearLayout>(R.id.ll_parent_pay).visibility = findViewById<LinearLayout>(R.id.ll_parent_pay).visibility
                            popupView.findViewById<TextView>(R.id.tv_num).text = findViewById<TextView>(R.id.tv_price).text

                            popupView.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                                popupWindow.dismiss()
                            }

                            // The popup stays open while the user recharges. The state is
                            // refreshed by onStart, but the popup itself is not updated.
                            popupView.findViewById<LinearLayout>(R.id.ll_to_recharge).setOnClickListener {
                                startActivity(Intent(this, RechargeActivity::class.java))
                            }

                            popupView.findViewById<LinearLayout>(R.id.ll_parent_pay).setOnClickListener {
                                // The empty block leaves this popup open after the request
                                // finishes.
                                parentPay(productId, order_id) { }
                            }

                            popupWindow.isTouchable = true
                            popupWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.popup_bg_round))
                            // The dismiss listener restores full brightness on every way of
                            // closing the popup, whether by the close icon, an outside tap or
                            // back.
                            popupWindow.setOnDismissListener {
                                MyUtils.backgroundAlpha(this@OkOrderActivity, 1f)
                            }
                            popupWindow.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                            // Dimming happens after the popup is shown. The dismiss listener
                            // undoes it.
                            MyUtils.backgroundAlpha(this@OkOrderActivity, 0.5f)
                        }
                        else -> {
                            // 输入支付密码
                            val outMetrics = DisplayMetrics()
                            windowManager.defaultDisplay.getMetrics(outMetrics)
                            val popupView = LayoutInflater.from(this).inflate(R.layout.popup_pay_password, window.decorView as ViewGroup, false)
                            val popupWindow = PopupWindow(popupView, (outMetrics.widthPixels * 0.7).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, true)
                            popupView.findViewById<TextView>(R.id.tv_num).text = findViewById<TextView>(R.id.tv_price).text
                            popupView.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                                popupWindow.dismiss()
                            }
                            // Only onInputFinish reacts; onTextChanged is left empty on purpose,
                            // so partial input does nothing.
                            popupView.findViewById<GridPasswordView>(R.id.passwordView).setOnPasswordChangedListener(object : GridPasswordView.OnPasswordChangedListener {
                                override fun onInputFinish(psw: String?) {
                                    // Once the password is complete, the request is sent. When it
                                    // finishes, the keyboard is hidden if a view still has focus,
                                    // and the popup closes if the payment closed the page.
                                    mePay(psw!!, productId, order_id) {
                                        if (currentFocus != null)
                                            hideSoftInput(currentFocus!!.windowToken)
                                        // isFinishing is true only when mePay's success called
                                        // finish. After a failed payment the popup stays open for
                                        // another try.
                                        if (isFinishing) popupWindow.dismiss()
                                    }
                                }

                                override fun onTextChanged(psw: String?) {
                                }
                            })

                            popupWindow.isTouchable = true
                            popupWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.popup_bg_round))
                            popupWindow.setOnDismissListener {
                                MyUtils.backgroundAlpha(this@OkOrderActivity, 1f)
                            }
                            popupWindow.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
                            MyUtils.backgroundAlpha(this@OkOrderActivity, 0.5f)
                        }
                    }
                }

                1 -> {// 家长代付
                    // Parent payment skips the state checks, so it is sent even when no pay
                    // password is set or the balance is too low.
                    parentPay(productId, order_id) { }
                }
            }
        }
    }

    /**
     * Holds the most recent set-password dialog so its buttons can dismiss it. Each new dialog
     * replaces the previous one here.
     */
    private var alert: android.support.v7.app.AlertDialog? = null

    override fun onStart() {
        super.onStart()
        // The result only updates views and fields, so nothing waits on the completion block.
        submitOrder(productId) {
        }

        // Runs alongside the order request, with no order between the two responses.
        getUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The tag is this activity instance, so only requests sent with that tag are dropped. This
        // keeps late callbacks from touching a destroyed page.
        OkGo.getInstance().cancelTag(this)
    }
}
