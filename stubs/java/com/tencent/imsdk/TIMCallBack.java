// Stand-in for Tencent IM (com.tencent.imsdk, TIM API): in-process groups and messages; not the library's code.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onSuccess();

    void onError(int code, String desc);
}
