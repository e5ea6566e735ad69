/*
 * Base class for the app's activities. It adds a soft-keyboard hide helper, and it sends
 * permission results for PermissionUtil's request code to the success or fail callback that
 * PermissionUtil holds.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.InputMethodManager
import com.ice.yizhuangyuan.utils.PermissionUtil

open class BaseActivity : AppCompatActivity() {

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
     */
    fun hideSoftInput(token: IBinder) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    // Results of PermissionUtil.requestPermissions go back to the callbacks it was given
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtil.REQUEST_PERMISSION_CODE) {
            // all() is true for an empty array, so a result with no grants listed takes the
            // success path. Only super sees other request codes.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) PermissionUtil.success?.invoke() else PermissionUtil.fail?.invoke()
        }
    }
}
