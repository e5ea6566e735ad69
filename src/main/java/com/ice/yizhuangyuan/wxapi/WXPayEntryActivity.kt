/*
 * Receives the WeChat payment callback intent, passes it to the shared API object, and relays the
 * result code on EventBus as an OnWxPayResult before closing.
 */
package com.ice.yizhuangyuan.wxapi

import android.app.Activity
import android.os.Bundle
import com.ice.yizhuangyuan.App
import com.ice.yizhuangyuan.bean.OnWxPayResult
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    // 999 means no payment response has been received yet
    private var errorCode:Int = 999
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onResp has to run within this call for errorCode to change before the check below.
        App.api.handleIntent(intent, this)
        Logger.d("onCreate")
        // If no response arrived, nothing is posted and the activity stays open.
        if (errorCode != 999) {
            EventBus.getDefault().post(OnWxPayResult(errorCode))
            finish();
        }
    }

    override fun onReq(baseReq: BaseReq?) {
    }

    override fun onResp(baseResp: BaseResp?) {
        errorCode = baseResp!!.errCode
        Logger.d(baseResp.errCode)
        Logger.d(baseResp.errStr)
    }
}
