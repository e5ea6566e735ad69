/*
 * Shows the detail screen for one test point chosen by the int extra "id". It posts that id and
 * the stored user_id to the knowledge endpoint, then fills a video player, a draggable floating
 * cover, an HTML body in a WebView, the favorite label and the comment list from the JSON reply.
 * initView runs once from onCreate, wires the views and issues the first fetch through getInfo.
 * onResume then refetches only the comment list from the same endpoint, so on first launch both
 * requests run and each hands its commentList to the shared adapter in onFinish. Share, evaluate
 * and favorite listeners are attached only inside a successful reply, since they read course_id
 * and text from that JSON.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Html
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ice.yizhuangyuan.adapter.EvaluateAdapter
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.activity_test_point_detail.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TestPointDetailActivity : BaseActivity() {


    /**
     * Last raw screen position seen by the floating cover's touch listener; each move is measured
     * from here.
     */
    private var startX = 0
    private var startY = 0
    /**
     * Set once any move follows a down, so the matching up can be consumed and the drag is not
     * also taken as a click on the cover.
     */
    private var touchFlag = false


    /**
     * Shared by getInfo and getCommentList; each replaces the adapter's data, so whichever request
     * finishes last decides what the list shows.
     */
    var evaluateAdapter: EvaluateAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_point_detail)

        StatusBarUtil.setColor(this, Color.WHITE, 50)


        initView()

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {


        initTypeface()

        tv_back.setOnClickListener { finish() }

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)
        //取消焦点
        recyclerView.isFocusable = false
        evaluateAdapter = EvaluateAdapter()
        recyclerView.adapter = evaluateAdapter

        JzvdStd.setVideoImageDisplayType(Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT)
        // Tapping the cover hides it and reveals the real player in its place.
        cv_float.setOnClickListener {
            videoplayer.visibility = View.VISIBLE
            cv_float.visibility = View.GONE
        }


        // Down and move return false so the view still tracks the gesture and a plain tap becomes
        // a click; an up after a drag returns true so the drag does not also open the player.
        cv_float.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchFlag = false
                    startX = event.rawX.toInt()
                    startY = event.rawY.toInt()
                }
                // 移动
                MotionEvent.ACTION_MOVE -> {
                    touchFlag = true
                    // 移动中动态设置位置
                    val newX = event.rawX.toInt()
                    val newY = event.rawY.toInt()
                    val dx = newX - startX
                    val dy = newY - startY
                    val l = cv_float.left
                    val r = cv_float.right
                    val t = cv_float.top
                    val b = cv_float.bottom
                    // For example, a cover at left 100, top 200 with the finger going from raw
                    // (300, 500) to (320, 490) gives dx 20 and dy -10, so it is laid out at left
                    // 120, top 190 with its size kept.
                    cv_float.layout(l + dx, t + dy, r + dx, b + dy)
                    // The start point is reset to the current position so the next move adds only
                    // its own delta, not the whole distance since the down.
                    startX = event.rawX.toInt()
                    startY = event.rawY.toInt()
                }
                MotionEvent.ACTION_UP -> {
                    if (touchFlag) {
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }

        getInfo()

    }

    override fun onResume() {
        super.onResume()
        getCommentList()
    }

    private fun initTypeface() {
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = typeface

        tv_favorite.typeface = typeface

        tv_share.typeface = typeface

    }

    /**
     * Posts type "1" for the course, then sets the label from the reply: "1" shows it as
     * favorited, anything else as not. The label follows the server's answer rather than flipping
     * locally.
     */
    fun favorite(course_id: Int) {
        val params = HashMap<String, String>()
        params["course_id"] = course_id.toString() + ""
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["type"] = "1"

        HttpUtil.post(this, "mobile/studyIndex/collect", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                if (data == "1") {
                    tv_favorite.setText(R.string.has_favorite)
                    tv_favorite.setTextColor(resources.getColor(R.color.colorPrimary))
                } else {
                    tv_favorite.setText(R.string.no_favorite)
                    tv_favorite.setTextColor(Color.GRAY)
                }
            }
        })
    }


    private fun getCommentList() {
        val params = HashMap<String, String>()
        // The !! calls throw if the activity was started without extras; a missing "id" key yields
        // Bundle.getInt's default of 0.
        params["cat_id"] = intent!!.extras!!.getInt("id").toString() + ""

        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/studyIndex/knowledge", params, object : HttpUtil.OnHttpCallBack() {
            // Starts empty, so onFinish passes an empty array whenever onSuccess did not replace
            // it.
            var jsonArray = JSONArray()
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                jsonArray = jsonObject.getJSONArray("commentList")

            }

            override fun onFinish() {
                super.onFinish()
                evaluateAdapter!!.setJsonArray(jsonArray)
            }


        })
    }

    private fun getInfo() {

        val params = HashMap<String, String>()
        params["cat_id"] = intent!!.extras!!.getInt("id").toString() + ""

        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/studyIndex/knowledge", params, object : HttpUtil.OnHttpCallBack() {

            var jsonArray = JSONArray()

            @SuppressLint("SetJavaScriptEnabled")
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                jsonArray = jsonObject.getJSONArray("commentList")

                // The video URL is built from link even when link is empty; the check below only
                // decides whether the cover is shown.
                videoplayer.setUp("http://www.site.example/" + jsonObject.getString("link"),
                        jsonObject.getString("title"), Jzvd.SCREEN_NORMAL)

                if (TextUtils.isEmpty(jsonObject.getString("link"))) {
                    cv_float.visibility = View.GONE
                } else {
                    cv_float.visibility = View.VISIBLE
                    // frame(1000) asks Glide for the frame at 1000 microseconds into the video as
                    // the cover image.
                    Glide.with(this@TestPointDetailActivity).setDefaultRequestOptions(RequestOptions().frame(1000)).load("http://www.site.example/" + jsonObject.getString("link")).into(iv_cover)
                }

                ll_share.setOnClickListener {
                    try {
                        // The share text is the HTML body reduced to plain text, and the shared
                        // link is the web page for the same id.
                        MyUtils.showShare(this@TestPointDetailActivity, Html.fromHtml(jsonObject.getString("text")).toString(), "http://www.site.example/web/TestPointContent.html?id=" + intent!!.extras!!.getInt("id"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                }

                // The evaluate screen receives course_id under the key "id"; if course_id is
                // missing, the exception is printed and the screen opens with no id.
                ll_evaluate.setOnClickListener {
                    val intent = Intent(this@TestPointDetailActivity, EvaluateActivity::class.java)
                    val bundle = Bundle()
                    try {
                        bundle.putInt("id", jsonObject.getInt("course_id"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    intent.putExtras(bundle)
                    startActivity(intent)
                }


                ll_favorite.setOnClickListener {
                    try {
                        favorite(jsonObject.getInt("course_id"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                Logger.d(jsonObject.getString("text"))

                webView.settings.setJavaScriptEnabled(true)
                // 限制网页中图片的宽度以适应屏幕
                val varjs = "<script type='text/javascript'> window.onload = function(){var \$img = document.getElementsByTagName('img');" +
                        "for(var p in  \$img){\$img[p].style.maxWidth = '100%'; \$img[p].style.height ='auto'}}</script>"

                webView.loadDataWithBaseURL(null, varjs + jsonObject.getString("text"), "text/html", "utf-8", null)

                // An is_collect of 1 gives the same favorited look that favorite() sets; any other
                // value shows the gray unfavorited label.
                if (jsonObject.getInt("is_collect") == 1) {
                    tv_favorite.setText(R.string.has_favorite)
                    tv_favorite.setTextColor(resources.getColor(R.color.colorPrimary))
                } else {
                    tv_favorite.setText(R.string.no_favorite)
                    tv_favorite.setTextColor(Color.GRAY)
                }

            }

            override fun onFinish() {
                super.onFinish()
                // Hands over the array from this reply, or the empty one if onSuccess did not set
                // it, to the same adapter getCommentList fills.
                evaluateAdapter!!.setJsonArray(jsonArray)
            }


        })

    }


    override fun onPause() {
        super.onPause()
        Jzvd.releaseAllVideos()//释放所有视频播放资源
    }

    override fun onBackPressed() {
        if (Jzvd.backPress()) {
            //如果正在播放则先退出全屏
            return
        }
        super.onBackPressed()
    }

}
