/*
 * Lists strings, one per row, and passes the tapped string to the OnItemClickListener given at
 * construction.
 */
package com.share.book.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;

public class SimpleBankAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    /**
     * Public and read by the click handler at tap time, so a replacement listener set after
     * binding still receives clicks.
     */
    public OnItemClickListener listener;

    public SimpleBankAdapter(OnItemClickListener listener) {
        super(R.layout.item_simple_bank);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final String item) {
        baseViewHolder.setText(R.id.item_title, item);
        baseViewHolder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the row's bound string itself, not its position.
                listener.onItemClick(item);
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(String bankName);
    }
}
