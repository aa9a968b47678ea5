// Replacement for okhttputils 2.6.x (com.zhy.http.okhttp.builder.GetBuilder), written from the app's calls.
package com.zhy.http.okhttp.builder;

import android.net.Uri;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

/** GET with the params in the query. */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    public RequestCall build() {
        String fullUrl = url;
        if (params != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (String key : params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }
            fullUrl = builder.build().toString();
        }
        Request request = new Request.Builder().url(fullUrl).tag(tag).get().build();
        return new RequestCall(request, id);
    }
}
