// Stand-in for LiteAV (com.tencent.rtmp): a player that keeps its URL and state, no decoding; not the library's code.
package com.tencent.rtmp;

import android.content.Context;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;

    /** The URL being played, null when stopped. */
    public String url;
    private boolean playing;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        view.source = this;
    }

    public int startPlay(String url, int type) {
        this.url = url;
        playing = true;
        return 0;
    }

    public void setRenderMode(int mode) {
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        playing = url != null;
    }

    public int stopPlay(boolean clearLastFrame) {
        url = null;
        playing = false;
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }
}
