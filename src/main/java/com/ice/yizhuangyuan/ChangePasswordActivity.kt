/*
 * Handles the login-password change form with old, new and confirmation fields. Checks run in
 * order, and the first failure shows a toast and stops the click. Only when all pass does it post
 * the trimmed old and new values, with the stored user_id and type "1", to mobile/user/resetPwd.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle

import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        StatusBarUtil.setColor(this,Color.WHITE,50)
        initView()
    }

    private fun initView() {
        initTypeFace()
        tv_back.setOnClickListener { finish() }
        btn_ok.setOnClickListener {
            // Length is measured after trimming, with a minimum of 6 and no maximum. For example,
            // "12345 " trims to 5 characters and is rejected.
            if(et_old_password.text.toString().trim().length < 6){
                MyUtils.toast(applicationContext,"密码至少为6位")
                return@setOnClickListener
            }
            if(et_new_password.text.toString().trim().length < 6){
                MyUtils.toast(applicationContext,"密码至少为6位")
                return@setOnClickListener
            }
            // The confirmation needs no length check of its own, because equality with the
            // already-checked new password implies it.
            if(et_ok_password.text.toString().trim() != et_new_password.text.toString().trim()){
                MyUtils.toast(applicationContext,"两次输入密码不一致")
                return@setOnClickListener
            }
            val params = hashMapOf<String,String>()
            params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
            // Trimmed values are sent, so leading or trailing spaces are never part of the
            // submitted password.
            params["oldpwd"] = et_old_password.text.toString().trim()
            params["newpwd"] = et_new_password.text.toString().trim()
            params["type"] = "1"
            HttpUtil.post(this,"mobile/user/resetPwd",params,object : HttpUtil.OnHttpCallBack(){
                override fun onSuccess(data: String) {
                    // On success it only shows a toast, and the form stays open with its fields
                    // filled.
                    MyUtils.toast(applicationContext,"密码修改成功")
                }
            })
        }
    }

    private fun initTypeFace() {
        val typeface = Typeface.createFromAsset(assets,"iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }
}
