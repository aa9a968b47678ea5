/*
 * Handles the payment answer the same way: the SDK reads the intent, onResp forwards the result,
 * and the screen closes immediately.
 */
package com.share.book.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.share.book.api.IntHolder;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat calls this screen with the answer of a payment; RechargeActivity gets its code through EventBus.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment answers are forwarded. errCode goes out wrapped in IntHolder, so
        // subscribers read BaseResp.ErrCode values such as ERR_OK.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(new IntHolder(resp.errCode));
        }
    }
}
