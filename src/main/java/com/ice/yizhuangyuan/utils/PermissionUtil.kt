/*
 * Requests runtime permissions, asking only for the ones not yet granted. The success and fail
 * callbacks are stored in shared object fields, so each call replaces those of the previous call.
 */
package com.ice.yizhuangyuan.utils

import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.ice.yizhuangyuan.BaseActivity

import java.util.ArrayList

object PermissionUtil {
    var success: (() -> Unit)? = null
    var fail: (() -> Unit)? = null
    //======================通用申请权限==========================
    const val REQUEST_PERMISSION_CODE = 10000

    fun requestPermissions(activity: BaseActivity, permissionList:ArrayList<String>, success:(() -> Unit), fail:(() -> Unit)){
        this.success = success
        this.fail = fail

        // 只申请尚未授予的权限
        val apply = ArrayList<String>()
        permissionList.forEach {
            if (ContextCompat.checkSelfPermission(activity, it)!= PackageManager.PERMISSION_GRANTED){
                apply.add(it)
            }
        }
        if (apply.isNotEmpty()){
            // The system reports the outcome to the activity under REQUEST_PERMISSION_CODE.
            ActivityCompat.requestPermissions(activity, apply.toTypedArray(),REQUEST_PERMISSION_CODE)
        }else{
            // When everything is already granted, no dialog appears and success runs immediately
            // on the calling thread.
            success.invoke()
        }
    }
}
