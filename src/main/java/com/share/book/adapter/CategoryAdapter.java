/*
 * Shows each category's name as a row and passes the name and id of the tapped row to an
 * ItemClickListener.
 */
package com.share.book.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.model.BookItem;

public class CategoryAdapter extends BaseQuickAdapter<BookItem, BaseViewHolder> {

    /**
     * The field is read on each tap, not at bind time. Because it is public and non-final,
     * replacing it changes where later taps go.
     */
    public ItemClickListener listener;
    public CategoryAdapter(ItemClickListener listener) {
        super(R.layout.item_simple_category);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, final BookItem item) {
        holder.setText(R.id.item_title, item.getName());
        holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getName() goes in as category and getId() as categoryId.
                listener.onItemClick(item.getName(), item.getId());
            }
        });
    }

    public interface ItemClickListener {
        void onItemClick(String category, String categoryId);
    }
}
