/*
 * Lets the user set a payment password of six characters. The OK button checks the length and then
 * checks that both fields match. Only then does changePassword post the stored user id and the
 * password. On success it shows a toast and closes the screen.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_set_pay_password.*
import java.util.HashMap

class SetPayPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_pay_password)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener { finish() }
        btn_ok.setOnClickListener {
            // Only the length is checked here. For example, a 5-character entry is refused before
            // the match test runs.
            if (et_password.text.toString().length != 6) {
                MyUtils.toast(this@SetPayPasswordActivity, "请输入6位数字密码")
                return@setOnClickListener
            }
            if (et_re_password.text.toString() != et_password.text.toString()) {
                MyUtils.toast(this@SetPayPasswordActivity, "两次输入密码不一致")
                return@setOnClickListener
            }
            // The callback is empty, so nothing else happens after the request.
            changePassword {

            }
        }

    }

    private fun changePassword(function: () -> Unit) {
        val params = HashMap<String, String>()
        // The user id is read from shared preferences, not from the screen.
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["password"] = et_password.text.toString()
        HttpUtil.post(this, "mobile/jt/zfmm", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                MyUtils.toast(this@SetPayPasswordActivity, "设置成功")
                finish()
            }

            override fun onFinish() {
                super.onFinish()
                function()
            }
        })
    }
}
