// Stand-in for OkGo (com.lzy.okgo): real HTTP through OkHttp; not the library's code.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;
import java.io.File;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private boolean multipart;

    public PostRequest(String url) { super(url); }

    public PostRequest<T> isMultipart(boolean multipart) { this.multipart = multipart; return this; }

    public okhttp3.Request build() {
        RequestBody body;
        if (multipart || !params.files.isEmpty()) {
            MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : params.strings.entrySet()) b.addFormDataPart(e.getKey(), e.getValue());
            for (Map.Entry<String, File> e : params.files.entrySet())
                b.addFormDataPart(e.getKey(), e.getValue().getName(), RequestBody.create(MediaType.parse("application/octet-stream"), e.getValue()));
            body = b.build();
        } else {
            FormBody.Builder b = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.strings.entrySet()) b.add(e.getKey(), e.getValue());
            body = b.build();
        }
        return new okhttp3.Request.Builder().url(url).tag(tag).post(body).build();
    }
}
