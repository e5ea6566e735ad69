/*
 * Lists three fixed top-up amounts and shows the wallet balance from mobile/jt/qb. For a tapped
 * amount, mobile/jt/wxpay returns the signed order fields, which go to WeChat as a PayReq through
 * App.api. The activity stays on EventBus until onDestroy, so the later OnWxPayResult reaches it,
 * and a successful payment reloads the balance.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.ice.yizhuangyuan.adapter.RechargeAdapter
import com.ice.yizhuangyuan.bean.OnWxPayResult
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import com.tencent.mm.opensdk.modelpay.PayReq
import kotlinx.android.synthetic.main.activity_recharge.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * 充值: a tapped amount is paid through WeChat; WXPayEntryActivity posts the outcome as OnWxPayResult.
 */
class RechargeActivity : BaseActivity() {

    private val rechargeAdapter = RechargeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        EventBus.getDefault().register(this)
        iv_back.setOnClickListener { finish() }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // num is what the wallet gets, price what WeChat charges.
        rechargeAdapter.jsonArray = JSONArray("[{\"num\":10,\"price\":10},{\"num\":50,\"price\":50},{\"num\":100,\"price\":100}]")
        // The listener gets the row position and reads price from the same array. Tapping the
        // second row sends "50", since getString turns the number 50 into that string.
        rechargeAdapter.onItemClickListener = { pay(rechargeAdapter.jsonArray.getJSONObject(it).getString("price")) }
        recyclerView.adapter = rechargeAdapter
        // The balance loads on entry and again after each successful payment.
        getBalance()
    }

    private fun getBalance() {
        HttpUtil.post(this, "mobile/jt/qb", HashMap(), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                // num is shown with two decimals, so 50 appears as 50.00.
                tv_balance.text = String.format("%.2f", JSONObject(data).getDouble("num"))
            }
        })
    }

    /**
     * The back-end makes the WeChat prepay order for the amount and returns the fields the PayReq needs.
     */
    private fun pay(price: String) {
        // price is the only form field, the string read from the tapped row.
        HttpUtil.post(this, "mobile/jt/wxpay", hashMapOf("price" to price), object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                val jsonObject = JSONObject(data)
                // sendReq returns before the payment is done; the outcome arrives separately.
                App.api.sendReq(PayReq().apply {
                    appId = jsonObject.getString("appid"); partnerId = jsonObject.getString("partnerid"); prepayId = jsonObject.getString("prepayid")
                    packageValue = jsonObject.getString("package"); nonceStr = jsonObject.getString("noncestr"); timeStamp = jsonObject.getString("timestamp"); sign = jsonObject.getString("sign")
                })
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWxPayResult(onWxPayResult: OnWxPayResult) {
        // errorCode 0 is WeChat's success code. Any other value, a cancelled payment included,
        // only shows the toast and leaves the balance as it was.
        if (onWxPayResult.errorCode == 0) getBalance() else MyUtils.toast(this, "支付未成功")
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        OkGo.getInstance().cancelTag(this)
    }
}
