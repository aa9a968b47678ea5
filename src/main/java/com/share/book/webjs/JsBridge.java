/*
 * Sends one GET for each lookup and turns either outcome into a single Handler message, so the
 * caller waits on exactly one answer. The Bundle starts as the failure answer and is upgraded only
 * when the reply parses and reports success.
 */
package com.share.book.webjs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * Looks an ISBN up for the scanner (Book/jsscanisbn) and answers through the given Handler with a
 * Bundle: "hasResult", "bookInfo" (the book as a Chapter) and "errIsbn" (the code that failed).
 * The lookup is a plain request, so the WebView the scanner passes is not needed.
 */
public class JsBridge {

    public JsBridge(Activity activity, WebView webView) {
    }

    /**
     * The answer reaches the caller on the Handler's thread, through sendResult.
     */
    public void loadIsbn(Activity activity, final String isbn, final Handler handler) {
        OkHttpUtils.get()
                .url(ApiUrls.scanIsbnUrl("&isbn=" + isbn))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        // Starts as a failure so that a non-zero errorCode or a parse error still
                        // answers with errIsbn set.
                        Bundle bundle = failure(isbn);
                        try {
                            JSONObject result = JSON.parseObject(response);
                            if (result.getInteger("errorCode") == 0) {
                                bundle.putBoolean("hasResult", true);
                                // hasResult is set before bookInfo, and errIsbn stays in the
                                // Bundle on success too.
                                bundle.putSerializable("bookInfo", BookJsonParser.parseBookBrief(result.getJSONObject("data").getJSONObject("book")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendResult(handler, bundle);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network or HTTP failure gets the same answer as a rejected code.
                        sendResult(handler, failure(isbn));
                    }
                });
    }

    private Bundle failure(String isbn) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasResult", false);
        bundle.putString("errIsbn", isbn);
        return bundle;
    }

    private void sendResult(Handler handler, Bundle bundle) {
        // obtainMessage takes a Message from the Handler's pool with its target already set to
        // that Handler.
        Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
