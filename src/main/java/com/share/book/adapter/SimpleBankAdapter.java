package com.share.book.adapter;

import android.view.View;

import com.c.a.a_2;
import com.c.a.b_2;
import com.share.book.R;

public class SimpleBankAdapter extends a_2<String, b_2> {

    public OnItemClickListener listener;

    public SimpleBankAdapter(OnItemClickListener listener) {
        super(R.layout.item_simple_bank);
        this.listener = listener;
    }

    @Override
    protected void a(b_2 baseViewHolder, final String item) {
        baseViewHolder.a(R.id.item_title, item);
        // The whole row is clickable and passes back the bound string itself. The listener is
        // called without a null check.
        baseViewHolder.c(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item);
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(String bankName);
    }
}
