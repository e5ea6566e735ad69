/*
 * Declares an empty subclass of JPush's JCommonService, inheriting all its behavior unchanged.
 */
package com.ice.yizhuangyuan.utils

import cn.jpush.android.service.JCommonService

class MyJPushService : JCommonService() {

}
