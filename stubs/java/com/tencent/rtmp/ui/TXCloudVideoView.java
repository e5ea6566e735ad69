// Stand-in for LiteAV (com.tencent.rtmp): an empty view that records what renders into it; not the library's code.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    /** The TXLivePlayer or TXLivePusher last given this view. */
    public Object source;

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onDestroy() {
    }
}
