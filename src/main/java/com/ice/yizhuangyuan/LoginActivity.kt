/*
 * Runs the login screen. It restores the saved identity and the two remember toggles from
 * SharedPreferenceUtil, opens popups for the registration terms and the identity choice, and posts
 * the mobile number, password and role to the login endpoint. onCreate must call setContentView
 * before initIconFont and before wiring the listeners, because the synthetic view references
 * resolve against that layout. The toggle listeners and the login callback write the same stored
 * keys that the next onCreate reads back. EventBus registration lasts from onCreate to onDestroy,
 * so an OnLogin event can close this screen.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.CardView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.ice.yizhuangyuan.adapter.IdentityAdapter
import com.ice.yizhuangyuan.bean.OnLogin
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.ice.yizhuangyuan.view.MyPopupWindow
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class LoginActivity : BaseActivity() {
    /**
     * True when the stored "remember_password" is anything but "0". The click handler flips it
     * after updating the view and the store, so the two stay in step.
     */
    private var remenberPassword = false
    /**
     * Holds the identity picker so the list's item click, created before this is assigned, can
     * dismiss it. It is assigned before the popup is shown, so the !! in that handler finds it
     * non-null.
     */
    private var popupWindow: MyPopupWindow? = null
    private lateinit var iconfont: Typeface
    /**
     * Starts true, but onCreate sets it false when "remember_identity" is absent or "0". After
     * onCreate it therefore matches the stored flag.
     */
    private var rememberIdentity = true

    /**
     * A 1-based role number that defaults to the first identity and is sent as "role". For
     * example, tapping list position 2 sets it to 3 and sends "3".
     */
    private var selectIdentity = 1
    // The identities in the picker's order; selectIdentity is 1-based into it.
    private val identities = arrayListOf("\u5b66\u751f", "\u5bb6\u957f", "\u8bb2\u5e08", "\u673a\u6784")

    /**
     * Loads the icon font from assets and applies it to the arrow and both check marks, whose
     * check_no and check_select strings are drawn in it.
     */
    private fun initIconFont() {
        iconfont = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_arrow_down!!.typeface = iconfont
        tv_remember_password!!.typeface = iconfont
        tv_remember_identity!!.typeface = iconfont
    }

    /**
     * Delivered on the main thread because finish acts on the activity. Any OnLogin posted while
     * this is registered closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(onLogin: OnLogin) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with register in onCreate so the bus stops calling this activity once it is
        // destroyed.
        EventBus.getDefault().unregister(this)
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        EventBus.getDefault().register(this)

        initIconFont()

        // A stored identity overrides the default. Integer.parseInt throws on a non-numeric value,
        // and identities[selectIdentity - 1] needs a number from 1 to 4.
        if (!TextUtils.isEmpty(SharedPreferenceUtil.init(this).get("identity"))) {
            selectIdentity = Integer.parseInt(SharedPreferenceUtil.init(this).get("identity"))
            // The label shows the restored identity.
            tv_identity!!.text = identities[selectIdentity - 1]
        }

        // Removing the key with clear makes get return the "0" default, so an absent key and "0"
        // both mean unchecked.
        if (SharedPreferenceUtil.init(this).get("remember_password", "0") == "0") {
            tv_remember_password!!.setTextColor(Color.BLACK)
            tv_remember_password!!.text = resources.getString(R.string.check_no)
        } else {
            tv_remember_password!!.setTextColor(resources.getColor(R.color.colorPrimary))
            tv_remember_password!!.text = resources.getString(R.string.check_select)
            remenberPassword = true
        }

        if (SharedPreferenceUtil.init(this).get("remember_identity", "0") == "0") {
            tv_remember_identity!!.setTextColor(Color.BLACK)
            tv_remember_identity!!.text = resources.getString(R.string.check_no)
            rememberIdentity = false
        } else {
            tv_remember_identity!!.setTextColor(resources.getColor(R.color.colorPrimary))
            tv_remember_identity!!.text = resources.getString(R.string.check_select)
        }

        tv_register!!.setOnClickListener {
            // The decor view is passed only for layout params and the view is not attached to it;
            // the popup becomes its host below.
            val inflate = LayoutInflater.from(this).inflate(
                R.layout.popup_register_agreement, window.decorView as ViewGroup, false
            )

            // A local popup kept apart from the popupWindow field, so the registration dialog and
            // the identity picker don't overwrite each other.
            val popupWindow = PopupWindow()

            // The root fills the screen (MATCH_PARENT below), so a tap outside the card dismisses
            // the dialog.
            inflate.findViewById<RelativeLayout>(R.id.root).setOnClickListener {
                popupWindow.dismiss()
            }

            // Swallow clicks on the card so they don't reach the dismissing root
            inflate.findViewById<CardView>(R.id.cv_content)
                .setOnClickListener {

                }

            // Turn the agreement and privacy titles inside the popup text into colored links
            val span = SpannableStringBuilder()
            // Copies the layout's text into a builder so spans can be set at fixed character
            // offsets. The text must be at least 95 characters long for the ranges 75..90 and
            // 91..95 to fit.
            span.append(inflate.findViewById<TextView>(R.id.tv_content).text.toString())
            val agreementClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(
                        Intent(
                            this@LoginActivity,
                            RegisterAgreementActivity::class.java
                        )
                    )
                }
            }
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either end of the range out of the link.
            span.setSpan(agreementClickableSpan, 75, 90, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            inflate.findViewById<TextView>(R.id.tv_content).text = span
            val agreementColorSpan = ForegroundColorSpan(Color.parseColor("#16B3A2"))
            span.setSpan(agreementColorSpan, 75, 90, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
            inflate.findViewById<TextView>(R.id.tv_content).movementMethod =
                LinkMovementMethod.getInstance()
            inflate.findViewById<TextView>(R.id.tv_content).text = span

            val privacyClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@LoginActivity, PrivacyActivity::class.java))
                }

            }
            span.setSpan(privacyClickableSpan, 91, 95, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            inflate.findViewById<TextView>(R.id.tv_content).text = span
            val privacyColorSpan = ForegroundColorSpan(Color.parseColor("#16B3A2"))
            span.setSpan(privacyColorSpan, 91, 95, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            inflate.findViewById<TextView>(R.id.tv_content).movementMethod =
                LinkMovementMethod.getInstance()
            inflate.findViewById<TextView>(R.id.tv_content).text = span

            // Agreeing opens registration and closes the dialog; declining only closes it.
            inflate.findViewById<TextView>(R.id.tv_agree).setOnClickListener {
                startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
                popupWindow.dismiss()
            }

            inflate.findViewById<TextView>(R.id.tv_not_agree).setOnClickListener {
                popupWindow.dismiss()
            }

            popupWindow.contentView = inflate
            popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
            popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Focusable lets the popup take key and touch input ahead of the activity window.
            popupWindow.isFocusable = true
            popupWindow.isTouchable = true

            popupWindow.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
        }

        tv_agreement.setOnClickListener {
            startActivity(Intent(this, RegisterAgreementActivity::class.java))
        }

        tv_privacy.setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }

        tv_forget_password!!.setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }

        // Each tap writes the store first and flips the field last, so the branch taken reflects
        // the state before the tap.
        ll_remember_password!!.setOnClickListener {
            if (remenberPassword) {
                tv_remember_password!!.setText(R.string.check_no)
                tv_remember_password!!.setTextColor(resources.getColor(android.R.color.black))
                SharedPreferenceUtil.init(this).clear("remember_password")
            } else {
                tv_remember_password!!.setText(R.string.check_select)
                tv_remember_password!!.setTextColor(resources.getColor(R.color.colorPrimary))
                SharedPreferenceUtil.init(this).put("remember_password", "1")
            }
            remenberPassword = !remenberPassword
        }

        ll_remember_identity!!.setOnClickListener {
            if (rememberIdentity) {
                tv_remember_identity!!.setText(R.string.check_no)
                tv_remember_identity!!.setTextColor(resources.getColor(android.R.color.black))
                SharedPreferenceUtil.init(this).clear("remember_identity")
            } else {
                tv_remember_identity!!.setText(R.string.check_select)
                tv_remember_identity!!.setTextColor(resources.getColor(R.color.colorPrimary))
                SharedPreferenceUtil.init(this).put("remember_identity", "1")
            }
            rememberIdentity = !rememberIdentity
        }

        ll_choose_identity!!.setOnClickListener {
            // The inflation with a null parent is what the InflateParams suppression on onCreate
            // covers.
            val contentView =
                LayoutInflater.from(this).inflate(R.layout.popup_select_identity, null)

            val lvIdentity = contentView.findViewById<ListView>(R.id.listview)

            // The adapter gets the 0-based index of the current choice.
            val identityAdapter = IdentityAdapter(this, identities, selectIdentity - 1)
            lvIdentity.adapter = identityAdapter

            // A pick stores position + 1, passes the new position to the adapter, updates the
            // label and closes the picker.
            lvIdentity.setOnItemClickListener { _, _, position, _ ->
                selectIdentity = position + 1
                identityAdapter.updateData(identities, position)
                tv_identity!!.text = identities[position]
                popupWindow!!.dismiss()
            }

            popupWindow = MyUtils.initPopupWindow(this, contentView)
            MyUtils.showPopupWindow(this, popupWindow!!, ll_parent!!)
        }

        btn_login!!.setOnClickListener {
            val mobile = et_mobile!!.text.toString().trim()
            // The length is checked after trimming. Only exactly 11 characters pass, and the
            // characters themselves are not checked.
            if (mobile.length != 11) {
                MyUtils.toast(applicationContext, "\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e")
                return@setOnClickListener
            }

            val password = et_password!!.text.toString().trim()
            // Passwords shorter than 6 characters after trimming are rejected before any request
            // is sent.
            if (password.length < 6) {
                MyUtils.toast(applicationContext, "\u5bc6\u7801\u6700\u5c11\u4e3a6\u4f4d")
                return@setOnClickListener
            }

            val params = HashMap<String, String>()
            params["mobile"] = mobile
            params["pwd"] = password
            params["dlnum"] = "android"
            // The role is sent as the 1-based number in text form.
            params["role"] = selectIdentity.toString() + ""

            HttpUtil.post(this, "mobile/login/login",
                params, object : HttpUtil.OnHttpCallBack() {
                    // JSONObject and getInt throw on malformed data or a missing or non-numeric
                    // "user_id", before anything is stored.
                    override fun onSuccess(data: String) {
                        val jsonObject = JSONObject(data)

                        SharedPreferenceUtil.init(this@LoginActivity)
                            .put("user_id", jsonObject.getInt("user_id").toString() + "")

                        // The identity is saved only if the remember flag is "1" at this moment.
                        // Otherwise any earlier saved identity is removed, and the next onCreate
                        // falls back to the default.
                        if (SharedPreferenceUtil.init(this@LoginActivity)
                                .get("remember_identity", "0") == "1"
                        ) {
                            SharedPreferenceUtil.init(this@LoginActivity)
                                .put("identity", "$selectIdentity")
                        } else {
                            SharedPreferenceUtil.init(this@LoginActivity).clear("identity")
                        }

                        // Finishing removes the login screen, so pressing back on the main screen
                        // does not return here.
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                })
        }
    }
}
