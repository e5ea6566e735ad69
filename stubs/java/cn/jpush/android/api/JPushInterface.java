// Stand-in for JPush (cn.jpush.android): calls succeed and do nothing else; not the library's code.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void init(Context context) {
    }

    public static void deleteAlias(Context context, int sequence) {
    }
}
