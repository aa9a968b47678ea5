/*
 * Advances a ViewPager one page per INTERVAL through a Runnable that reposts itself. The Runnable
 * is started when an adapter is set or the view is attached, and it is removed when the view is
 * detached.
 */
package com.share.book.view.looperview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A pager that turns to the next page every few seconds and starts again after the last.
 */
public class AutoSwitchView extends ViewPager {
    /**
     * The value is in milliseconds, as postDelayed takes it, so it is four seconds.
     */
    private static final long INTERVAL = 4000;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // Wraps to page 0 after the last page: with 3 pages, (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            }
            // It reposts even with no adapter or a single page, so the ticking continues until the
            // view is detached.
            postDelayed(this, INTERVAL);
        }
    };

    public AutoSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Removing first keeps only one chain queued; two chains would turn pages twice as often.
        removeCallbacks(next);
        postDelayed(next, INTERVAL);
    }

    /** A header that is detached and attached again (a list's rebind) turns on. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(next);
        postDelayed(next, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
