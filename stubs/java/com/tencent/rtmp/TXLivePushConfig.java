// Stand-in for LiteAV (com.tencent.rtmp): an empty push configuration; not the library's code.
package com.tencent.rtmp;

public class TXLivePushConfig {
}
