/*
 * Wraps one private preferences file named config with string put, get and clear operations. init
 * must run first: it opens the file once into a companion field shared by all instances, and later
 * calls reuse it and ignore their context. Every write uses commit, which saves to disk
 * synchronously.
 */
package com.ice.yizhuangyuan.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceUtil {

    companion object {
        const val KEY_IDENTITY = "identity"
        const val KEY_IS_FIRST = "is_first"
        const val KEY_USER_ID = "user_id"
        const val KEY_REMEMBER_PASSWORD = "remember_password"
        const val KEY_REMEMBER_IDENTITY = "remember_identity"

        private var sharedPreferences: SharedPreferences? = null

        /**
         * 获取SharedPreferences
         */
        fun init(context: Context?): SharedPreferenceUtil {
            sharedPreferences = if (sharedPreferences == null) {
                // Only the first call needs a non-null context; a null context here throws
                // NullPointerException.
                context!!.getSharedPreferences("config", Context.MODE_PRIVATE)
            } else {
                sharedPreferences
            }
            return SharedPreferenceUtil()
        }
    }

    /**
     * 存取值
     */
    fun put(key: String, value: String) {
        val editor = sharedPreferences!!.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * 清除SharedPreferences文件内所有数据
     */
    fun clearAll() {
        val editor = sharedPreferences!!.edit()
        editor.clear()
        editor.commit()
    }

    /**
     * 清除SharedPreferences文件内指定数据
     */
    fun clear(key: String) {
        val editor = sharedPreferences!!.edit()
        editor.remove(key)
        editor.commit()
    }

    /**
     * 获取文件内保存的值
     */
    operator fun get(key: String): String {
        // A missing key returns an empty string, never null.
        return sharedPreferences!!.getString(key, "")!!
    }

    fun get(key: String,defaultValue: String): String? {
        // Returns defaultValue when the key is absent.
        return sharedPreferences!!.getString(key, defaultValue)
    }

}
