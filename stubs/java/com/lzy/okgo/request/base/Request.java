// Stand-in for OkGo (com.lzy.okgo): real HTTP through OkHttp; not the library's code.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import java.io.IOException;
import okhttp3.Call;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    protected final String url;
    protected Object tag;
    protected HttpParams params = new HttpParams();

    public Request(String url) { this.url = url; }

    public R tag(Object tag) { this.tag = tag; return (R) this; }

    public R params(HttpParams params) { this.params = params; return (R) this; }

    public abstract okhttp3.Request build();

    public void execute(final Callback<T> cb) {
        OkGo.ui(() -> cb.onStart(this));
        final Call call = OkGo.getInstance().client.newCall(build());
        call.enqueue(new okhttp3.Callback() {
            // Failures reach onError with a null body and no exception, unlike OkGo, whose error
            // Response carries the Throwable.
            public void onFailure(Call c, IOException e) { done(false, null); }

            public void onResponse(Call c, okhttp3.Response r) {
                try {
                    if (r.isSuccessful()) done(true, cb.convertResponse(r)); else done(false, null);
                } catch (Throwable e) {
                    done(false, null);
                } finally {
                    r.close();
                }
            }

            void done(boolean ok, T body) {
                OkGo.ui(() -> {
                    if (call.isCanceled()) return;
                    if (ok) cb.onSuccess(new Response<>(body)); else cb.onError(new Response<>(body));
                    cb.onFinish();
                });
            }
        });
    }
}
