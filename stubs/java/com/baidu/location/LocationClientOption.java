// Stand-in for Baidu location (com.baidu.location): options are kept only; not the library's code.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    public LocationMode locationMode;
    public String coorType;
    public boolean isNeedAddress;
    public int scanSpan;
}
