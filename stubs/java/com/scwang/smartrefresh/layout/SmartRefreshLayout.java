// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): a vertical layout whose pull-down shows the header and calls OnRefreshListener until finishRefresh(); not the library's code.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    private ClassicsHeader header;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private final float threshold = 60 * getResources().getDisplayMetrics().density;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setRefreshHeader(ClassicsHeader h) {
        if (header != null) removeView(header);
        header = h;
        h.setVisibility(GONE);
        addView(h, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        listener = l;
    }

    public void finishRefresh() {
        refreshing = false;
        if (header != null) header.setVisibility(GONE);
    }

    // Watches every touch: the pull counts from the moment the content can no longer scroll up.
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        View content = getChildAt(getChildCount() - 1);
        float dy = e.getY() - downY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Without setRefreshHeader a pull does nothing in this stub, unlike
                // SmartRefreshLayout, which falls back to a default header.
                if (refreshing || header == null) break;
                if (content != null && content.canScrollVertically(-1)) downY = e.getY();
                else if (dy > threshold / 4) {
                    header.setText(dy > threshold ? "释放立即刷新" : "下拉刷新");
                    header.setVisibility(VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (refreshing || header == null) break;
                if (dy > threshold && content != null && !content.canScrollVertically(-1)) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    if (listener != null) listener.onRefresh(this);
                } else header.setVisibility(GONE);
        }
        return super.dispatchTouchEvent(e);
    }
}
