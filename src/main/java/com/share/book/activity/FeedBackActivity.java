/*
 * Collects a contact detail and a feedback text, shows the text length as it is typed, and posts
 * both with the device brand and model once neither is empty. The click handler checks the text
 * first and the contact second. submitFeedback checks them again in the opposite order before
 * anything is sent. A successful reply closes the screen; a server error shows its message and
 * keeps the input.
 */
package com.share.book.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import okhttp3.Call;

public class FeedBackActivity extends BaseActivity {
    private EditText contactNumber, contactContent;
    private TextView contactLength;

    private void initViews() {
        contactNumber = (EditText) findViewById(R.id.contact_number);
        contactContent = (EditText) findViewById(R.id.contact_content);
        contactLength = (TextView) findViewById(R.id.contact_length);
    }

    private void submitFeedback(final String contactInfo, final String message) {
        // Without network only a toast is shown, and the inputs stay as typed.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            if (TextUtils.isEmpty(contactInfo)) {
                ToastUtils.showToast("请输入联系方式");
            } else if (TextUtils.isEmpty(message)) {
                ToastUtils.showToast("请输入反馈内容");
            } else {
                OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Index&a=feedback")
                        .params(ApiUrls.commonParams())
                        .addParams("phone_version", Build.BRAND + "--" + Build.MODEL)
                        .addParams("content", message)
                        .addParams("contact", contactInfo)
                        .addParams("tk", ApiUrls.feedbackUrl("&content=" + message + "&contact=" + contactInfo + "&phone_version=" + Build.BRAND + "--" + Build.MODEL))
                        .build().execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSON.parseObject(response);
                            // An errorCode of 0 means the feedback was accepted: a toast confirms
                            // it and finish() closes the screen.
                            if (result.getInteger("errorCode") == 0) {
                                ToastUtils.showToast("反馈成功");
                                finish();
                            } else {
                                ToastUtils.showToast(result.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }
                });
            }
        }
    }

    private void bindListeners() {
        findViewById(R.id.top_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are trimmed, so text made only of spaces counts as empty.
                String message = contactContent.getText().toString().trim();
                String contactInfo = contactNumber.getText().toString().trim();
                if (TextUtils.isEmpty(message)) {
                    ToastUtils.showToast("请输入内容");
                } else if (TextUtils.isEmpty(contactInfo)) {
                    ToastUtils.showToast("请输入联系方式");
                } else {
                    submitFeedback(contactInfo, message);
                }
            }
        });

        contactContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current character count over 500, so 42 characters read "42/500".
                // onTextChanged fires after each edit, so pasted text updates the count at once.
                contactLength.setText(s.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // initViews must run first, because bindListeners attaches listeners to the fields it
        // looks up.
        initViews();
        bindListeners();
    }
}
