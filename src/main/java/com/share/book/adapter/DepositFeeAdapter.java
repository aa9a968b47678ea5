/*
 * Lists trade records from BookBundle items. The meta part fills the order id, time, fee and trade
 * type, and the info part fills the user name and avatar. Tapping a card opens TradeDetailActivity
 * for that order.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.TradeDetailActivity;
import com.share.book.model.BookBundle;
import com.share.book.utils.ImageLoader;

public class DepositFeeAdapter extends BaseQuickAdapter<BookBundle, BaseViewHolder> {

    public DepositFeeAdapter(){
        super(R.layout.item_deposit_fee);
    }

    @Override
    protected void convert(BaseViewHolder helper, final BookBundle item) {
        ((TextView)helper.getView(R.id.order_id)).setText(item.getMeta().getOrderId());
        ((TextView)helper.getView(R.id.order_time)).setText(item.getMeta().getCreateTime());
        ((TextView)helper.getView(R.id.order_fee)).setText(item.getMeta().getFee());
        ((TextView)helper.getView(R.id.trade_type)).setText(item.getMeta().getTradeType());
        ((TextView)helper.getView(R.id.user_name)).setText(item.getInfo().getBookName());
        // As in the other user rows, the info's authorName is the avatar image source.
        ImageLoader.loadImage(mContext, item.getInfo().getAuthorName(), (ImageView)helper.getView(R.id.user_avata));
        helper.getView(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, TradeDetailActivity.class);
                // The order id is also sent as the trade_id extra.
                intent.putExtra("trade_id", item.getMeta().getOrderId());
                mContext.startActivity(intent);
            }
        });
    }
}
