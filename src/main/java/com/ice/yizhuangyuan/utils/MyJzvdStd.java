package com.ice.yizhuangyuan.utils;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JzvdStd;

/**
 * JzvdStd that reports each start of playback (not a resume after pause) to an OnPlayListener.
 */
public class MyJzvdStd extends JzvdStd {

    public interface OnPlayListener {
        void onPlay();
    }

    private OnPlayListener onPlayListener;

    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    // The player builds a copy through this one when it goes full screen.
    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void startVideo() {
        super.startVideo();
        if (onPlayListener != null) onPlayListener.onPlay();
    }
}
