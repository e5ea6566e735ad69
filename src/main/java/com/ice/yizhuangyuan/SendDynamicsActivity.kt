package com.ice.yizhuangyuan

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.bumptech.glide.Glide
import com.ice.yizhuangyuan.utils.HttpUtil
import com.ice.yizhuangyuan.utils.MyUtils
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil
import com.jaeger.library.StatusBarUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.tools.PictureFileUtils
import kotlinx.android.synthetic.main.activity_send_dynamics.*
import java.io.File

class SendDynamicsActivity : BaseActivity() {
    private var image: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_dynamics)
        StatusBarUtil.setColor(this, Color.WHITE, 50)
        initView()
    }

    private fun sendDynamics(function: () -> Unit) {
        val params = HashMap<String, String>()
        params["user_id"] = SharedPreferenceUtil.init(this).get("user_id")
        params["content"] = et_content.text.toString()
        if (image != null) {
            params["img"] = image!!
        }
        HttpUtil.post(this, "mobile/Fenlei/dynamic", params, object : HttpUtil.OnHttpCallBack() {
            override fun onSuccess(data: String?) {
                MyUtils.toast(this@SendDynamicsActivity, "发布成功")
                finish()
            }

            override fun onFinish() {
                super.onFinish()
                function()
            }
        })
    }

    private fun initView() {
        iv_back.setOnClickListener { finish() }
        tv_send.setOnClickListener {
            if (et_content.text.toString() == "") {
                MyUtils.toast(this@SendDynamicsActivity, "请输入内容")
                return@setOnClickListener
            }
            sendDynamics {

            }
        }
        iv_choose_image.setOnClickListener {
            PictureSelector.create(this@SendDynamicsActivity)
                    .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、照片.ofImage()、视频.ofVideo()、音频.ofAudio()
                    .maxSelectNum(1)// 最大图片选择数量 int
                    .minSelectNum(1)// 最小选择数量 int
                    .imageSpanCount(4)// 每行显示个数 int
                    .selectionMode(
                            PictureConfig.SINGLE)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                    .previewImage(true)// 是否可预览图片 true or false
                    .previewVideo(false)// 是否可预览视频 true or false
                    .enablePreviewAudio(false) // 是否可播放音频 true or false
                    .isCamera(true)// 是否显示拍照按钮 true or false
                    .imageFormat(".png")// 拍照保存图片格式后缀
                    .isZoomAnim(false)// 图片列表点击 缩放效果
                    .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间
                    .enableCrop(true)// 是否裁剪 true or false
                    .compress(true)// 是否压缩 true or false
                    .withAspectRatio(1, 1)// int 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                    .hideBottomControls(false)// 是否显示uCrop工具栏 true or false
                    .isGif(false)// 是否显示gif图片 true or false
                    .freeStyleCropEnabled(true)// 裁剪框是否可拖拽 true or false
                    .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                    .showCropFrame(true)// 是否显示裁剪矩形边框 true or false
                    .showCropGrid(true)// 是否显示裁剪矩形网格 true or false
                    .openClickSound(false)// 是否开启点击声音 true or false
                    .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中) true or false
                    .minimumCompressSize(100)// 小于100kb的图片不压缩
                    .synOrAsy(true)//同步true或异步false 压缩
                    .rotateEnabled(true) // 裁剪是否可旋转图片 true or false
                    .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                    .isDragFrame(false)// 是否可拖动裁剪框(固定)
                    .forResult(PictureConfig.CHOOSE_REQUEST)//结果回调onActivityResult code
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            val selectList = PictureSelector.obtainMultipleResult(data)
            val localMedia = selectList[0]
            val file = if (localMedia.isCompressed) {
                File(localMedia.compressPath)
            } else
                File(localMedia.cutPath)
            Glide.with(this).load(file).into(iv_choose_image)
            HttpUtil.upload(this, file, object : HttpUtil.OnHttpCallBack() {
                override fun onSuccess(url: String) {
                    image = url
                    PictureFileUtils.deleteCacheDirFile(this@SendDynamicsActivity)
                }
            })
        }
    }

}
