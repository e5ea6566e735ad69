// Stand-in for Baidu location (com.baidu.location); not the library's code.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
