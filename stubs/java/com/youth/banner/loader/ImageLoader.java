// Stand-in for Banner 1.4 (com.youth.banner): the app subclasses it to fill each page's ImageView; not the library's code.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
