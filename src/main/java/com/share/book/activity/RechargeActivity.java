/*
 * Lets the user pick one of six fixed amounts and pay for it through the WeChat SDK. The pay
 * button posts the selected amount to the server's charge endpoint; a successful reply supplies
 * the signed fields for a PayReq and an own_trade_id that the activity keeps. The payment outcome
 * arrives as an IntHolder event on EventBus, and a value of 0 asks the server for the trade state
 * of that id, opening the success screen when the reply reports no error. A state query therefore
 * depends on an earlier charge reply, since ownTradeId is null until then.
 */
package com.share.book.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.api.IntHolder;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@TargetApi(Build.VERSION_CODES.M)
public class RechargeActivity extends BaseActivity {
    /**
     * Indexes line up with amounts: payButtons[3] is the pay200 view and amounts[3] is "200".
     */
    private TextView[] payButtons;
    /**
     * Index into amounts and payButtons. The default 1 selects "50". pendingIndex holds the
     * index just clicked.
     */
    private int selectedIndex = 1;
    private int pendingIndex = 0;
    /**
     * Sent as the fee parameter and inside the tk value, always the entry at selectedIndex.
     */
    private String[] amounts = new String[]{"30", "50", "100", "200", "500", "1000"};
    private IWXAPI wxApi;
    /**
     * Set by launchWeChatPay from the charge reply and sent by queryPayState.
     */
    private String ownTradeId;

    /**
     * Amount buttons only move the highlight, and nothing is charged until action_pay. Ids without
     * a case, such as layout_wechatpay, leave the state unchanged.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pay30:
                    pendingIndex = 0;
                    updateSelection();
                    break;
                case R.id.pay50:
                    pendingIndex = 1;
                    updateSelection();
                    break;
                case R.id.pay100:
                    pendingIndex = 2;
                    updateSelection();
                    break;
                case R.id.pay200:
                    pendingIndex = 3;
                    updateSelection();
                    break;
                case R.id.pay500:
                    pendingIndex = 4;
                    updateSelection();
                    break;
                case R.id.pay1000:
                    pendingIndex = 5;
                    updateSelection();
                    break;
                case R.id.layout_alipay:
                    ToastUtils.showToast("支付宝业务近期开通，敬请期待！可尝试更新版本！");
                    break;
                case R.id.action_pay:
                    submitCharge();
                    break;
            }
        }
    };

    private void initViews() {
        initTopBar(false);
        setTopTitle("充值");
        payButtons = new TextView[6];
        payButtons[0] = (TextView) findViewById(R.id.pay30);
        payButtons[1] = (TextView) findViewById(R.id.pay50);
        payButtons[2] = (TextView) findViewById(R.id.pay100);
        payButtons[3] = (TextView) findViewById(R.id.pay200);
        payButtons[4] = (TextView) findViewById(R.id.pay500);
        payButtons[5] = (TextView) findViewById(R.id.pay1000);
        // The initial highlight must agree with selectedIndex.
        payButtons[selectedIndex].setSelected(true);
    }

    private void launchWeChatPay(JSONObject data) {
        // A null data object does nothing; without the WeChat app installed, only a toast appears
        // and ownTradeId keeps its old value.
        if (data != null) {
            if (!DeviceUtils.isWeixinAvailable(activity)) {
                ToastUtils.showToastRes(R.string.no_install_wx);
            } else {
                ownTradeId = data.getString("own_trade_id");
                wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", false);
                wxApi.registerApp("YOUR_WECHAT_APP_ID");

                // Every field except appId and packageValue comes from the server reply, and
                // sendReq hands the finished request to the WeChat app.
                PayReq req = new PayReq();
                req.appId = "YOUR_WECHAT_APP_ID";
                req.partnerId = data.getString("partnerid");
                req.prepayId = data.getString("prepayid");
                req.packageValue = "Sign=WXPay";
                req.nonceStr = data.getString("noncestr");
                req.timeStamp = data.getString("timestamp");
                req.sign = data.getString("sign");
                wxApi.sendReq(req);
            }
        }
    }

    private void bindClicks() {
        findViewById(R.id.action_pay).setOnClickListener(clickListener);
        findViewById(R.id.layout_wechatpay).setOnClickListener(clickListener);
        findViewById(R.id.layout_alipay).setOnClickListener(clickListener);
        // Needs initViews to have filled payButtons already, which onCreate ensures by calling it
        // first.
        for (int i = 0; i < payButtons.length; i++) {
            payButtons[i].setOnClickListener(clickListener);
        }
    }

    /**
     * Clears the old highlight before setting the new one, so a repeat click on the selected
     * button keeps it selected. Example: with selectedIndex 1, a click on pay200 sets pendingIndex
     * to 3, turns off payButtons[1], turns on payButtons[3] and leaves selectedIndex at 3.
     */
    private void updateSelection() {
        payButtons[selectedIndex].setSelected(false);
        payButtons[pendingIndex].setSelected(true);
        selectedIndex = pendingIndex;
    }

    private void submitCharge() {
        // Without a network the screen shows the toast and then closes rather than staying open.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            showLoading();
            // Example: with selectedIndex 2 the request carries fee "100" and a tk built from
            // ApiUrls.chargeUrl("&fee=100").
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.service.example/index.php?&c=WxPay&a=charge")
                    .params(ApiUrls.commonParams())
                    .addParams("fee", amounts[selectedIndex])
                    .addParams("tk", ApiUrls.chargeUrl("&fee=" + amounts[selectedIndex]))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                dismissLoading();
                                JSONObject jsonObject = JSON.parseObject(response);
                                int errCode = jsonObject.getInteger("errorCode");
                                // errorCode 0 means the reply carries payment data; any other code
                                // shows the server's errorMsg.
                                if (errCode == 0) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    launchWeChatPay(data);
                                } else {
                                    ToastUtils.showToast(jsonObject.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after the try block, so the loading view is also hidden when
                            // parsing throws JSONException.
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A failed request only hides the loading view; no message is shown.
                            dismissLoading();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // This registration pairs with the unregister in onDestroy, so events reach the activity
        // only while it exists.
        EventBus.getDefault().register(this);
        initViews();
        bindClicks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; any value other than 0 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventPay(IntHolder holder) {
        if (holder.getValue() == 0) {
            queryPayState();
        }
    }

    private void queryPayState() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            showLoading();
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.service.example/index.php?&c=WxPay&a=getOwnTradeState")
                    .params(ApiUrls.commonParams())
                    .addParams("own_trade_id", ownTradeId)
                    .addParams("tk", ApiUrls.ownTradeStateUrl("&own_trade_id=" + ownTradeId))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                dismissLoading();
                                JSONObject jsonObject = JSON.parseObject(response);
                                int errCode = jsonObject.getInteger("errorCode");
                                if (errCode == 0) {
                                    // The success screen receives need_pay as from_shopping (false
                                    // when the extra is absent), and this screen closes behind it.
                                    Intent intent = new Intent();
                                    intent.setClass(activity, PaySuccessActivity.class);
                                    intent.putExtra("from_shopping", getIntent().getBooleanExtra("need_pay", false));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    ToastUtils.showToast(jsonObject.getString("errorMsg"));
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
