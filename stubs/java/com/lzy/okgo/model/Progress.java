// Stand-in for OkServer (com.lzy.okserver): real downloads through OkHttp, tasks kept in memory; not the library's code.
package com.lzy.okgo.model;

import java.io.Serializable;

public class Progress {
    public static final int NONE = 0, WAITING = 1, LOADING = 2, PAUSE = 3, ERROR = 4, FINISH = 5;
    public String tag, url, folder, fileName, filePath;
    public float fraction;
    public long currentSize, totalSize;
    public int status;
    public Serializable extra1, extra2, extra3;
}
