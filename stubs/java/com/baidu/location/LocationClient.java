// Stand-in for Baidu location (com.baidu.location): one fix, province/city from system properties; not the library's code.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
    public LocationClientOption locOption;
    private BDAbstractLocationListener listener;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        this.listener = listener;
    }

    /** Reports one fix to the listener on the main thread, from location.province and location.city. */
    public void start() {
        final BDLocation location = new BDLocation(System.getProperty("location.province", "北京市"), System.getProperty("location.city", "北京市"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onReceiveLocation(location);
            }
        });
    }
}
