// Stand-in for Baidu location (com.baidu.location): a fix's province and city; not the library's code.
package com.baidu.location;

public class BDLocation {
    private final String province;
    private final String city;

    public BDLocation(String province, String city) {
        this.province = province;
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
