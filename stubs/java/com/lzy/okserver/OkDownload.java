// Stand-in for OkServer (com.lzy.okserver): real downloads through OkHttp, tasks kept in memory; not the library's code.
package com.lzy.okserver;

import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.download.DownloadTask;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();
    private final Map<String, DownloadTask> taskMap = new LinkedHashMap<>();

    public static OkDownload getInstance() { return INSTANCE; }

    public static DownloadTask request(String tag, Request<File, ? extends Request> request) {
        DownloadTask task = INSTANCE.taskMap.get(tag);
        if (task == null) INSTANCE.taskMap.put(tag, task = new DownloadTask(tag, request));
        return task;
    }

    public DownloadTask getTask(String tag) { return taskMap.get(tag); }

    public Map<String, DownloadTask> getTaskMap() { return taskMap; }

    public DownloadTask removeTask(String tag) { return taskMap.remove(tag); }
}
