// Stand-in for XRecyclerView (com.jcodecraeer.xrecyclerview): a RecyclerView whose pull-down at the top calls onRefresh() until refreshComplete(), and whose end calls onLoadMore() when enabled; not the library's code.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class XRecyclerView extends RecyclerView {
    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private LoadingListener listener;
    private boolean loadingMoreEnabled = true, pullRefreshEnabled = true, refreshing;
    private float downY;
    private final float threshold = 60 * getResources().getDisplayMetrics().density;

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingListener(LoadingListener l) {
        listener = l;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
    }

    public boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    // Only the built-in indicator is drawn here (the list shifts down while pulled).
    public void setLoadingMoreProgressStyle(int style) {
    }

    public void refreshComplete() {
        refreshing = false;
        setTranslationY(0);
    }

    // Watches every touch: the pull counts from the moment the list can no longer scroll up.
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        float dy = e.getRawY() - downY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshing || !pullRefreshEnabled) break;
                if (canScrollVertically(-1)) downY = e.getRawY();
                else setTranslationY(Math.max(0, Math.min(dy, threshold) / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (refreshing || !pullRefreshEnabled) break;
                if (dy > threshold && !canScrollVertically(-1) && listener != null) {
                    refreshing = true;
                    listener.onRefresh();
                } else setTranslationY(0);
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == SCROLL_STATE_IDLE && loadingMoreEnabled && !canScrollVertically(1) && listener != null) listener.onLoadMore();
    }
}
