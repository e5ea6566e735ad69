// Stand-in for Banner 1.4 (com.youth.banner): the style and gravity constants the app uses; not the library's code.
package com.youth.banner;

public class BannerConfig {
    public static final int CIRCLE_INDICATOR = 1;
    public static final int CENTER = 6;
}
