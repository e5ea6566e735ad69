/*
 * Shows the receive-address list layout under a white status bar; the only wiring is the back
 * arrow, which closes the screen.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_receive_address_list.*

class ReceiveAddressListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_address_list)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener {
            finish()
        }
    }
}
