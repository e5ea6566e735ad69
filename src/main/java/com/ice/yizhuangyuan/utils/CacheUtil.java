package com.ice.yizhuangyuan.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * Size and clearing of the app's cache folders (internal and external).
 */
public class CacheUtil {

    public static String getTotalCacheSize(Context context) {
        return Formatter.formatFileSize(context, walk(context.getCacheDir(), false) + walk(context.getExternalCacheDir(), false));
    }

    public static void clearAllCache(Context context) {
        walk(context.getCacheDir(), true);
        walk(context.getExternalCacheDir(), true);
    }

    /**
     * Sums the sizes of the files under dir; with delete, also removes them (dir itself stays).
     */
    private static long walk(File dir, boolean delete) {
        long size = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            size += f.isDirectory() ? walk(f, delete) : f.length();
            if (delete) f.delete();
        }
        return size;
    }
}
