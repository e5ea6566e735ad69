// Stand-in for Banner 1.4 (com.youth.banner): the click callback with the 0-based page; not the library's code.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
