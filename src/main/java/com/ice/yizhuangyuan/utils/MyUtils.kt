/*
 * Collects stateless helpers for formatting, toasts, dialogs, popups, phone calls, clipboard,
 * Base64 images and sharing. The popup helpers work as a pair: initPopupWindow builds a focusable
 * popup with a white background, and showPopupWindow shows it centered while dimming the activity
 * window through backgroundAlpha, then restores full opacity when it is dismissed. The dialog
 * helpers return unshown builders, so callers still add buttons and call show.
 */
package com.ice.yizhuangyuan.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.text.Html
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import cn.sharesdk.onekeyshare.OnekeyShare

import com.ice.yizhuangyuan.R
import com.ice.yizhuangyuan.view.MyPopupWindow

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MyUtils {

    /**
     * 时间戳转为时间
     */
    fun timestamp2Time(timestampSecond: Long, format: String): String {
        // Seconds are multiplied by 1000 because Date takes milliseconds, so 1 becomes 1000 ms;
        // the text uses the device's default time zone.
        return SimpleDateFormat(format, Locale.CHINA)
            .format(Date(1000 * timestampSecond))
    }

    /**
     * 弹出自定义样式Toast
     */
    fun toast(context: Context?, msg: String) {
        // Inflating with a null root means toast_style's root layout parameters are not applied;
        // the TextView tv_toast must exist in that layout.
        val view = LayoutInflater.from(context).inflate(R.layout.toast_style, null)
        val tv = view.findViewById<TextView>(R.id.tv_toast)
        tv.text = msg
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = view
        toast.show()
    }

    /**
     * 拨打电话
     */
    fun callPhone(context: Context, phoneNum: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("拨打电话")
        builder.setMessage(phoneNum)
        // ACTION_CALL dials immediately without showing the dialer, so the app needs the
        // CALL_PHONE permission or startActivity throws SecurityException.
        builder.setPositiveButton("确定") { _, _ ->
            val intent = Intent(Intent.ACTION_CALL)
            val uri = Uri.parse("tel:$phoneNum")
            intent.data = uri
            context.startActivity(intent)
        }
        builder.setNegativeButton("取消") { _, _ -> }
        builder.show()
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    fun dp2px(context: Context, dipValue: Float): Int {
        val resources = context.resources
        val scale = resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to nearest for positive values, for example 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        return (dipValue * scale + 0.5f).toInt()
    }

    /**
     * 弹出样式化PopupWindow
     */
    fun initPopupWindow(activity: Activity, contentView: View): MyPopupWindow {
        // The last argument makes the popup focusable, so it takes key input, such as the back
        // key, away from the activity while shown.
        val popupWindow = MyPopupWindow(
            contentView,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            true
        )
        popupWindow.isTouchable = true
        popupWindow.setBackgroundDrawable(activity.resources.getDrawable(R.drawable.popup_bg_white))
        return popupWindow
    }

    /**
     * 弹出样式化Dialog
     */
    fun initDialog(activity: Activity,contentView: View): AlertDialog.Builder {
        val builder = AlertDialog.Builder(activity)
        builder.setView(contentView)
        // With cancelable false, neither the back key nor outside taps close the dialog; it must
        // be dismissed from controls inside contentView.
        builder.setCancelable(false)
        return builder
    }

    /**
     * 弹出样式化透明Dialog
     */
    fun initTransparentDialog(activity: Activity,contentView: View): AlertDialog.Builder {
        // Same as initDialog but themed with TransparentDialog.
        val builder = AlertDialog.Builder(activity,R.style.TransparentDialog)
        builder.setView(contentView)
        builder.setCancelable(false)
        return builder
    }

    /**
     * 弹出PopupWindow
     */
    fun showPopupWindow(activity: Activity, popupWindow: MyPopupWindow, parentView: View) {
        // 显示窗口
        popupWindow.setOnDismissListener {
            // The listener is set before showing, so any way of dismissing the popup brings the
            // window back to full opacity.
            backgroundAlpha(activity, 1f)
        }
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0)
        // Dimming happens only after showAtLocation; the popup sits in its own window, so it stays
        // opaque while the activity window goes to half alpha.
        backgroundAlpha(activity, 0.5f)
    }

    /**
     * 弹出PopupWindow
     */
    fun showPopupWindow(activity: Activity, popupWindow: MyPopupWindow) {
        // 显示窗口
        popupWindow.setOnDismissListener {
            backgroundAlpha(activity, 1f)
        }
        // Without a parent view, the activity's decor view serves as the anchor token, centering
        // the popup on the whole screen.
        popupWindow.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        backgroundAlpha(activity, 0.5f)
    }

    /**
     * 设置PopupWindow 背景蒙层
     */
    fun backgroundAlpha(activity: Activity, bgAlpha: Float) {
        val window = activity.window
        val lp = window.attributes
        lp.alpha = bgAlpha
        // Assigning the attributes back is what applies the new alpha to the window; changing lp
        // alone is not enough.
        window.attributes = lp
    }

    /**
     * 获取当前本地apk的版本
     */
    fun versionName(context: Context): String? {
        // Stays null if the package lookup throws NameNotFoundException, so callers must handle a
        // null result.
        var versionName: String? = null
        // 获取packagemanager的实例
        val packageManager = context.packageManager
        try {
            val packInfo = packageManager.getPackageInfo(context.packageName, 0)
            versionName = packInfo.versionName

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    /**
     * bitmap 转 base64
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        //要返回的字符串
        var reslut: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            // A null bitmap skips encoding and the method returns null.
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                /**
                 * 压缩只对保存有效果bitmap还是原来的大小
                 */
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                baos.flush()
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns all
                // the written bytes afterwards.
                baos.close()
                // 转换为字节数组
                val byteArray: ByteArray = baos.toByteArray()
                // 转换为字符串
                reslut = Base64.encodeToString(byteArray, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (baos != null) {
                    baos.flush()
                    baos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return reslut
    }

    /**
     * 复制字符串并粘贴提示
     */
    fun copy(context: Context, copyStr: String): Boolean {
        // Any exception, including a failed cast of the clipboard service, is caught and reported
        // as false instead of being thrown.
        return try {
            //获取剪贴板管理器
            val cm: ClipboardManager = context.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager
            // 创建普通字符型ClipData
            val mClipData: ClipData = ClipData.newPlainText("Label", copyStr)
            // 将ClipData内容放到系统剪贴板里。
            cm.setPrimaryClip(mClipData)
            true
        } catch (e: Exception) {
            false
        }
    }
    /**
     * Opens the share sheet with a fixed title and image; url is used both as the title link and
     * as the target link.
     */
    fun showShare(
        context: Context?,
        content: String,
        url: String
    ) {
        val oks = OnekeyShare()
        //关闭sso授权
        oks.disableSSOWhenAuthorize()
        oks.setTitle("易状元讲堂")
        oks.setTitleUrl(url)
        // Html.fromHtml removes markup, so HTML content is shared as plain text.
        oks.setText(Html.fromHtml(content).toString())
        oks.setImageUrl("http://www.lecture-host.example/public/images/zxjy.png")
        oks.setUrl(url)
        // 启动分享GUI
        oks.show(context)
    }

}
