package com.ice.yizhuangyuan

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.lzy.okgo.OkGo
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class App : Application() {

    companion object {
        // WeChat Pay, used by RechargeActivity and WXPayEntryActivity
        lateinit var api: IWXAPI
    }

    override fun onCreate() {
        super.onCreate()
        val wxAppId = System.getProperty("yizhuangyuan.wxAppId", "")
        api = WXAPIFactory.createWXAPI(this, wxAppId, true)
        api.registerApp(wxAppId)
        OkGo.getInstance().init(this)
        Logger.addLogAdapter(AndroidLogAdapter())
        JPushInterface.init(this)
    }
}
