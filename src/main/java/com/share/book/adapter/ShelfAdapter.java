/*
 * Binds ShelfData rows as a user header plus two nested ChildBookShelfAdapter lists. One list
 * holds item.getRecentChapters() with the flag true, and the other holds item.getAllChapters()
 * with the flag false. This adapter passes itself as the SelectListener to both children, so a
 * selection change in any child reaches onSelectChanged, which forwards it to RefreshListener. The
 * unavailable section and its clear button are visible only when getAllChapters() has entries.
 * Tapping clear passes that list to ClearExpiredListener.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.model.BookInfo;
import com.share.book.model.Chapter;
import com.share.book.model.ShelfData;
import com.share.book.utils.ImageLoader;

import java.util.List;

public class ShelfAdapter extends BaseQuickAdapter<ShelfData, BaseViewHolder> implements ChildBookShelfAdapter.SelectListener {

    /**
     * Can be null, and onSelectChanged checks it before calling.
     */
    private RefreshListener refreshListener;

    public interface RefreshListener{
        void onRefresh();
    }

    /**
     * Called without a null check, so it must be non-null whenever the clear button is reachable.
     * That is the case whenever a row has a non-empty getAllChapters().
     */
    private ClearExpiredListener clearListener;

    public interface ClearExpiredListener{
        void onClearExpired(List<Chapter> books);
    }

    public ShelfAdapter(RefreshListener refreshListener, ClearExpiredListener clearListener){
        super(R.layout.item_book_shelf);
        this.refreshListener = refreshListener;
        this.clearListener = clearListener;
    }

    @Override
    protected void convert(BaseViewHolder holder, ShelfData item) {
        // item.getInfo() must be non-null for the header and the avatar tap.
        final BookInfo info = item.getInfo();
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView) holder.getView(R.id.user_avata));
        holder.setText(R.id.user_name, info.getBookName());
        holder.setText(R.id.user_location, info.getLastChapter());
        holder.setText(R.id.user_distance, info.getUpdateDate());

        holder.getView(R.id.user_avata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent();
                detail.setClass(mContext, PersonActivity.class);
                detail.putExtra("uid", info.getBookId());
                mContext.startActivity(detail);
            }
        });

        // Only the exact string "1" selects male, and null throws.
        if(info.getCoverUrl().equals("1")){
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.male);
        }else {
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.female);
        }


        // New child adapters and layout managers are made on every bind, so a recycled row never
        // keeps another item's books.
        RecyclerView availableView = holder.getView(R.id.recycler_available_book);
        // The true flag marks this list as the available books, and this adapter receives its
        // selection callbacks.
        ChildBookShelfAdapter availableAdapter = new ChildBookShelfAdapter(this, true);
        availableView.setLayoutManager(new LinearLayoutManager(mContext));
        availableAdapter.openLoadAnimation(1);
        availableView.setAdapter(availableAdapter);
        availableAdapter.setNewData(item.getRecentChapters());

        // A null or empty list makes the section INVISIBLE, not GONE, so it still takes up its
        // layout space.
        if(item.getAllChapters() != null && item.getAllChapters().size() > 0){
            holder.getView(R.id.layout_unavailable).setVisibility(View.VISIBLE);
            // The list is captured per bind, so the clear button always passes the list that was
            // bound to this row.
            final List<Chapter> books = item.getAllChapters();
            holder.getView(R.id.clear_expire).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearListener.onClearExpired(books);
                }
            });
        }else {
            holder.getView(R.id.layout_unavailable).setVisibility(View.INVISIBLE);
        }

        RecyclerView unavailableView = holder.getView(R.id.recycler_unavailable_book);
        // The false flag marks this list as the unavailable books. It shares the same selection
        // callback as the available list.
        ChildBookShelfAdapter unavailableAdapter = new ChildBookShelfAdapter(this, false);
        unavailableView.setLayoutManager(new LinearLayoutManager(mContext));
        unavailableAdapter.openLoadAnimation(1);
        unavailableView.setAdapter(unavailableAdapter);
        // This runs even when the section is hidden, so the child adapter gets the same possibly
        // null or empty list that the visibility check saw.
        unavailableAdapter.setNewData(item.getAllChapters());

    }


    /**
     * Child adapters call this when a selection changes, and it only forwards the event to the
     * outer refresh listener, if one was given.
     */
    @Override
    public void onSelectChanged() {
        if(refreshListener != null){
            refreshListener.onRefresh();
        }
    }
}
