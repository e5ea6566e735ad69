// Stand-in for OkGo (com.lzy.okgo): real HTTP through OkHttp; not the library's code.
package com.lzy.okgo.model;

import java.io.File;
import java.util.LinkedHashMap;

public class HttpParams {
    public final LinkedHashMap<String, String> strings = new LinkedHashMap<>();
    public final LinkedHashMap<String, File> files = new LinkedHashMap<>();

    public void put(String key, String value) { strings.put(key, value); }

    public void put(String key, File file) { files.put(key, file); }
}
