// Stand-in for OkGo (com.lzy.okgo): real HTTP through OkHttp; not the library's code.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class Callback<T> {
    public void onStart(Request<T, ? extends Request> request) {}

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {}

    public void onFinish() {}

    public abstract T convertResponse(okhttp3.Response response) throws Throwable;
}
