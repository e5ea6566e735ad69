/*
 * Screen where a student asks to link a parent account. Each onStart loads the parent identity
 * types and then the current link status. Status 1 or 2 locks the form and refills it with the
 * linked parent; otherwise the student picks an identity in a popup and submits. jsonArray,
 * identityList and selectIdentity are shared across these steps: the index chosen in identityList
 * is used to read the identity "id" from jsonArray when submitting.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import com.ice.yizhuangyuan.adapter.IdentityAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.ice.yizhuangyuan.view.MyPopupWindow
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import kotlinx.android.synthetic.main.activity_bind_parent.*
import kotlinx.android.synthetic.main.popup_select_identity.view.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * 关联家长
 */
class BindParentActivity : BaseActivity() {

    /**
     * Rebuilt on each tap of the identity row and kept here so the list's item click can dismiss
     * it.
     */
    var popupWindow: MyPopupWindow? = null
    /**
     * Index into both identityList and jsonArray. It starts at 0 to match the default label, which
     * shows the first entry.
     */
    var selectIdentity: Int = 0
    /**
     * Identity names, rebuilt from jsonArray once the identity request finishes, in the same order
     * as jsonArray.
     */
    var identityList = ArrayList<String>()
    /**
     * Raw identity entries, each read for "shenfen" (name) and "id".
     */
    private var jsonArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_parent)
        StatusBarUtil.setColor(this@BindParentActivity, Color.WHITE, 50)
        initView()
    }

    /**
     * Loading in onStart rather than onCreate refreshes the state every time the screen becomes
     * visible again.
     */
    override fun onStart() {
        super.onStart()
        initData()
    }
    private fun initData() {
        // This runs after getIdentityList has finished: queryParent matches against identityList,
        // which is filled only in that request's onFinish, and its label replaces the default.
        getIdentityList {
            queryState(){

            }
        }
    }
    /**
     * 获取家长身份
     */
    private fun getIdentityList(block: () -> Unit) {
        // Cleared before the request, so a failed request leaves identityList empty rather than
        // stale.
        jsonArray = JSONArray()
        HttpUtil.post(this@BindParentActivity, "mobile/Fenlei/sf", HashMap<String, String>(), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                jsonArray = JSONArray(data)
                // Default label is the first identity, matching selectIdentity's initial 0.
                tv_identity.text = jsonArray.getJSONObject(0).getString("shenfen")
            }

            // Builds the name list from whatever jsonArray holds at this point, then runs block to
            // continue the chain.
            override fun onFinish() {
                super.onFinish()
                identityList = ArrayList()
                for (position in 0 until jsonArray.length())
                    identityList.add(jsonArray.getJSONObject(position).getString("shenfen"))
                block()
            }
        })
    }
    /**
     * Reads "jzstatus": 0 leaves the form editable, 1 (requested) and 2 (linked) lock it. Both 1
     * and 2 then load the linked parent into the fields.
     */
    private fun queryState(block:()->Unit) {
        val params = HashMap<String, String>()
        params.put("user_id", SharedPreferenceUtil.init(this@BindParentActivity).get("user_id"))
        HttpUtil.post(this@BindParentActivity, "mobile/Stud/wcxgl",params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                if (JSONObject(data).getInt("jzstatus")!=0){
                    if (JSONObject(data).getInt("jzstatus")==1){
                        btn_ok.text = "已申请关联"
                        cardView_ok.setCardBackgroundColor(Color.parseColor("#666666"))
                        // An empty listener replaces the submit handler, so a second link request
                        // cannot be sent.
                        btn_ok.setOnClickListener{}
                        // Both flags are cleared so the field cannot gain focus by key or by
                        // touch.
                        et_parent_name.isFocusable = false
                        et_parent_name.isFocusableInTouchMode= false

                        et_parent_account.isFocusable = false
                        et_parent_account.isFocusableInTouchMode= false

                        // Disables the identity picker while a link exists.
                        ll_choose_identity.setOnClickListener{}
                        queryParent() {}
                    }else if (JSONObject(data).getInt("jzstatus")==2){
                        btn_ok.text = "已关联"
                        cardView_ok.setCardBackgroundColor(Color.parseColor("#666666"))
                        btn_ok.setOnClickListener{}
                        et_parent_name.isFocusable = false
                        et_parent_name.isFocusableInTouchMode= false

                        et_parent_account.isFocusable = false
                        et_parent_account.isFocusableInTouchMode= false

                        ll_choose_identity.setOnClickListener{}
                        queryParent() {}
                    }
                }
            }

            override fun onFinish() {
                super.onFinish()
                // block runs in onFinish, so the caller continues whatever the status was.
                block()
            }

        })
    }
    /**
     * 申请关联家长账号
     */
    private fun bindParent(identityId: Int, account: String,block:()->Unit) {
        val params = HashMap<String, String>()
        params.put("user_id", SharedPreferenceUtil.init(this@BindParentActivity).get("user_id"))
        params.put("shenfen", identityId.toString())
        params.put("account", account)
        HttpUtil.post(this@BindParentActivity, "mobile/Stud/gl", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                MyUtils.toast(this@BindParentActivity,"关联申请成功")
                // Relaunching and finishing gives a fresh instance whose onStart reloads the
                // status, which now locks the form.
                startActivity(Intent(this@BindParentActivity,BindParentActivity::class.java))
                finish()
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    //查询关联账户
    private fun queryParent(block: () -> Unit) {
        val params = HashMap<String, String>()
        params.put("user_id", SharedPreferenceUtil.init(this@BindParentActivity).get("user_id"))
        HttpUtil.post(this@BindParentActivity, "mobile/Stud/cxgl",params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                et_parent_name.setText(JSONObject(data).getString("jz_name"))
                et_parent_account.setText(JSONObject(data).getString("zhanghao"))
                for (i in 0 until identityList.size){
                    if(identityList[i]==JSONObject(data).getString("shenfen")){
                        selectIdentity = i
                        tv_identity.text = JSONObject(data).getString("shenfen")
                    }
                }
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }

        })
    }

    @SuppressLint("InflateParams")
    private fun initView() {
        iv_back.setOnClickListener { finish() }

        /**
         * 选择身份
         */
        ll_choose_identity.setOnClickListener {
            // Inflated again on each click with a null root, which is why InflateParams is
            // suppressed.
            val contentView = LayoutInflater.from(this@BindParentActivity).inflate(R.layout.popup_select_identity, null)
            // The adapter receives the current selection so that it can mark it.
            val identityAdapter = IdentityAdapter(this@BindParentActivity, identityList, selectIdentity)
            contentView.listview.adapter = identityAdapter
            contentView.listview.setOnItemClickListener { _, _, position, _ ->
                selectIdentity = position
                // Refreshes the adapter's marked row before the popup closes.
                identityAdapter.updateData(identityList, selectIdentity)
                tv_identity.text = identityList[selectIdentity]
                popupWindow?.dismiss()
            }
            popupWindow = MyUtils.initPopupWindow(this@BindParentActivity, contentView)
            // Popup is shown relative to ll_parent.
            MyUtils.showPopupWindow(this@BindParentActivity, popupWindow!!, ll_parent)
        }

        /**
         * 关联
         */
        btn_ok.setOnClickListener {
            if (TextUtils.isEmpty(et_parent_name.text.toString())) {
                MyUtils.toast(this@BindParentActivity, "请输入家长姓名")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(et_parent_account.text.toString())) {
                MyUtils.toast(this@BindParentActivity, "请输入家长账号")
                return@setOnClickListener
            }
            // selectIdentity indexes jsonArray directly, so identityList must keep the order of
            // jsonArray. While the identity request runs or after it failed, jsonArray is empty.
            if (selectIdentity >= jsonArray.length()) {
                MyUtils.toast(this@BindParentActivity, "请选择身份")
                return@setOnClickListener
            }
            // Sends the server's identity "id" from jsonArray, not the list position.
            bindParent(jsonArray.getJSONObject(selectIdentity).getInt("id"),et_parent_account.text.toString()){

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any OkGo requests tagged with this activity.
        OkGo.getInstance().cancelTag(this@BindParentActivity)
    }
}
