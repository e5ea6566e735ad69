// Stand-in for PictureSelector v2 (com.luck.picture.lib): media kind and image suffix; not the library's code.
package com.luck.picture.lib.config;

public class PictureMimeType {
    public static final String PNG = ".png";

    public static int ofImage() {
        return 1;
    }
}
