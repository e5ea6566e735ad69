// Stand-in for PictureSelector v2 (com.luck.picture.lib): opens the system image picker and reads the chosen Uris back as readable local files; not the library's code.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    private static Context appContext;
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> out = new ArrayList<>();
        if (data == null) return out;
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) out.add(local(clip.getItemAt(i).getUri(), i));
        else if (data.getData() != null) out.add(local(data.getData(), 0));
        return out;
    }

    // A file: Uri is used as it is; other Uris are copied into the cache folder so the app can read and upload a File.
    private static LocalMedia local(Uri uri, int i) {
        if ("file".equals(uri.getScheme())) return new LocalMedia(uri.getPath());
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(appContext.getContentResolver().getType(uri));
        File f = new File(PictureFileUtils.cacheDir(appContext), System.currentTimeMillis() + "_" + i + "." + (ext == null ? "jpg" : ext));
        try (InputStream in = appContext.getContentResolver().openInputStream(uri); OutputStream o = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new LocalMedia(f.getPath());
    }
}
