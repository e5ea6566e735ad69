/*
 * Shows a course evaluation screen with a white status bar and a back button that closes it; the
 * course id arrives through a shared companion field set just before launch, not through the
 * Intent.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo

class CourseEvaluateActivity : BaseActivity() {

    companion object {
        var id = 0
        fun open(context: Context, id: Int) {
            this.id = id
            context.startActivity(Intent(context, CourseEvaluateActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_evaluate)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any OkGo requests tagged with this activity so none of them call back after it
        // is destroyed.
        OkGo.getInstance().cancelTag(this)
    }
}
