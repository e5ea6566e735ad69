// Stand-in for PictureSelector v2 (com.luck.picture.lib): a chosen file; no crop or compression is done, so both paths are the readable local copy; not the library's code.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public boolean isCompressed() {
        return false;
    }

    public String getCompressPath() {
        return path;
    }

    public String getCutPath() {
        return path;
    }
}
