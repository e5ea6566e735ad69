// Stand-in for OkServer (com.lzy.okserver): real downloads through OkHttp, tasks kept in memory; not the library's code.
package com.lzy.okserver.download;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.OkDownload;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask {
    public Progress progress = new Progress();
    private final Request<File, ? extends Request> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    private Call call;

    public DownloadTask(String tag, Request<File, ? extends Request> request) {
        this.request = request;
        // This stub leaves progress.folder unset, so folder() must be called before start(); in
        // OkServer a new task starts out with OkDownload's default folder.
        progress.tag = tag;
        progress.url = request.build().url().toString();
    }

    public DownloadTask folder(String folder) { progress.folder = folder; return this; }

    public DownloadTask extra1(Serializable extra) { progress.extra1 = extra; return this; }

    public DownloadTask extra2(Serializable extra) { progress.extra2 = extra; return this; }

    public DownloadTask extra3(Serializable extra) { progress.extra3 = extra; return this; }

    /**
     * This stub stores nothing, unlike OkServer, whose save() writes the progress to its download
     * database.
     */
    public DownloadTask save() { return this; }

    public DownloadTask register(DownloadListener listener) { listeners.put(listener.tag, listener); return this; }

    public void unRegister(String tag) { listeners.remove(tag); }

    public void start() {
        int s = progress.status;
        if (s == Progress.WAITING || s == Progress.LOADING || s == Progress.FINISH) return;
        okhttp3.Request.Builder b = request.build().newBuilder();
        final long from = progress.currentSize;
        if (from > 0) b.header("Range", "bytes=" + from + "-");
        final Call c = call = OkGo.getInstance().client.newCall(b.build());
        progress.status = Progress.WAITING;
        post(c, Progress.WAITING, null);
        c.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) { post(c, Progress.ERROR, null); }

            public void onResponse(Call call, Response r) {
                try (ResponseBody body = r.body()) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    boolean append = from > 0 && r.code() == 206;
                    // This stub names the file only from the last URL path segment, or "download"
                    // when that segment is empty, whereas OkServer looks at the
                    // Content-Disposition header first.
                    if (progress.fileName == null) {
                        List<String> seg = r.request().url().pathSegments();
                        progress.fileName = seg.get(seg.size() - 1).isEmpty() ? "download" : seg.get(seg.size() - 1);
                    }
                    File dir = new File(progress.folder), f = new File(dir, progress.fileName);
                    dir.mkdirs();
                    progress.filePath = f.getAbsolutePath();
                    if (!append) progress.currentSize = 0;
                    long len = body.contentLength();
                    progress.totalSize = len < 0 ? -1 : progress.currentSize + len;
                    long last = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(f, append)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            progress.currentSize += n;
                            if (progress.totalSize > 0) progress.fraction = (float) progress.currentSize / progress.totalSize;
                            if (System.currentTimeMillis() - last > 300) {
                                last = System.currentTimeMillis();
                                post(c, Progress.LOADING, null);
                            }
                        }
                    }
                    progress.totalSize = progress.currentSize;
                    progress.fraction = 1;
                    post(c, Progress.FINISH, f);
                } catch (IOException e) {
                    post(c, Progress.ERROR, null);
                }
            }
        });
    }

    public void pause() {
        if (progress.status != Progress.WAITING && progress.status != Progress.LOADING) return;
        cancel();
        progress.status = Progress.PAUSE;
        post(null, Progress.PAUSE, null);
    }

    public void restart() {
        cancel();
        if (progress.filePath != null) new File(progress.filePath).delete();
        progress.currentSize = 0;
        progress.fraction = 0;
        progress.status = Progress.NONE;
        start();
    }

    // The app calls this to delete a download: the task goes with its file.
    public DownloadTask remove() {
        cancel();
        OkDownload.getInstance().removeTask(progress.tag);
        // This stub always deletes the file, while OkServer's remove() with no argument keeps it
        // and deletes it only through remove(true).
        if (progress.filePath != null) new File(progress.filePath).delete();
        post(null, Progress.NONE, null);
        return this;
    }

    private void cancel() {
        if (call != null) call.cancel();
        call = null;
    }

    // Sets the status and tells the listeners, on the main thread, unless a later start/pause/remove replaced call c.
    private void post(final Call c, final int status, final File file) {
        OkGo.ui(() -> {
            if (c != call) return;
            progress.status = status;
            for (DownloadListener l : new ArrayList<>(listeners.values())) {
                if (status == Progress.WAITING) l.onStart(progress);
                else if (status == Progress.FINISH) l.onFinish(file, progress);
                else if (status == Progress.ERROR) l.onError(progress);
                else if (status == Progress.NONE) l.onRemove(progress);
                else l.onProgress(progress);
            }
        });
    }
}
