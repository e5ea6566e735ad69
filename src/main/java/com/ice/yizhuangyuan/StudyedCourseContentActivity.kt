/*
 * Shows the details of one course session, chosen by the static dgid. onCreate sets the layout and
 * status bar colour and wires the back button and tabs. onStart then posts dgid to the server.
 * onSuccess fills the titles, time range, duration, subject, replay length and file size from the
 * JSON reply, and binds the download and play buttons to fields of that reply. open must set dgid
 * before the activity starts, because getInfo reads it rather than any Intent extra.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.jaeger.library.StatusBarUtil

import org.json.JSONObject

class StudyedCourseContentActivity : BaseActivity() {

    /**
     * Runs on every start, including a return from the player, so the fields are fetched and
     * filled again each time. The block passed here is empty.
     */
    override fun onStart() {
        super.onStart()
        getInfo {

        }
    }

    /**
     * block is invoked from the callback's onFinish after super.onFinish, not from onSuccess.
     */
    private fun getInfo(block: () -> Unit) {
        val hashMap = HashMap<String, String>()
        // Holds 0 if open was never called in this process.
        hashMap["id"] = dgid.toString()
        HttpUtil.post(this, "mobile/Jt/dgxq", hashMap, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                findViewById<TextView>(R.id.tv_title).text = JSONObject(data).getString("title")
                findViewById<TextView>(R.id.tv_video_title).text = JSONObject(data).getString("title")
                // skkstime and skjstime are read as start and end timestamps. The minute count is
                // their difference divided by 60, so a start of 1000 and an end of 6400 give 90分钟.
                findViewById<TextView>(R.id.tv_second_title).text =
                    "${MyUtils.timestamp2Time(
                        JSONObject(data).getString("skkstime").toLong(),
                        "MM"
                    )}月${MyUtils.timestamp2Time(
                        JSONObject(data).getString("skkstime").toLong(),
                        "dd"
                    )}日·${MyUtils.timestamp2Time(
                        JSONObject(data).getString("skkstime").toLong(),
                        "HH:mm"
                    )}-${MyUtils.timestamp2Time(
                        JSONObject(data).getString("skjstime").toLong(),
                        "HH:mm"
                    )}·${(JSONObject(data).getString("skjstime").toLong() - JSONObject(data).getString("skkstime").toLong()) / 60}分钟·${
                    JSONObject(
                        data
                    ).getString("lsname").trimIndent()
                }"
                // Shows only the first character of kemu; an empty kemu makes substring throw
                // StringIndexOutOfBoundsException.
                findViewById<TextView>(R.id.tv_cat_1).text =
                    JSONObject(data).getString("kemu").substring(0, 1)
                findViewById<TextView>(R.id.tv_cat_2).text =
                    JSONObject(data).getString("kemu").substring(0, 1)
                // hrctime is formatted by secToTime, so 3725 shows as 回放·01:02:05.
                findViewById<TextView>(R.id.tv_video_second_title).text =
                    "回放·${secToTime(
                        JSONObject(data).getInt("hrctime")
                    )}·${JSONObject(data).getString("lsname")}"
                findViewById<TextView>(R.id.tv_pdf_title).text =
                    "[课件]${JSONObject(data).getString("title")}"
                findViewById<TextView>(R.id.tv_pdf_size).text =
                    "大小：${JSONObject(data).getInt("daxiao")}M"
                // The listener keeps the response string and parses it again on each click. It
                // passes type 0 with the replay source hfsrc, while the PDF button passes type 1
                // with ziliao.
                findViewById<ImageView>(R.id.iv_video_download).setOnClickListener {
                    HttpUtil.download(
                        this@StudyedCourseContentActivity,
                        JSONObject(data).getString("hfsrc"),
                        0,
                        JSONObject(data).getString("title"),
                        JSONObject(data).getString("kemu").substring(0, 1)
                    )
                }
                findViewById<ImageView>(R.id.iv_pdf_download).setOnClickListener {
                    HttpUtil.download(
                        this@StudyedCourseContentActivity,
                        JSONObject(data).getString("ziliao"),
                        1,
                        JSONObject(data).getString("title"),
                        JSONObject(data).getString("kemu").substring(0, 1)
                    )
                }
                // Plays the replay source hfsrc with the session title and the duan value from the
                // same reply.
                findViewById<TextView>(R.id.tv_start_study).setOnClickListener {
                    FullVideoPlayerActivity.open(
                        this@StudyedCourseContentActivity,
                        JSONObject(data).getString("hfsrc"),
                        JSONObject(data).getString("title"),
                        JSONObject(data).getInt("duan")
                    )
                }
            }

            override fun onFinish() {
                super.onFinish()
                block()
            }
        })
    }

    /**
     * Formats seconds as mm:ss under an hour and hh:mm:ss otherwise. Zero or negative gives
     * "00:00", and more than 99 hours gives "99:59:59". For 3725: minute 62, hour 1, minute 2,
     * second 3725 - 3600 - 120 = 5, giving "01:02:05".
     */
    fun secToTime(time: Int): String {
        var timeStr: String
        var hour = 0
        var minute = 0
        var second = 0
        if (time <= 0)
            return "00:00"
        else {
            minute = time / 60
            if (minute < 60) {
                second = time % 60
                timeStr = unitFormat(minute) + ":" + unitFormat(second)
            } else {
                hour = minute / 60
                if (hour > 99)
                    return "99:59:59"
                minute %= 60
                second = time - hour * 3600 - minute * 60
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second)
            }
        }
        return timeStr
    }

    /**
     * Pads 0..9 with a leading zero, so 7 gives "07". Values of 10 and above, and negatives, are
     * returned unpadded.
     */
    fun unitFormat(i: Int): String {
        var retStr: String
        if (i in 0..9)
            retStr = "0" + Integer.toString(i)
        else
            retStr = "" + i
        return retStr
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_studyed_course_content)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // Each tab resets all tabs first, then colours itself and shows its panel. The mark tab
        // shows ll_no_mark.
        findViewById<TextView>(R.id.tv_tab_video).setOnClickListener {
            initTab()
            findViewById<TextView>(R.id.tv_tab_video).setTextColor(resources.getColor(R.color.colorPrimary))
            findViewById<LinearLayout>(R.id.ll_video).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_tab_pdf).setOnClickListener {
            initTab()
            findViewById<TextView>(R.id.tv_tab_pdf).setTextColor(resources.getColor(R.color.colorPrimary))
            findViewById<LinearLayout>(R.id.ll_pdf).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_tab_mark).setOnClickListener {
            initTab()
            findViewById<TextView>(R.id.tv_tab_mark).setTextColor(resources.getColor(R.color.colorPrimary))
            findViewById<LinearLayout>(R.id.ll_no_mark).visibility = View.VISIBLE
        }
    }

    /**
     * Greys all three tab labels and hides all three panels, so after a tab click only that tab's
     * panel is visible.
     */
    private fun initTab() {
        findViewById<TextView>(R.id.tv_tab_video).setTextColor(Color.GRAY)
        findViewById<TextView>(R.id.tv_tab_pdf).setTextColor(Color.GRAY)
        findViewById<TextView>(R.id.tv_tab_mark).setTextColor(Color.GRAY)
        findViewById<LinearLayout>(R.id.ll_video).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_pdf).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_no_mark).visibility = View.GONE
    }

    companion object {
        /**
         * Shared by every instance and read by getInfo on each onStart, so a later open changes
         * what any instance loads on its next start.
         */
        var dgid = 0

        /**
         * Stores the id before startActivity, so it is already set when the new activity's onStart
         * runs.
         */
        fun open(context: Context, dgid: Int) {
            this.dgid = dgid
            context.startActivity(Intent(context, StudyedCourseContentActivity::class.java))
        }
    }
}
