// Stand-in for OkGo (com.lzy.okgo): real HTTP through OkHttp; not the library's code.
package com.lzy.okgo.callback;

import java.io.IOException;

public abstract class StringCallback extends Callback<String> {
    public String convertResponse(okhttp3.Response response) throws IOException { return response.body().string(); }
}
