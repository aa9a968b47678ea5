// Replacement for okhttputils 2.6.x (com.zhy.http.okhttp.request.RequestCall), written from the app's calls.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;

/** One built request, sent by execute. */
public class RequestCall {
    private Request request;
    private int id;
    private Call call;

    public RequestCall(Request request, int id) {
        this.request = request;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Call getCall() {
        return call;
    }

    public void execute(Callback callback) {
        call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        // okhttputils calls onBefore only when the callback is not null. Here a null callback
        // throws a NullPointerException at this line, before anything is sent.
        callback.onBefore(request, id);
        OkHttpUtils.getInstance().execute(this, callback);
    }
}
