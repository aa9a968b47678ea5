/*
 * Signs the user in through QQ or WeChat, registers the result with the app server, then logs in
 * to the EMClient chat service. A QQ tap starts the Tencent SDK login; its result comes back
 * through onActivityResult to qqLoginListener. A WeChat tap sends an auth request, and the
 * returned code comes back as a String on EventBus to onEventLogin. Both paths fill a BookInfo
 * with the platform profile and call loginToServer, whose success saves the server user and
 * triggers loginEasemob. The EventBus registration made in onCreate is removed in onDestroy.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.auth.TencentLoginListener;
import com.share.book.model.BookInfo;
import com.share.book.utils.Crypto;
import com.share.book.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Created on the first QQ tap and used later by onActivityResult and the QQ listeners.
     */
    private Tencent qqTencent;
    private IWXAPI wxApi;

    /**
     * Logs in to chat using the saved user's genre and category values as name and password. With
     * no current user nothing happens; an empty genre only shows a toast asking the user to log in
     * again.
     */
    public void loginEasemob() {
        if (ShareApplication.currentUser != null) {
            if (TextUtils.isEmpty(ShareApplication.currentUser.getGenre())) {
                ToastUtils.showToast("请退出重新登录");
            } else {
                EMClient.getInstance().login(ShareApplication.currentUser.getGenre(), ShareApplication.currentUser.getCategory(), new EMCallBack(){

                    @Override
                    public void onError(int code, String message) {
                        Log.d("main", "登录聊天服务器失败！");
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onSuccess() {
                        dismissLoading();
                        // Groups and conversations are loaded only after a successful chat login;
                        // a failure is only logged.
                        EMClient.getInstance().groupManager().loadAllGroups();
                        EMClient.getInstance().chatManager().loadAllConversations();
                        LoginActivity.this.setResult(RESULT_OK);
                        activity.finish();
                    }
                });
            }
        }
    }

    /**
     * pfType selects the BookInfo field that holds the platform id: 1 reads keywords (the QQ
     * openid), 2 reads language and 3 reads publisher (the WeChat openid). The method hides the
     * loading indicator and returns early when the user, the name or the chosen id is empty.
     */
    private void loginToServer(BookInfo user, int pfType) {
        showLoading();
        if (user == null || TextUtils.isEmpty(user.getBookName())) {
            dismissLoading();
            return;
        }
        String pfId = "";
        // Without a unionid, the literal text "null" is sent as pf_unionid.
        String status = "null";
        if (!TextUtils.isEmpty(user.getStatus())) {
            status = user.getStatus();
        }
        switch (pfType) {
            case 1:
                pfId = user.getKeywords();
                break;
            case 2:
                pfId = user.getLanguage();
                break;
            case 3:
                pfId = user.getPublisher();
                break;
        }

        if (TextUtils.isEmpty(pfId) || TextUtils.isEmpty(user.getBookName())) {
            dismissLoading();
            return;
        }

        if (TextUtils.isEmpty(user.getBookName())) {
            user.setBookName("书同***");
        }
        if (TextUtils.isEmpty(user.getAuthorName())) {
            user.setAuthorName("");
        }
        com.zhy.http.okhttp.builder.PostFormBuilder builder = com.zhy.http.okhttp.OkHttpUtils.post().url("https://service.booklend.example/index.php?&c=User&a=pfLogin");
        // For ak, pfType and pfId are joined as text before encoding, so type 1 with id "abc"
        // encodes "1abc". tk is derived from a fragment that lists the same values in the same
        // order as the form parameters, so any change to the sent parameters must also be made in
        // that fragment.
        builder.params(ApiUrls.commonParams())
                .addParams("pf_username", user.getBookName())
                .addParams("pf_headpic", user.getAuthorName())
                .addParams("pf_sex", user.getCoverUrl())
                .addParams("pf_type", pfType + "")
                .addParams("pf_id", pfId)
                .addParams("pf_unionid", status)
                .addParams("ak", Crypto.encode(pfType + pfId))
                .addParams("tk", ApiUrls.pfLoginUrl("&pf_username=" + user.getBookName()
                        + "&pf_headpic=" + user.getAuthorName() + "&pf_sex=" + user.getCoverUrl()
                        + "&pf_type=" + pfType
                        + "&pf_id=" + pfId + "&pf_unionid=" + status
                        + "&ak=" + Crypto.encode(pfType + pfId)))
                .build()
                .execute(new com.zhy.http.okhttp.callback.Callback() {
                    // Runs after both success and error, so the loading indicator shown at the top
                    // of the method is hidden either way.
                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dismissLoading();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        JSONObject result = (JSONObject) response;
                        // optInt returns 0 when errorCode is missing, so such a response also
                        // counts as success.
                        if (result.optInt("errorCode") == 0) {
                            BookInfo usr = new BookInfo();
                            JSONObject data = result.optJSONObject("data");
                            JSONObject usrData = data.optJSONObject("user");
                            // hx_id goes into genre and hx_pwd into category; loginEasemob later
                            // reads these two. When "user" is absent, an empty BookInfo is saved.
                            if (usrData != null) {
                                usr.setBookId(usrData.optString("id"));
                                usr.setBookName(usrData.optString("username"));
                                usr.setAuthorName(usrData.optString("headpic"));
                                usr.setGenre(usrData.optString("hx_id"));
                                usr.setCategory(usrData.optString("hx_pwd"));
                                usr.setCoverUrl(usrData.optString("sex"));
                                usr.setLastChapter(usrData.optString("address"));
                                usr.setWordTotal(usrData.optString("reg_time"));
                                usr.setIntro(usrData.optString("accesskey"));
                            }
                            ShareApplication.instance.saveUser(usr);
                            setResult(RESULT_OK);
                            // finish only schedules the close, so loginEasemob still runs; its
                            // success callback sets the result and finishes again.
                            finish();
                            loginEasemob();
                        } else {
                            dismissLoading();
                            ToastUtils.showToast(result.optString("errorMsg"));
                        }

                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }

                    // Parses the response body into an org.json object, which onResponse then
                    // casts back.
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                            ProtocolException, StreamResetException, JSONException {
                        String json = response.body().string();
                        return new JSONObject(json);
                    }
                });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_login);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        initListeners();
        initTopBar(false);
        setTopTitle("");
    }

    public void initListeners() {
        findViewById(R.id.action_login_qq).setOnClickListener(loginClickListener);
        findViewById(R.id.action_login_wx).setOnClickListener(loginClickListener);
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_login_qq:
                    try {
                        // The SDK instance is created once and reused for later taps and for
                        // onActivityResult.
                        if (qqTencent == null) {
                            qqTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
                        }
                        showLoading();
                        qqTencent.login(activity, "all", qqLoginListener);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.action_login_wx:
                    // No callback is attached here; the auth code is picked up by onEventLogin
                    // when a String is posted on EventBus.
                    wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", false);
                    wxApi.registerApp("YOUR_WX_APP_ID");
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "sharebook_wx_login";
                    wxApi.sendReq(req);
                    break;
            }
        }
    };

    // 获取QQ用户信息
    IUiListener qqLoginListener = new TencentLoginListener() {

        @Override
        public void onError(UiError e) {
            super.onError(e);
            Log.i("login", "---------------------" + e.toString());
        }

        @Override
        public void onComplete(Object response) {
            super.onComplete(response);
            Log.i("login", "---------------------login response received");
        }

        // Sets the token and openid on the SDK only when all three values are non-empty. A missing
        // key throws and is ignored, and the profile request below still runs with whatever token
        // the SDK already holds.
        @Override
        protected void handleResponse(JSONObject response) {
            dismissLoading();
            Log.i("login", "---------------------login response received");
            try {
                String token = response.getString("access_token");
                String expires = response.getString("expires_in");
                String openId = response.getString("openid");
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                        && !TextUtils.isEmpty(openId)) {
                        qqTencent.setAccessToken(token, expires);
                        qqTencent.setOpenId(openId);
                }
            } catch (Exception e) {
                // incomplete token data is skipped
            }
            if (activity == null || qqTencent == null) {
                return;
            }
            com.tencent.connect.UserInfo info = new com.tencent.connect.UserInfo(activity, qqTencent.getQQToken());
            // The profile callback maps nickname, avatar and gender (the male value becomes "1",
            // anything else "0"), and uses the SDK's openid as the QQ id for a type 1 server
            // login.
            info.getUserInfo(new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    if (response == null) {
                        return;
                    }
                    JSONObject json = (JSONObject) response;

                    BookInfo user = new BookInfo();
                    user.setBookName(json.optString("nickname"));
                    user.setAuthorName(json.optString("figureurl_qq_2"));
                    user.setKeywords(qqTencent.getOpenId());
                    user.setCoverUrl(json.optString("gender").equals("男") ? "1" : "0");
                    loginToServer(user, 1);
                }

                @Override
                public void onError(UiError error) {
                    dismissLoading();
                }

                @Override
                public void onCancel() {
                    dismissLoading();
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the activity result to the Tencent SDK, which passes it on to qqLoginListener.
        qqTencent.onActivityResult(requestCode, resultCode, data);
        Tencent.handleResultData(data, qqLoginListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs on the main thread for each posted String and treats every non-empty value as a WeChat
     * auth code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventLogin(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        // Exchanges the code for an access token and openid, then requests the profile with them;
        // both responses are parsed with fastjson in parseNetworkResponse.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" + code +
                "&grant_type=authorization_code&scope=";
        showLoading();
        com.zhy.http.okhttp.OkHttpUtils.post().url(url).build().execute(new com.zhy.http.okhttp.callback.Callback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                dismissLoading();
            }

            @Override
            public void onResponse(Object response, int id) {
                com.alibaba.fastjson.JSONObject tokenJson = (com.alibaba.fastjson.JSONObject) response;
                String infoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" +
                        tokenJson.getString("access_token") + "&openid=" + tokenJson.getString("openid");
                showLoading();
                // This second request hides the loading indicator in onAfter, whether it succeeds
                // or fails.
                com.zhy.http.okhttp.OkHttpUtils.post().url(infoUrl).build().execute(new com.zhy.http.okhttp.callback.Callback() {
                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dismissLoading();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        com.alibaba.fastjson.JSONObject userJson = (com.alibaba.fastjson.JSONObject) response;

                        BookInfo user = new BookInfo();
                        user.setBookName(userJson.getString("nickname"));
                        user.setAuthorName(userJson.getString("headimgurl"));
                        // The WeChat openid goes into publisher and the unionid into status,
                        // matching loginToServer type 3 and its pf_unionid parameter.
                        user.setPublisher(userJson.getString("openid"));
                        user.setStatus(userJson.getString("unionid"));
                        // A sex value of "1" stays "1"; any other value, such as "2", becomes "0".
                        user.setCoverUrl(userJson.getString("sex").equals("1") ? "1" : "0");
                        loginToServer(user, 3);
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                            ProtocolException, StreamResetException {
                        return JSON.parseObject(response.body().string());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }
                });
            }

            @Override
            public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                    ProtocolException, StreamResetException {
                return JSON.parseObject(response.body().string());
            }
        });
    }
}
