/*
 * Keeps detached page views for reuse, in one SparseArray per view type, keyed by the position
 * each view last held. setViewTypeCount must run first, since every other method uses the scrap
 * maps it allocates. Views arrive through addScrapView or scrapActiveViews and leave through
 * getScrapView. getScrapView prefers a view scrapped at the same position and otherwise takes any
 * view of that type. pruneScrap trims each type's scrap to the length of activeViews.
 */
package com.share.book.adapter.recycle;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class ViewRecycler {
    /**
     * Number of view types.
     */
    private int viewTypeCount;

    /**
     * Scrapped views, one map per view type, keyed by position.
     */
    private SparseArray<View>[] typeViews;

    /**
     * The scrap map for type 0, used directly whenever there is a single view type.
     */
    private SparseArray<View> currentScrap;

    /**
     * Parallel to activeTypes: slot i holds a view and its type. scrapActiveViews moves these
     * views into scrap under key i.
     */
    private View[] activeViews = new View[0];

    private int[] activeTypes = new int[0];

    /**
     * Removes and returns a view for the position, or null if the map is empty. An exact position
     * match is preferred. Example: with keys {1, 4, 7}, position 4 returns the view at 4, and
     * position 5 falls back to the view at 7.
     */
    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        int size = scrapViews.size();
        if (size > 0) {
            View r;
            // See if we still have a view for this position.
            for (int i = 0; i < size; i++) {
                int scrapPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(scrapPosition);
                if (scrapPosition == position) {
                    scrapViews.remove(scrapPosition);
                    return view;
                }
            }
            // SparseArray keeps keys sorted, so the last index holds the highest position.
            int index = size - 1;
            r = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return r;
        } else {
            return null;
        }
    }

    /**
     * Trims each type's scrap to activeViews.length entries, dropping the highest positions first.
     * Example: 5 scrapped views with a limit of 2 gives 3 extras, removing indices 4, 3 and 2.
     */
    private void pruneScrap() {
        int scrapHeapSize = activeViews.length;
        int typeCount = viewTypeCount;
        SparseArray<View>[] scrapViews = typeViews;
        for (int i = 0; i < typeCount; i++) {
            SparseArray<View> scrap = scrapViews[i];
            int scrapSize = scrap.size();
            int extras = scrapSize - scrapHeapSize;
            // Turns the size into the last index, so the loop removes from the end backwards.
            scrapSize--;
            for (int j = 0; j < extras; j++) {
                scrap.remove(scrap.keyAt(scrapSize--));
            }
        }
    }

    /**
     * With one view type, viewType is ignored. With several, an out-of-range type returns null, so
     * the caller builds a fresh view.
     */
    View getScrapView(int position, int viewType) {
        if (viewTypeCount == 1) {
            return retrieveFromScrap(currentScrap, position);
        } else if (viewType >= 0 && viewType < typeViews.length) {
            return retrieveFromScrap(typeViews[viewType], position);
        }
        return null;
    }

    @SuppressLint("NewApi")
    void scrapActiveViews() {
        final View[] activeViews = this.activeViews;
        final int[] activeTypes = this.activeTypes;
        final boolean multipleScraps = viewTypeCount > 1;
        SparseArray<View> scrapViews = currentScrap;

        final int count = activeViews.length;
        // Each slot is cleared to null and -1 as its view is moved, so the same view is never
        // scrapped twice.
        for (int i = count - 1; i >= 0; i--) {
            final View victim = activeViews[i];
            if (victim != null) {
                final int whichScrap = activeTypes[i];
                activeViews[i] = null;
                activeTypes[i] = -1;
                if (shouldRecycleViewType(whichScrap)) {
                    if (multipleScraps) {
                        // With a single type, scrapViews stays on currentScrap. Otherwise each
                        // view goes to the map for its own type.
                        scrapViews = typeViews[whichScrap];
                    }
                    // Keyed by the active index, so a later lookup for that same position gets
                    // this view back first.
                    scrapViews.put(i, victim);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        victim.setAccessibilityDelegate(null);
                    }
                }
            }
        }
        pruneScrap();
    }

    /**
     * Replaces every scrap map with an empty one, so any views already scrapped are dropped.
     */
    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }

        //noinspection unchecked
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<>();
        }
        this.viewTypeCount = viewTypeCount;
        currentScrap = scrapViews[0];
        typeViews = scrapViews;
    }

    @SuppressLint("NewApi")
    void addScrapView(View scrap, int position, int viewType) {
        if (viewTypeCount == 1) {
            currentScrap.put(position, scrap);
        } else {
            // viewType indexes the array unchecked here, so it must lie in 0..viewTypeCount-1. A
            // view already at that position is replaced.
            typeViews[viewType].put(position, scrap);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Drop any accessibility delegate before the view is reused.
            scrap.setAccessibilityDelegate(null);
        }
    }

    /**
     * Negative types, such as AdapterView.ITEM_VIEW_TYPE_IGNORE (-1), are never put in scrap.
     * Subclasses may override this to exclude more types.
     */
    protected boolean shouldRecycleViewType(int viewType) {
        return viewType >= 0;
    }
}
