/*
 * Runs the registration screen, which collects a mobile number, an SMS code, a nickname, a
 * password, an invitation code and a role. Requests go to the server through HttpUtil. A Handler
 * runs two delayed jobs on the main thread: a one-second countdown on the send-code label, and a
 * nickname availability check that runs 500 ms after each edit. Sending a code first asks the
 * server whether the mobile is already registered, and sends only if it is not. Registering checks
 * the code on the server, then validates the remaining fields locally before posting the
 * registration.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.ice.yizhuangyuan.adapter.IdentityAdapter
import com.ice.yizhuangyuan.bean.OnLogin
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.ice.yizhuangyuan.view.MyPopupWindow
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import kotlinx.android.synthetic.main.activity_register.*
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class RegisterActivity : BaseActivity() {

    //选择身份
    private var selectIdentity: Int = 1
    //身份数据
    private lateinit var identityList: ArrayList<String>
    //选择身份popupWindow
    private lateinit var popupWindow: MyPopupWindow

    private lateinit var iconfont: Typeface

    /**
     * Holds the dialog shown most recently, by showMsg or by the already-registered prompt; each
     * OK button dismisses whatever this refers to when tapped, so a newer dialog replaces the
     * older reference.
     */
    private var alertDialog:AlertDialog?=null

    /**
     * Inflates dialog_alert against the decor view only for layout params (attachToRoot is false),
     * fills in the message, then shows the dialog and keeps it in alertDialog so the OK button can
     * dismiss it.
     */
    fun showMsg(msg:String){
        val builder=AlertDialog.Builder(this)
        val inflater=LayoutInflater.from(this)
        val alertView=inflater.inflate(R.layout.dialog_alert,window.decorView as ViewGroup,false)
        alertView.findViewById<View>(R.id.tv_ok).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                alertDialog?.let {
                    if (it.isShowing){
                        it.dismiss()
                    }
                }
            }
        })
        val tv=alertView.findViewById<TextView>(R.id.tv_msg)
        tv.text=msg

        builder.setView(alertView)
        alertDialog=builder.show()
    }

    /**
     * Both message kinds are handled on the main thread, so their bodies can touch views directly;
     * onDestroy clears the queue.
     */
    @SuppressLint("HandlerLeak")
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SEND_CODE -> {
                    // Relies on the label holding "<n>s", as set when a code is sent: "60s"
                    // becomes 60 and the label shows "59s", and so on; at "1s" the label and its
                    // clickability come back, 60 seconds after the send.
                    val time = tv_send_code.text.toString().replace("s", "").toInt()
                    if (time == 1) {
                        tv_send_code.isClickable = true
                        tv_send_code.text = "发送验证码"
                    } else {
                        tv_send_code.text = "${time-1}s"
                        sendEmptyMessageDelayed(SEND_CODE, 1000L)
                    }
                }
                // afterTextChanged queues one message per edit without removing earlier ones, so
                // several checks may run; each hides the tip and cancels any request still tagged
                // VERIFY_NICKNAME before sending its own, so an empty nickname leaves the tip
                // hidden.
                VERIFY_NICKNAME -> {
                    tv_tip.visibility=View.GONE
                    OkGo.getInstance().cancelTag(VERIFY_NICKNAME)
                    if (TextUtils.isEmpty(et_nickname.text.toString().trim())){
                        return
                    }
                    val params=HashMap<String,String>()
                    params["nickname"]=et_nickname.text.toString().trim()
                    HttpUtil.postSimple(this@RegisterActivity,"mobile/Login/unionNicename",
                        params,VERIFY_NICKNAME,object :HttpUtil.OnHttpCallBack(){
                        override fun onSuccess(data: String) {
                            val obj=JSONObject(data)
                            // Status 200 means the nickname is free; any other status shows the
                            // "already used" text in red.
                            if (obj.getInt("status")==200){
                                tv_tip.visibility=View.VISIBLE
                                tv_tip.setTextColor(resources.getColor(R.color.colorPrimary))
                                tv_tip.text="该昵称可用"
                            }else{
                                tv_tip.visibility=View.VISIBLE
                                tv_tip.setTextColor(0xffff4545.toInt())
                                tv_tip.text="该昵称已被使用、请重新设置"
                            }
                        }
                    })
                }
                else -> {
                }
            }
        }
    }

    /**
     * 初始化绑定IconFont字体文件
     */
    private fun initIconFont() {
        // The font is read from assets once per onCreate and applied to the two icon labels.
        iconfont = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = iconfont
        tv_identity_right.typeface=iconfont
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initIconFont()
        //选择身份
        identityList= ArrayList()
        identityList.add("学生")
        identityList.add("家长")
        identityList.add("讲师")
        identityList.add("机构")
        //返回
        tv_back.setOnClickListener {
            finish()
        }
        //请选择身份
        ll_choose_identity.setOnClickListener {
            // The popup and its adapter are rebuilt on every click; the adapter gets
            // selectIdentity - 1 as the position to mark.
            val contentView = LayoutInflater.from(this).inflate(R.layout.popup_select_identity, null)
            val listView = contentView.findViewById<ListView>(R.id.listview)
            val adapter = IdentityAdapter(this, identityList, selectIdentity - 1)
            listView.adapter = adapter
            listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    selectIdentity = pos + 1
                    adapter.updateData(identityList, pos)
                    tv_identity.text = identityList[pos]
                    popupWindow.dismiss()
                }
            }
            // popupWindow is assigned before it is shown, so the item listener's dismiss call
            // finds it set.
            popupWindow = MyUtils.initPopupWindow(this, contentView)
            MyUtils.showPopupWindow(this, popupWindow, ll_parent)

        }
        //昵称格式
        et_nickname.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Each edit schedules a check 500 ms later.
                handler.sendEmptyMessageDelayed(VERIFY_NICKNAME,500)

            }

        })
        //验证码
        tv_send_code.setOnClickListener {
            val mobile = et_mobile.text.toString().trim()
            // Only the length is checked: any 11 characters pass.
            if (mobile.length != 11) {
                showMsg("手机号输入错误，请重新输入手机号")
                return@setOnClickListener
            }
            val params = HashMap<String, String>()
            params.put("mobile", mobile)
            // The same params map, with mobile and role, is reused for the later send/send
            // request.
            params.put("role", "" + selectIdentity.toString())
            HttpUtil.postSimple(this,"mobile/Login/isReg",params,object :HttpUtil.OnHttpCallBack(){
                override fun onSuccess(data: String) {
                    val obj=JSONObject(data)
                    // Status 201 means the mobile is already registered. The dialog names the
                    // currently selected role, and its button, relabelled, closes the dialog and
                    // finishes this activity.
                    if (obj.getInt("status")==201){
                        //手机号已被注册
                        val builder=AlertDialog.Builder(this@RegisterActivity)
                        val inflater=LayoutInflater.from(this@RegisterActivity)
                        val alertView=inflater.inflate(R.layout.dialog_alert,window.decorView as ViewGroup,false)
                        alertView.findViewById<TextView>(R.id.tv_ok).text="立即登陆"
                        alertView.findViewById<View>(R.id.tv_ok).setOnClickListener(object :View.OnClickListener{
                            override fun onClick(v: View?) {
                                alertDialog?.let {
                                    if (it.isShowing){
                                        it.dismiss()
                                    }
                                }
                                this@RegisterActivity.finish()
                            }
                        })
                        val tv=alertView.findViewById<TextView>(R.id.tv_msg)
                        tv.text="该手机号已注册易状元"+identityList[selectIdentity-1]+"账号"
                        builder.setView(alertView)
                        alertDialog=builder.show()
                    }else{
                        //手机号未被注册
                        HttpUtil.post(this@RegisterActivity,"mobile/send/send",params,object :HttpUtil.OnHttpCallBack(){
                            override fun onSuccess(data: String) {
                                MyUtils.toast(applicationContext, "发送成功")
                                // Disables further taps and seeds the "60s" text that the
                                // SEND_CODE handler counts down from.
                                tv_send_code.isClickable = false
                                tv_send_code.text = "60s"
                                // A second send answered before the countdown ends restarts it
                                // rather than running a second one.
                                handler.removeMessages(SEND_CODE)
                                handler.sendEmptyMessageDelayed(SEND_CODE, 1000)
                            }
                        })
                    }
                }
            })
        }
        //登陆
        tv_login.setOnClickListener { finish() }
        //注册
        btn_register.setOnClickListener {
            val params = HashMap<String, String>()
            params.put("mobile", et_mobile.text.toString().trim())
            // The value was put on the previous line, so the non-null assertion holds.
            if (params["mobile"]!!.length != 11) {
                showMsg("手机号输入错误，请重新输入手机号")
                return@setOnClickListener
            }
            params.put("code",et_code.text.toString().trim())
            if (TextUtils.isEmpty(params["code"])){
                showMsg("请输入验证码")
                return@setOnClickListener
            }
            // The nickname and password checks run only after the server accepts the code. A bad
            // nickname is therefore reported only after a checkCode round trip. The same params
            // map, already holding mobile and code, is extended here and posted to reg.
            HttpUtil.post(this,"mobile/MobileBase/checkCode",params,object :HttpUtil.OnHttpCallBack(){
                override fun onSuccess(data: String) {
                    params.put("nickname", et_nickname.text.toString().trim())
                    if (TextUtils.isEmpty(params["nickname"])){
                        showMsg("昵称格式不正确")
                        return
                    }
                    // The nickname must be 1 to 15 characters after trimming; both failures show
                    // the same message.
                    if (params["nickname"]!!.length>15){
                        showMsg("昵称格式不正确")
                        return
                    }
                    params["role"]=""+selectIdentity.toString()
                    // Both passwords are compared after trimming, and the trimmed value is what
                    // gets sent; at least 6 characters are required.
                    if (et_password.text.toString().trim().length<6){
                        showMsg("密码至少为6位")
                        return
                    }
                    if (et_password.text.toString().trim() !=
                            et_re_password.text.toString().trim()){
                        showMsg("两次密码输入不一致")
                        return
                    }
                    params.put("pwd",et_password.text.toString().trim())

                    // The invitation code is sent untrimmed and may be empty.
                    params.put("sjyqcode",et_invitation.text.toString())

                    HttpUtil.post(this@RegisterActivity,"mobile/login/reg",params,object :HttpUtil.OnHttpCallBack(){
                        override fun onSuccess(data: String) {
                            // Expects "user_id" in the response and stores it before opening
                            // MainActivity. Posting OnLogin lets EventBus subscribers react to the
                            // new login before this screen finishes.
                            val obj=JSONObject(data)
                            val sp=SharedPreferenceUtil.init(this@RegisterActivity)
                            sp.put("user_id",obj.getString("user_id"))
                            startActivity(Intent(this@RegisterActivity,MainActivity::class.java))
                            EventBus.getDefault().post(OnLogin())
                            finish()
                        }
                    })
                }
            })

        }
    }

    /**
     * Cancels requests tagged with this activity and the nickname tag, then drops every queued
     * handler message. This keeps the countdown and nickname checks from touching views after
     * destruction.
     */
    override fun onDestroy() {
        OkGo.getInstance().cancelTag(this)
        OkGo.getInstance().cancelTag(VERIFY_NICKNAME)
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * The message codes for the handler; VERIFY_NICKNAME also doubles as the OkGo tag of the
         * nickname request.
         */
        private const val SEND_CODE = 0
        private const val VERIFY_NICKNAME = 1
    }

}
