// Stand-in for Banner 1.4 (com.youth.banner): a ViewPager of images filled by the ImageLoader, auto-advancing in a loop, with circle dots, reporting the clicked page; not the library's code.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final ViewPager pager;
    private final LinearLayout indicator;
    private final float dp = getResources().getDisplayMetrics().density;
    private List<?> images = new ArrayList<>();
    private ImageLoader loader;
    private OnBannerListener listener;
    /**
     * Off until isAutoPlay(true) in this stub, whereas Banner plays automatically by default.
     */
    private boolean autoPlay;
    private int delay = 2000;
    // Reposts itself; while the view is detached View.postDelayed holds it until the next attach.
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            int n = images.size();
            // This stub jumps from the last page to the first without animation, while Banner pads
            // its pager with copies so the loop keeps scrolling.
            if (n > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % n, pager.getCurrentItem() + 1 < n);
            postDelayed(this, delay);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        indicator = new LinearLayout(context);
        indicator.setGravity(Gravity.CENTER);
        indicator.setPadding(0, 0, 0, (int) (8 * dp));
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < indicator.getChildCount(); i++) indicator.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
            }
        });
    }

    public void setBannerStyle(int style) {
        // Any style other than CIRCLE_INDICATOR hides the dots in this stub, while Banner shows
        // number or title indicators for several of its other styles.
        indicator.setVisibility(style == BannerConfig.CIRCLE_INDICATOR ? VISIBLE : GONE);
    }

    public void isAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setDelayTime(int delay) {
        this.delay = delay;
    }

    public void setIndicatorGravity(int gravity) {
        // This stub moves the dots to the end for any value other than CENTER, including Banner's
        // left value, which in Banner puts them on the left.
        indicator.setGravity(gravity == BannerConfig.CENTER ? Gravity.CENTER : Gravity.END);
    }

    public void setImageLoader(ImageLoader loader) {
        this.loader = loader;
    }

    public void setImages(List<?> images) {
        this.images = images;
    }

    public void setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
    }

    public void start() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView iv = loader.createImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                loader.displayImage(getContext(), images.get(position), iv);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.OnBannerClick(position);
                    }
                });
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        indicator.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(Color.WHITE);
            dot.setBackground(d);
            dot.setAlpha(i == 0 ? 1f : 0.4f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (8 * dp), (int) (8 * dp));
            lp.setMargins((int) (4 * dp), 0, (int) (4 * dp), 0);
            indicator.addView(dot, lp);
        }
        removeCallbacks(next);
        if (autoPlay) postDelayed(next, delay);
    }
}
