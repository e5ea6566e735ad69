/*
 * Shows and edits the signed-in user's profile. On every start it posts the stored user_id to the
 * profile endpoint and fills the avatar, nickname, mobile and role-dependent "more info" row from
 * the JSON reply. Taps on the other rows open separate screens for the nickname, the passwords, or
 * a web page for binding a mobile number. A new avatar comes from the gallery picker through
 * onActivityResult: the chosen file is shown at once and uploaded, then the upload reply is saved
 * as head_pic by changeUserInfo, which announces the change on the default EventBus.
 */
package com.ice.yizhuangyuan

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.bean.OnChageUserInfo
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.tools.PictureFileUtils
import android.content.Intent
import kotlinx.android.synthetic.main.activity_person_info.*
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class PersonInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_info)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    /**
     * Reads user_id from shared preferences and fetches the profile; the reply must hold head_pic,
     * nickname, mobile and role, since getString and getInt throw on a missing key.
     */
    private fun getUserInfo() {
        val params = HashMap<String,String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        HttpUtil.post(this, "mobile/user/userMsg", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                val jsonObject = JSONObject(data)
                // head_pic is a path relative to the server, so it is appended to the fixed host
                // before Glide loads it into iv_icon.
                Glide.with(this@PersonInfoActivity)
                        .load("http://www.app-server.example/${jsonObject.getString("head_pic")}")
                        .into(iv_icon)
                tv_username.text = jsonObject.getString("nickname")
                tv_mobile.text = jsonObject.getString("mobile")
                // The role decides where the more-info row leads: 1 opens StudentInfoActivity, 2
                // opens ParentInfoActivity, and any other value hides the row. The listener is set
                // again on every load, so a changed role takes effect on the next start.
                when(jsonObject.getInt("role")) {
                    1 -> {
                        ll_more_info.visibility = View.VISIBLE
                        ll_more_info.setOnClickListener {
                            startActivity(Intent(this@PersonInfoActivity, StudentInfoActivity::class.java))
                        }
                    }

                    2 -> {
                        ll_more_info.visibility = View.VISIBLE
                        ll_more_info.setOnClickListener {
                            startActivity(Intent(this@PersonInfoActivity, ParentInfoActivity::class.java))
                        }
                    }

                    else -> {
                        ll_more_info.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Loading here rather than in onCreate refreshes the profile each time the user returns from
     * the nickname, password or mobile screens.
     */
    override fun onStart() {
        super.onStart()
        initData()
    }

    private fun initData() {
        getUserInfo()
    }
    private fun initView() {
        ll_mobile.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            val bundle = Bundle()
            // The mobile binding form is a web page, handed to WebViewActivity under the "url"
            // key.
            bundle.putString("url","http://www.app-server.example/yizhuangyuanvue/#/BindMobile")
            intent.putExtras(bundle)
            startActivity(intent)
        }
        iv_back.setOnClickListener {
            finish()
        }
        ll_nickname.setOnClickListener {
            startActivity(Intent(this, ChangeNickNameActivity::class.java))
        }
        ll_change_password.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }
        ll_change_pay_password.setOnClickListener {
            startActivity(Intent(this, ChangePayPasswordActivity::class.java))
        }
        // Replaced once the user's role is known
        ll_more_info.setOnClickListener {

        }
        // Opens the picker for one image or a new photo, cropped to a 1:1 circle and compressed,
        // and returns the result to onActivityResult under CHOOSE_REQUEST.
        ll_icon.setOnClickListener {
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)// 最大图片选择数量
                    .minSelectNum(1)// 最小选择数量
                    .imageSpanCount(4)// 每行显示个数
                    .selectionMode(PictureConfig.SINGLE)
                    .previewImage(true)// 是否可预览图片
                    .previewVideo(false)// 是否可预览视频
                    .enablePreviewAudio(false) // 是否可播放音频
                    .isCamera(true)// 是否显示拍照按钮
                    .imageFormat(PictureMimeType.PNG)
                    .isZoomAnim(false)// 图片列表点击 缩放效果
                    .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间
                    .enableCrop(true)// 是否裁剪
                    .compress(true)// 是否压缩
                    .withAspectRatio(1, 1)
                    .hideBottomControls(false)// 是否显示uCrop工具栏
                    .isGif(false)// 是否显示gif图片
                    .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                    .circleDimmedLayer(true)// 是否圆形裁剪
                    .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                    .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                    .openClickSound(false)// 是否开启点击声音
                    .previewEggs(true)//预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                    .minimumCompressSize(100)// 小于100kb的图片不压缩
                    .synOrAsy(true)//同步true或异步false 压缩
                    .rotateEnabled(true)
                    .scaleEnabled(true)// 裁剪是否可放大缩小图片
                    .isDragFrame(false)// 是否可拖动裁剪框(固定)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful pick is handled; a cancelled picker or any other request code leaves
        // the avatar unchanged.
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {

                    val selectList = PictureSelector.obtainMultipleResult(data)


                    // Single selection mode is configured, so only the first entry is used.
                    val localMedia = selectList[0]

                    // A compressed result is read from compressPath, otherwise from the crop
                    // output in cutPath, since cropping is enabled in the picker set-up.
                    val file : File = if (localMedia.isCompressed) {
                        File(localMedia.compressPath)
                    } else {
                        File(localMedia.cutPath)
                    }

                    // The local file is shown right away, so the avatar changes before the upload
                    // finishes.
                    Glide
                            .with(this)
                            .load(file)
                            .into(iv_icon)

                    HttpUtil.upload(this, file, object : HttpUtil.OnHttpCallBack() {
                        override fun onSuccess(data: String) {
                            // The picker's cache is cleared only after the upload succeeds, so the
                            // file still exists while it is sent; the reply text is the path
                            // passed on as head_pic.
                            PictureFileUtils.deleteCacheDirFile(this@PersonInfoActivity)
                            changeUserInfo(data)
                        }
                    })
                }
            }
        }
    }

    /**
     * Saves the uploaded avatar path for the stored user_id; on success it shows a toast and posts
     * OnChageUserInfo so subscribers elsewhere can reload the user's data.
     */
    private fun changeUserInfo(head_pic: String) {
        val params = HashMap<String,String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["head_pic"] = head_pic
        HttpUtil.post(this, "mobile/user/changeMsg", params, object: HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String) {
                MyUtils.toast(this@PersonInfoActivity, "修改成功")
                EventBus.getDefault().post(OnChageUserInfo())
            }
        })
    }
}
