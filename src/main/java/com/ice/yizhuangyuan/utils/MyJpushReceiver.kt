/*
 * Declares an empty subclass of JPush's JPushMessageReceiver, inheriting all its behavior
 * unchanged.
 */
package com.ice.yizhuangyuan.utils

import cn.jpush.android.service.JPushMessageReceiver

class MyJpushReceiver : JPushMessageReceiver() {
}
