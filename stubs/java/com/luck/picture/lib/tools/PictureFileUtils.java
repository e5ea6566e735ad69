// Stand-in for PictureSelector v2 (com.luck.picture.lib): the folder of local copies, and its cleanup; not the library's code.
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;

public class PictureFileUtils {
    public static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "picture_cache");
        dir.mkdirs();
        return dir;
    }

    public static void deleteCacheDirFile(Context context) {
        for (File f : cacheDir(context).listFiles()) f.delete();
    }
}
