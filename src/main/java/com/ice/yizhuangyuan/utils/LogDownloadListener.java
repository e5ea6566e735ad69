/*
 * Writes one debug log line for each download callback: start, progress, error, finish and
 * removal.
 */
package com.ice.yizhuangyuan.utils;

import com.lzy.okgo.model.Progress;
import com.lzy.okserver.download.DownloadListener;
import com.orhanobut.logger.Logger;

import java.io.File;

/**
 * Logs each step of a download that HttpUtil.download starts.
 */
public class LogDownloadListener extends DownloadListener {

    public LogDownloadListener() {
        // The tag given to DownloadListener identifies this listener among those on a task.
        super("LogDownloadListener");
    }

    @Override
    public void onStart(Progress progress) {
        Logger.d("onStart " + progress.url);
    }

    @Override
    public void onProgress(Progress progress) {
        // fraction is the share done, from 0 to 1, so 0.5 means halfway.
        Logger.d("onProgress " + progress.fraction);
    }

    @Override
    public void onError(Progress progress) {
        Logger.d("onError " + progress.url);
    }

    @Override
    public void onFinish(File file, Progress progress) {
        Logger.d("onFinish " + file);
    }

    @Override
    public void onRemove(Progress progress) {
        Logger.d("onRemove " + progress.url);
    }
}
