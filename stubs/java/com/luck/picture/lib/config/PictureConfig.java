// Stand-in for PictureSelector v2 (com.luck.picture.lib): selection mode and request code; not the library's code.
package com.luck.picture.lib.config;

public class PictureConfig {
    public static final int SINGLE = 1;
    public static final int CHOOSE_REQUEST = 188;
}
