package com.share.book.adapter.recycle;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public abstract class ViewRecyclingPagerAdapter extends PagerAdapter {

    /**
     * Re-usable view instances.
     */
    private final ViewRecycler recycler;

    public ViewRecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    ViewRecyclingPagerAdapter(ViewRecycler viewRecycler) {
        this.recycler = viewRecycler;
        // This runs inside the constructor, so an overriding getViewTypeCount executes before
        // subclass fields are initialized and must not depend on them.
        viewRecycler.setViewTypeCount(getViewTypeCount());
    }

    // Implementations should override this method to get the view type used for their Views. The method should return
    // values starting from 0, respecting the value returned from getViewTypeCount().
    public int getItemViewType(int position) {
        return 0;
    }

    // Implementations should override this method to get the total amount of view types used by their Views.
    public int getViewTypeCount() {
        return 1;
    }

    // Implementations should override this method to get the Views themselves. Views can be recycled and these
    // recycled views are passed as the convertView parameter.
    public abstract View getView(int position, View convertView, ViewGroup parent);

    // Creates the page view, reusing a scrapped one of the same type when available.
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final int type = getItemViewType(position);
        final View convertView;
        // A type of -1 bypasses the recycler, both here and when a page is removed.
        if (type != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            convertView = recycler.getScrapView(position, type);
        } else {
            convertView = null;
        }

        final View view = getView(position, convertView, container);
        // The view id is set to the page position.
        view.setId(position);
        container.addView(view);

        return view;
    }

    // Removes the page view and keeps it for reuse.
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        final View view = (View)object;
        container.removeView(view);

        // The type is recomputed from the position at removal. getItemViewType must return the
        // same value as at creation, or the view is filed under another type.
        final int type = getItemViewType(position);
        if (type != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            recycler.addScrapView(view, position, type);
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, so identity comparison matches them.
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        // Active views are scrapped before the call is passed to the superclass.
        recycler.scrapActiveViews();
        super.notifyDataSetChanged();
    }
}
