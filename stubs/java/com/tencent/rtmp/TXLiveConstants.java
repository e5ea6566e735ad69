// Stand-in for LiteAV (com.tencent.rtmp); not the library's code.
package com.tencent.rtmp;

public class TXLiveConstants {
    public static final int RENDER_MODE_FULL_FILL_SCREEN = 0;
}
