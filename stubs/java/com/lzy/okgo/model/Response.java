// Stand-in for OkGo (com.lzy.okgo): real HTTP through OkHttp; not the library's code.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;

    public Response(T body) { this.body = body; }

    public T body() { return body; }
}
