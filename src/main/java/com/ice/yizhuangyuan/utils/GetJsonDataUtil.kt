/*
 * Reads a whole asset file into a String; use closes the reader even if reading throws, while a
 * missing asset makes open throw IOException to the caller.
 */
package com.ice.yizhuangyuan.utils

import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader

class GetJsonDataUtil {
    fun getJson(context: Context, fileName: String): String {
        val stringBuilder = StringBuilder()
        val assetManager = context.assets
        val bf = BufferedReader(InputStreamReader(assetManager.open(fileName)))
        bf.use {
            val json = it.readText()
            stringBuilder.append(json)
        }
        return stringBuilder.toString()
    }
}
