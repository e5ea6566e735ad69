/*
 * Sets up process-wide services once, before any activity exists: the WeChat API kept in the
 * companion, OkGo, the logger, JPush, and a bridge from Tencent IM callbacks to EventBus. Any
 * group event becomes OnLivePersonRefresh. A message whose first element is a group system element
 * becomes OnGroupDelete. Every other message is posted as the TIMMessage itself, and subscribers
 * such as LiveActivity filter it.
 */
package com.ice.yizhuangyuan

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.ice.yizhuangyuan.bean.OnGroupDelete
import com.ice.yizhuangyuan.bean.OnLivePersonRefresh
import com.lzy.okgo.OkGo
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.imsdk.*
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

class App : Application() {

    companion object {
        // WeChat Pay, used by RechargeActivity and WXPayEntryActivity
        lateinit var api: IWXAPI
    }

    override fun onCreate() {
        super.onCreate()
        val wxAppId = System.getProperty("yizhuangyuan.wxAppId", "")
        api = WXAPIFactory.createWXAPI(this, wxAppId, true)
        // registerApp ties this app to the same id the API was created with, before any request is
        // sent through api.
        api.registerApp(wxAppId)
        OkGo.getInstance().init(this)
        Logger.addLogAdapter(AndroidLogAdapter())
        JPushInterface.init(this)
        // The live screens hear the chat through EventBus: messages, member changes and a closed group
        val config = TIMUserConfig()
        // Every group event posts the same empty event, whatever kind of event it was.
        config.setGroupEventListener(TIMGroupEventListener { EventBus.getDefault().post(OnLivePersonRefresh()) })
        // The config is installed in Application.onCreate, so it is in place before MainActivity
        // logs in.
        TIMManager.getInstance().setUserConfig(config)
        TIMManager.getInstance().addMessageListener(TIMMessageListener { messages ->
            for (message in messages) {
                // The elementCount check keeps getElement(0) off an empty message. Only the first
                // element decides, so a system element at a later index leaves the message posted
                // as is.
                EventBus.getDefault().post(if (message.elementCount > 0 && message.getElement(0) is TIMGroupSystemElem) OnGroupDelete() else message)
            }
            false
        })
    }
}
