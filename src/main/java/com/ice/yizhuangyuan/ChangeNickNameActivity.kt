package com.ice.yizhuangyuan

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils

import com.ice.yizhuangyuan.bean.OnChageUserInfo
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_change_nick_name.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ChangeNickNameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_nick_name)
        StatusBarUtil.setColor(this,Color.WHITE,50)
        initView()
    }

    private fun initView() {
        initTypeface()
        tv_back.setOnClickListener { finish() }
        btn_save.setOnClickListener {
            // Checks the trimmed text, so whitespace-only input such as "   " becomes "" and is
            // rejected.
            if(TextUtils.isEmpty(et_nickname.text.toString().trim())){
                MyUtils.toast(applicationContext,"请输入昵称")
                return@setOnClickListener
            }
            changeUserInfo(et_nickname.text.toString().trim())
        }

    }

    private fun changeUserInfo(nickName:String) {
        val params = hashMapOf<String,String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["nickname"] = nickName
        HttpUtil.post(this,"mobile/user/changeMsg",params,object : HttpUtil.OnHttpCallBack(){
            override fun onSuccess(data: String) {
                MyUtils.toast(this@ChangeNickNameActivity,"修改成功")
                // Posted before finish(), so listeners get the change while this screen is
                // closing.
                EventBus.getDefault().post(OnChageUserInfo())
                finish()
            }
        })
    }

    private fun initTypeface() {
        // Draws tv_back's text with the bundled icon font's glyphs.
        val typeface = Typeface.createFromAsset(assets,"iconfont/iconfont.ttf")
        tv_back.typeface = typeface
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, not onCreate, so coming back to this screen fetches the data again and
        // overwrites whatever was typed.
        getUserInfo()
    }
    private fun getUserInfo() {
        val params = hashMapOf<String,String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this,"mobile/user/userMsg",params,object : HttpUtil.OnHttpCallBack(){
            override fun onSuccess(data: String) {
                // org.json throws if the response is not a JSON object or has no "nickname" key.
                val json = JSONObject(data)
                et_nickname.setText(json.getString("nickname"))

            }
        })
    }
}
