/*
 * Holds the app's custom push message permission name as a string constant.
 */
package com.ice.yizhuangyuan;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.ice.yizhuangyuan.permission.JPUSH_MESSAGE";
    }
}
