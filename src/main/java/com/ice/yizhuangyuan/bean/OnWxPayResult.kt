/*
 * Carries one mutable integer error code; the generated equality and hashing compare that code.
 */
package com.ice.yizhuangyuan.bean

data class OnWxPayResult(var errorCode: Int)
