/*
 * Shows one test item whose server id comes from the launching intent's "id" extra. onCreate
 * builds the views and calls getInfo, which posts to the testDetail endpoint and fills two
 * WebViews, the video player, the favourite state and the share, evaluate and favourite handlers.
 * onResume calls getCommentList, which posts the same request again and only refreshes the comment
 * RecyclerView. Both callbacks fill the shared evaluateAdapter in onFinish, so it must exist
 * before any request is sent. Video playback is released on pause, and the back key is offered to
 * the player first.
 */
package com.ice.yizhuangyuan

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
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

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_test_content.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TestContentActivity : BaseActivity() {

    /**
     * Raw screen position of the previous touch event, reset after each move so that every
     * ACTION_MOVE shifts the card only by the distance since the last event.
     */
    private var startX: Int = 0
    private var startY: Int = 0
    /**
     * Created in initView before getInfo runs and before onResume can fire; both onFinish
     * callbacks dereference it with !!.
     */
    var evaluateAdapter: EvaluateAdapter? = null
    /**
     * Set by any ACTION_MOVE after ACTION_DOWN and read on ACTION_UP to tell a drag from a tap.
     */
    private var touchFlag: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_content)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        initTypeface()
        tv_back.setOnClickListener {
            finish()
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)
        recyclerView.isFocusable = false
        evaluateAdapter = EvaluateAdapter()
        recyclerView.adapter = evaluateAdapter
        JzvdStd.setVideoImageDisplayType(Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT)
        // Swaps the floating cover card for the player, which getInfo has already set up with the
        // video link.
        cv_float.setOnClickListener {
            videoplayer.visibility = View.VISIBLE
            cv_float.visibility = View.GONE
        }
        // Lets the floating card be dragged; a drag swallows the following click
        cv_float.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchFlag = false
                    startX = event.rawX.toInt()
                    startY = event.rawY.toInt()
                }
                MotionEvent.ACTION_MOVE -> {
                    touchFlag = true
                    val x = event.rawX.toInt()
                    val y = event.rawY.toInt()
                    val moveX = x - startX
                    val moveY = y - startY
                    val l = cv_float.left
                    val r = cv_float.right
                    val t = cv_float.top
                    val b = cv_float.bottom
                    // Example: left 100, startX 300, new rawX 320 gives moveX 20, so the card is
                    // laid out at left 120 with right shifted by the same 20, keeping its width.
                    cv_float.layout(l + moveX, t + moveY, r + moveX, b + moveY)
                    startX = event.rawX.toInt()
                    startY = event.rawY.toInt()
                }
                MotionEvent.ACTION_UP -> {
                    if (touchFlag) {
                        // Consuming ACTION_UP after a drag stops the click listener from firing; a
                        // tap returns false, so the view's normal handling delivers the click.
                        return@setOnTouchListener true
                    }
                }
            }
            return@setOnTouchListener false
        }
        ll_link.setOnClickListener {
            // Builds the page link from the "id" extra; intent.extras!! throws if the activity was
            // started without extras. The toast appears only when copy returns true.
            if(MyUtils.copy(this, "http://www.edu-portal.example/web/TestContent.html?id=${intent.extras!!.getInt("id")}")){
                MyUtils.toast(applicationContext, "复制成功")
            }
        }
        getInfo()
    }

    override fun onResume() {
        super.onResume()
        // Reloads comments each time the activity comes back to the front, for example on
        // returning from EvaluateActivity.
        getCommentList()
    }

    private fun initTypeface() {
        // The four TextViews display icon glyphs from this asset font.
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")
        tv_back.typeface = typeface
        tv_link.typeface = typeface
        tv_favorite.typeface = typeface
        tv_share.typeface = typeface
    }

    /**
     * Called only through the ll_favorite listener that getInfo sets. The label follows the server
     * reply, not the previous state: "1" means favourited and any other reply means not
     * favourited.
     */
    internal fun favorite() {
        val params = HashMap<String, String>()
        params["course_id"] = "${intent.extras!!.getInt("id")}"
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["type"] = "0"
        HttpUtil.post(this, "mobile/studyIndex/collect", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                if (data == "1") {
                    tv_favorite!!.setText(R.string.has_favorite)
                    tv_favorite!!.setTextColor(resources.getColor(R.color.colorPrimary))
                } else {
                    tv_favorite!!.setText(R.string.no_favorite)
                    tv_favorite!!.setTextColor(Color.GRAY)
                }
            }
        })
    }

    private fun getCommentList() {
        val params = HashMap<String, String>()
        params["test_id"] = "${intent.extras!!.getInt("id")}"
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/studyIndex/testDetail", params,
                object : HttpUtil.OnHttpCallBack() {
                    // Starts empty, so if onSuccess never assigns it, onFinish hands the adapter
                    // an empty list.
                    internal var jsonArray = JSONArray()

                    override fun onSuccess(data: String) {
                        jsonArray = JSONObject(data).getJSONArray("commentList")
                    }

                    override fun onFinish() {
                        super.onFinish()
                        // Fills the list from whatever jsonArray holds when the request finishes.
                        evaluateAdapter!!.setJsonArray(jsonArray)
                    }
                })
    }

    private fun getInfo() {
        val params = HashMap<String, String>()
        params["test_id"] = "${intent.extras!!.getInt("id")}"
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/studyIndex/testDetail", params, object : HttpUtil.OnHttpCallBack() {
            internal var jsonArray = JSONArray()
            @SuppressLint("SetJavaScriptEnabled")
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                // Needed so the injected onload script can resize images.
                webView_content.settings.javaScriptEnabled = true
                // Scales embedded images down to the WebView width
                val script = "<script type='text/javascript'> window.onload = function(){var \$img = document.getElementsByTagName('img');for(var p in  \$img){\$img[p].style.maxWidth = '100%'; \$img[p].style.height ='auto'}}</script>"
                // The "title" field is treated as HTML and the script is prepended to it; a null
                // base URL means relative resources have no base.
                webView_content.loadDataWithBaseURL(null, script + jsonObject.getString("title"), "text/html", "utf-8", null)
                webView_analysis.settings.javaScriptEnabled = true
                webView_analysis.loadDataWithBaseURL(null, script + jsonObject.getString("content"), "text/html", "utf-8", null)
                // Set only after the detail loads, because the share text uses this response's
                // title together with the "index" extra.
                ll_share.setOnClickListener {
                    try {
                        MyUtils.showShare(this@TestContentActivity, "${intent.extras!!.getInt("index")}" + "、" + jsonObject.getString("title"), "http://www.edu-portal.example/web/TestContent.html?id=${intent.extras!!.getInt("id")}")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // The player is set up even when "link" is empty; only the cover card is hidden in
                // that case.
                videoplayer.setUp("http://www.edu-portal.example/" + jsonObject.getString("link"), "", Jzvd.SCREEN_NORMAL)
                if (TextUtils.isEmpty(jsonObject.getString("link"))) {
                    cv_float.visibility = View.GONE
                } else {
                    // Glide's frame(1000) uses the video frame at 1000 microseconds as the cover
                    // image.
                    Glide.with(this@TestContentActivity).setDefaultRequestOptions(RequestOptions().frame(1000)).load("http://www.edu-portal.example/" + jsonObject.getString("link")).into(iv_cover)
                }
                ll_evaluate.setOnClickListener {
                    // Passes the same id on so that EvaluateActivity acts on this test.
                    startActivity(Intent(this@TestContentActivity, EvaluateActivity::class.java).putExtras(Bundle().apply { putInt("id", intent.extras!!.getInt("id")) }))
                }
                jsonArray = jsonObject.getJSONArray("commentList")
                // An is_collect value of 1 shows the favourited label and colour; any other value
                // shows the grey not-favourited label.
                if (jsonObject.getInt("is_collect") == 1) {
                    tv_favorite!!.setText(R.string.has_favorite)
                    tv_favorite!!.setTextColor(resources.getColor(R.color.colorPrimary))
                } else {
                    tv_favorite!!.setText(R.string.no_favorite)
                    tv_favorite!!.setTextColor(Color.GRAY)
                }
                // Favouriting becomes possible only after the detail request has succeeded.
                ll_favorite.setOnClickListener { favorite() }
            }

            override fun onFinish() {
                super.onFinish()
                evaluateAdapter!!.setJsonArray(jsonArray)
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Stops and releases every Jzvd player so that no video keeps playing once the activity is
        // no longer in the foreground.
        Jzvd.releaseAllVideos()
    }

    override fun onBackPressed() {
        // If the player reports that it handled the back press, the activity stays open; otherwise
        // the default back handling runs.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }
}
