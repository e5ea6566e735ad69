// Stand-in for Tencent IM (com.tencent.imsdk, TIM API): in-process groups and messages; not the library's code.
package com.tencent.imsdk;

/** Text only: PcLivePlayActivity's `when` over it must be exhaustive for Kotlin 1.7. */
public enum TIMElemType { Text }
