// Stand-in for Tencent IM (com.tencent.imsdk, TIM API): in-process groups and messages; not the library's code.
package com.tencent.imsdk;

public enum TIMConversationType { Group }
