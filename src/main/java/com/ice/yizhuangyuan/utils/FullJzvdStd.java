/*
 * Lets the host screen take over JzvdStd's back and tiny-window back buttons. Every other click,
 * and every click when no listener is set, gets the player's own handling.
 */
package com.ice.yizhuangyuan.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.jzvd.JzvdStd;

/**
 * JzvdStd whose back buttons go to an OnBackClickListener when one is set.
 */
public class FullJzvdStd extends JzvdStd {

    public interface OnBackClickListener {
        void onClick();
    }

    private OnBackClickListener onBackClickListener;

    public void setOnBackClickListener(OnBackClickListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
    }

    public FullJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // The interception happens only while a listener is set; clearing it to null restores the
        // default back behaviour.
        if (onBackClickListener != null && (v == backButton || v == tinyBackImageView)) onBackClickListener.onClick();
        else super.onClick(v);
    }
}
