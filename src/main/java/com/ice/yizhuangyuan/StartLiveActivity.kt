/*
 * Shows a full-screen camera preview for starting a live broadcast, then asks the server for a
 * push address. Each time the screen starts, permissions are checked in a chain: camera first,
 * then audio. Only when both are granted does initView create the pusher and start the preview,
 * and a refusal at either step closes the screen. The chosen course lives in the companion fields
 * selectId and selectName, which onCreate clears and onStart and the start button read. The start
 * button posts that course id and hands the returned push URL, id and chat room id to
 * LiveActivity.
 */
package com.ice.yizhuangyuan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.WindowManager
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.tencent.rtmp.TXLivePushConfig
import com.tencent.rtmp.TXLivePusher
import kotlinx.android.synthetic.main.activity_start_live.*
import org.json.JSONObject

class StartLiveActivity : BaseActivity() {

    /**
     * Request codes for the two permission prompts; they must differ so onRequestPermissionsResult
     * can tell which prompt answered.
     */
    private var REQUEST_CAMERA_CODE: Int = 0
    private val REQUEST_RECORD_AUDIO = 1
    /**
     * Created in initView only after both permissions are granted, so it can still be
     * uninitialized when onStop runs, which checks for that.
     */
    private lateinit var txLivePusher: TXLivePusher
    private val txLivePushConfig = TXLivePushConfig()

    override fun onStart() {
        super.onStart()
        //选择完直播课程后更新界面显示
        checkCameraPermission()
        // selectId 0 means no course chosen yet; the label keeps its layout text until both an id
        // and a name are set.
        if (selectId != 0 && !TextUtils.isEmpty(selectName)) {
            tv_name.text = selectName
        }
    }

    private fun checkCameraPermission() {
        //检查摄像头权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            checkRecordAudioPermission()//有摄像头权限后就请求录音权限
        } else {//没有权限就请求权限
            // The answer arrives in onRequestPermissionsResult, which continues the chain from
            // there.
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CAMERA_CODE)
        }
    }

    private fun checkRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            initView()//有录音权限就开始初始化视图
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    REQUEST_RECORD_AUDIO)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_CODE) {
            // An empty result array comes back when the prompt is interrupted; it is treated like
            // a denial and closes the screen.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkRecordAudioPermission()
            } else {
                finish()//没权限就关闭
            }
        }
        if (requestCode == REQUEST_RECORD_AUDIO) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initView()
            } else {
                finish()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_start_live)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        // Clear the shared selection so a course picked on an earlier visit is not reused.
        selectId = 0
        selectName = ""
    }

    /**
     * Parses the server reply as a JSON object and passes its tuiurl, id and Imid fields to block
     * in that order; a reply that is not JSON or lacks a field makes JSONObject throw inside
     * onSuccess, and block is not called.
     */
    private fun getLiveUrl(block: (url: String, id: String, chatRoomId: String) -> Unit) {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["dgid"] = selectId.toString()
        params["duan"] = "0"
        HttpUtil.post(this, "mobile/zhibo/cjpd", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                block(JSONObject(data).getString("tuiurl"),
                        JSONObject(data).getString("id"),
                        JSONObject(data).getString("Imid"))
            }

            override fun onFinish() {
                super.onFinish()
            }
        })
    }

    private fun initView() {
        //开始预览
        txLivePusher = TXLivePusher(this)
        txLivePusher.setConfig(this.txLivePushConfig)
        txLivePusher.startCameraPreview(this.txCloudVideoView)

        ll_choose_course.setOnClickListener {
            startActivity(Intent(this, SelectLiveCourseActivity::class.java))
        }
        iv_switch.setOnClickListener { txLivePusher.switchCamera() }//摄像头切换
        iv_close.setOnClickListener { finish() }
        tv_start_live.setOnClickListener {
            // Without a chosen course only a toast is shown and no request is sent.
            if (selectId == 0) {
                MyUtils.toast(this, "请选择要直播的课程")
            } else {
                getLiveUrl(block = { url, id, chatRoomId ->
                    LiveActivity.open(this, url, id, chatRoomId)
                })
            }

        }
    }

    companion object {
        /**
         * Held in the companion so they outlive this instance and can be set while another screen
         * is in front; 0 and an empty string mean nothing is chosen.
         */
        var selectId = 0
        var selectName = ""
    }

    override fun onStop() {
        super.onStop()
        //未获得权限时推流器没有创建
        if (::txLivePusher.isInitialized) {
            txLivePusher.stopCameraPreview(true)
        }
    }

}
