package com.share.book.adapter;

import android.view.View;

import com.share.book.R;
import com.share.book.model.BookItem;

public class CategoryAdapter extends com.c.a.a_2<BookItem, com.c.a.b_2> {

    /**
     * Called on every tap with no null check, so it must stay non-null.
     */
    public ItemClickListener listener;
    public CategoryAdapter(ItemClickListener listener) {
        super(R.layout.item_simple_category);
        this.listener = listener;
    }

    @Override
    protected void a(com.c.a.b_2 holder, final BookItem item) {
        holder.a(R.id.item_title, item.getAuthor());
        holder.c(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAuthor() goes in as category and getTitle() as url.
                listener.onItemClick(item.getAuthor(), item.getTitle());
            }
        });
    }

    public interface ItemClickListener {
        void onItemClick(String category, String url);
    }
}
