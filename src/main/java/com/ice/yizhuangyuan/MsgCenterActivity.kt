/*
 * Shows three entries. Each tap opens MsgListActivity with its own type code: 0 for system, 1 for
 * order and 2 for payment messages, going by the view ids.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_msg_center.*

/**
 * 消息中心: each entry opens the MsgListActivity list of its type.
 */
class MsgCenterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msg_center)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        iv_back.setOnClickListener { finish() }
        tv_system_msg.setOnClickListener { MsgListActivity.open(this, 0) }
        tv_order_msg.setOnClickListener { MsgListActivity.open(this, 1) }
        tv_pay_msg.setOnClickListener { MsgListActivity.open(this, 2) }
    }
}
