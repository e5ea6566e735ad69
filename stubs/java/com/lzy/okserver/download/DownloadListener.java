// Stand-in for OkServer (com.lzy.okserver): real downloads through OkHttp, tasks kept in memory; not the library's code.
package com.lzy.okserver.download;

import com.lzy.okgo.model.Progress;
import java.io.File;

public abstract class DownloadListener {
    public final Object tag;

    public DownloadListener(Object tag) { this.tag = tag; }

    public abstract void onStart(Progress progress);

    public abstract void onProgress(Progress progress);

    public abstract void onError(Progress progress);

    public abstract void onFinish(File t, Progress progress);

    public abstract void onRemove(Progress progress);
}
