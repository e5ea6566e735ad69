/*
 * Shows the title, time and body of one article fetched from the server. openActivity stores the
 * id in the companion and also passes it as the Intent extra "id". On each onStart, getContent
 * posts the saved user_id and that article_id to "mobile/user/articleDetail", then fills three
 * text views from the response. Requests tagged with this activity are cancelled in onDestroy.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.OkGo
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_system_msg_content.*
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SystemMsgContentActivity : BaseActivity() {

    companion object {
        /**
         * Holds the article id of the last openActivity call process-wide. Each screen reads its
         * own article id from its Intent, which a recreated process keeps.
         */
        var id = 0
        /**
         * Each call overwrites the shared id before it starts the screen.
         */
        fun openActivity(context: Context, id: Int) {
            this.id = id
            context.startActivity(Intent(context, SystemMsgContentActivity::class.java).putExtra("id", id))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_msg_content)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        // Logs the companion id, not the id from this screen's Intent.
        Logger.d("daskldshldanl" + id)
        initTypeface()

        this.tv_back.setOnClickListener {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        getContent()
    }

    private fun getContent() {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        // The Intent extra wins. The companion id is used only when the Intent carries no "id"
        // extra.
        params["article_id"] = intent.getIntExtra("id", id).toString()
        HttpUtil.post(this, "mobile/user/articleDetail", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                val jsonObject = JSONObject(data)
                this@SystemMsgContentActivity.tv_title.text = jsonObject.getString("title")
                // add_time is in seconds, so it is multiplied by 1000 to get milliseconds;
                // 1500000000 becomes 1500000000000. The result is formatted in the device's
                // default time zone.
                this@SystemMsgContentActivity.tv_time.text = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(Date(jsonObject.getLong("add_time") * 1000))
                this@SystemMsgContentActivity.tv_content.text = jsonObject.getString("content")
            }
        })
    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        this.tv_back.typeface = typeface
    }

    override fun onDestroy() {
        super.onDestroy()
        OkGo.getInstance().cancelTag(this)
    }
}
