/*
 * Lets the user write a comment on a book and post it. The top bar's submit button trims the
 * input, rejects empty text and hands it to sendComment, which posts it along with the "bookId"
 * intent extra. A zero errorCode shows a toast, sets result code 1000 and closes the screen. A
 * text watcher keeps a character counter beside the input.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class BookCommentSendActivity extends BaseActivity {

    private EditText commentInput;

    private TextView lengthCounter;

    private void initViews() {
        initTopBar(false);
        commentInput = (EditText) findViewById(R.id.comment_content);
        lengthCounter = (TextView) findViewById(R.id.comment_length);
    }

    private void sendComment(String comment) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            // The tk value comes from ApiUrls.addCommentUrl over a query string built from the
            // same comment and bookId values that are sent as the content and mid parameters, in
            // that order.
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.app.example/index.php?&c=Comment&a=addComment")
                    .params(ApiUrls.commonParams()).addParams("content", comment)
                    .addParams("mid", getIntent().getStringExtra("bookId"))
                    .addParams("tk", ApiUrls.addCommentUrl("&content=" + comment + "&mid=" + getIntent().getStringExtra("bookId")))
                    .build().execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                JSONObject resultJson = JSONObject.parseObject(response);
                                if (resultJson.getInteger("errorCode") == 0) {
                                    ToastUtils.showToast("评论成功");
                                    // Result code 1000 is how the calling screen learns that a
                                    // comment was added before this one finishes.
                                    setResult(1000);
                                    finish();
                                } else {
                                    ToastUtils.showToast(resultJson.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached on success, on a server error code and after a parse
                            // failure, since the catch only prints the trace.
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            dismissLoading();
                            ToastUtils.showToastRes(R.string.Network_error);
                        }
                    });
        }
    }

    private void bindListeners() {
        findViewById(R.id.top_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the check, so input of only spaces counts as empty and is never
                // sent.
                String comment = commentInput.getText().toString().trim();
                if (TextUtils.isEmpty(comment)) {
                    ToastUtils.showToast("既然来了，就写几句再离开吧...");
                } else {
                    sendComment(comment);
                }
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the raw, untrimmed text, so "  ab" shows 4/200. In this method the 200 is
                // only part of the label.
                lengthCounter.setText(s.length() + "/200");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_send);
        initViews();
        // bindListeners uses commentInput and lengthCounter, so initViews must run first.
        bindListeners();
    }

}
