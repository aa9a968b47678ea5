/*
 * Confirms a finished top-up. onCreate sets the layout, then initViews titles the top bar, swaps
 * the tip text in the borrow case and makes the done button close the screen.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.share.book.R;
import com.share.book.activity.base.BaseActivity;

/**
 * Shown by RechargeActivity after a paid top-up. "from_shopping" is true when the top-up was for a
 * borrow order; done only finishes, back to the order confirmation or the balance, which reload.
 */
public class PaySuccessActivity extends BaseActivity {

    private void initViews() {
        initTopBar(false);
        setTopTitle("充值成功");
        // A missing extra reads as false, so the layout's own tip stays unless the caller set the
        // extra to true.
        if (getIntent().getBooleanExtra("from_shopping", false)) {
            ((TextView) findViewById(R.id.pay_success_tip)).setText("充值成功，返回继续支付押金");
        }
        findViewById(R.id.action_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because its findViewById calls would otherwise
        // find no views.
        setContentView(R.layout.activity_pay_success);
        initViews();
    }
}
