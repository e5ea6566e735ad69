/*
 * Handles the payment-password change form. It follows the same old/new/confirm check order as the
 * login-password screen, but each password must be exactly 6 characters long. The first failed
 * check shows a toast and ends the click. Otherwise it posts to mobile/user/resetPwd with the
 * stored user_id and type "2".
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle

import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_change_pay_password.*

class ChangePayPasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pay_password)
        StatusBarUtil.setColor(this,Color.WHITE,50)
        initView()
    }

    private fun initView() {
        initTypeFace()
        tv_back.setOnClickListener { finish() }
        btn_ok.setOnClickListener {
            // Checks for an exact length after trimming, so inputs of 5 or 7 characters are both
            // rejected. Only the length is checked here, not the content.
            if(et_old_password.text.toString().trim().length != 6){
                MyUtils.toast(applicationContext,"支付密码为6位")
                return@setOnClickListener
            }
            if(et_new_password.text.toString().trim().length != 6){
                MyUtils.toast(applicationContext,"支付密码为6位")
                return@setOnClickListener
            }
            // The confirmation inherits the 6-character rule through equality with the new
            // password.
            if(et_ok_password.text.toString().trim() != et_new_password.text.toString().trim()){
                MyUtils.toast(applicationContext,"两次输入密码不一致")
                return@setOnClickListener
            }
            val params = hashMapOf<String,String>()
            params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
            params["oldpwd"] = et_old_password.text.toString().trim()
            params["newpwd"] = et_new_password.text.toString().trim()
            // This is the only field that differs from the login-password request sent to the same
            // endpoint, which uses "1".
            params["type"] = "2"

            HttpUtil.post(this,"mobile/user/resetPwd",params,object : HttpUtil.OnHttpCallBack(){
                override fun onSuccess(data: String) {
                    // The screen is not closed on success, and only a toast appears.
                    MyUtils.toast(applicationContext,"支付密码修改成功")
                }
            })
        }
    }

    private fun initTypeFace() {
        val typeface = Typeface.createFromAsset(assets,"iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }
}
