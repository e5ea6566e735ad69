/*
 * Plays one video, shows its comment list and lets the user post a new comment. The source, title
 * and id come from intent extras. If an extra is missing, the shared companion fields that open()
 * sets are used instead, and mId is sent with every request. Starting playback posts the id to the
 * play-count endpoint. Each onStart reloads the comments into evaluationAdapter, and a successful
 * post clears the input and reloads them again. onPause releases all players, and back presses go
 * to the player first.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import cn.jzvd.Jzvd
import com.ice.yizhuangyuan.adapter.EvaluationAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyJzvdStd
import com.ice.yizhuangyuan.utils.MyUtils
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_video_play.*

import org.json.JSONArray

class VideoPlayActivity : BaseActivity() {
    /**
     * Created once per activity; each list reload replaces the adapter's jsonArray rather than the
     * adapter itself.
     */
    private val evaluationAdapter: EvaluationAdapter = EvaluationAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)
        // Each extra wins when present; when one is missing, the companion value from open() or an
        // earlier launch is kept.
        src = intent.getStringExtra("src") ?: src
        mTitle = intent.getStringExtra("title") ?: mTitle
        mId = intent.getIntExtra("id", mId)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        iv_back.setOnClickListener { finish() }
        MyJzvdStd.setVideoImageDisplayType(Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT)
        // Must run after src and mTitle are read in onCreate, since the player is set up with them
        // only here.
        videoplayer!!.setUp(src, mTitle, Jzvd.SCREEN_NORMAL)
        videoplayer!!.setOnPlayListener {
            // Runs on every play event the player reports, so each play sends its own count
            // request, and the response is ignored.
            addCount()
        }
        tv_send.setOnClickListener {
            // Text is passed as typed; evaluate rejects only an empty string, so whitespace-only
            // text is still sent.
            evaluate(et_content.text.toString())
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = evaluationAdapter
    }


    //增加播放次数
    private fun addCount() {
        val params: MutableMap<String, String?> = HashMap()
        params["id"] = mId.toString()
        HttpUtil.post(this, "mobile/jt/bfcs", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {

            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Loading here rather than in onCreate refreshes the comments each time the activity
        // returns to the foreground.
        getEvaluationList()
    }

    //获取评论列表
    private fun getEvaluationList() {
        val params: MutableMap<String, String?> = HashMap()
        params["id"] = mId.toString()
        HttpUtil.post(this, "mobile/jt/cxpl", params, object : HttpUtil.OnHttpCallBack() {
            // Starts empty, so if onSuccess never assigns it, onFinish hands the adapter an empty
            // array.
            private var jsonArray = JSONArray()

            override fun onSuccess(data: String?) {
                // The body must be a bare JSON array; otherwise the constructor throws and no
                // assignment happens.
                jsonArray = JSONArray(data)
            }

            override fun onFinish() {
                super.onFinish()
                // Set in onFinish, not onSuccess, so the adapter gets whatever jsonArray holds at
                // that point.
                evaluationAdapter.jsonArray = jsonArray
            }
        })
    }

    //评论
    private fun evaluate(content: String) {
        val params: MutableMap<String, String?> = HashMap()
        // Empty input only shows a prompt, and no request is sent.
        if (content.isEmpty()) {
            MyUtils.toast(this, "请输入内容")
            return
        }
        params["spid"] = mId.toString()
        params["content"] = content
        HttpUtil.post(this, "mobile/jt/pl", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                et_content.setText("")
                MyUtils.toast(this@VideoPlayActivity, "发送成功")
                hideSoftInput(currentFocus!!.windowToken)
                // Reloading after a successful post shows the new comment without restarting the
                // activity.
                getEvaluationList()
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Playback stops whenever the activity leaves the foreground.
        MyJzvdStd.releaseAllVideos()
    }

    override fun onBackPressed() {
        // A true result means the player consumed the press, so the activity stays open.
        if (MyJzvdStd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    companion object {
        /**
         * Shared by all instances; these fields hold the values last passed to open() and act as
         * fallbacks for missing extras.
         */
        var src: String = ""
        var mTitle: String = ""
        var mId = 0
        fun open(context: Context, src: String, mTitle: String, mId: Int) {
            Companion.src = src
            Companion.mTitle = mTitle
            Companion.mId = mId
            // Values are both stored in the companion and sent as extras, so onCreate finds them
            // either way.
            context.startActivity(Intent(context, VideoPlayActivity::class.java).putExtra("src", src).putExtra("title", mTitle).putExtra("id", mId))
        }
    }
}
