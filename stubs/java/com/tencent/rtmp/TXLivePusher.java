// Stand-in for LiteAV (com.tencent.rtmp): a pusher that keeps its URL and camera state, no capture; not the library's code.
package com.tencent.rtmp;

import android.content.Context;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePusher {
    /** The URL being pushed to, null when not pushing. */
    public String url;
    public boolean previewing;
    public boolean frontCamera = true;

    public TXLivePusher(Context context) {
    }

    public void setConfig(TXLivePushConfig config) {
    }

    public void startCameraPreview(TXCloudVideoView view) {
        view.source = this;
        previewing = true;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void stopCameraPreview(boolean isNeedClearLastImg) {
        previewing = false;
    }

    public int startPusher(String url) {
        this.url = url;
        return 0;
    }

    public void stopPusher() {
        url = null;
    }

    public boolean isPushing() {
        return url != null;
    }
}
