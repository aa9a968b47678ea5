/*
 * Pages a fragment list whose whole set can be swapped at runtime, with titles appended separately
 * through addTitle in page order. setFragments removes the old fragments from the FragmentManager
 * before notifying. getItemPosition then makes the pager discard every page, so the new fragments
 * are built in their place.
 */
package com.share.book.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class ReplaceablePagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept from the constructor so setFragments can remove fragments directly from the manager.
     */
    private FragmentManager fragmentManager;

    List<Fragment> fragments = new ArrayList<>();

    List<String> titles = new ArrayList<>();

    public ReplaceablePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    // POSITION_NONE, so every page is rebuilt after a data change
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void addTitle(String title) {
        this.titles.add(title);
    }

    public void setFragments(ArrayList fragments) {
        if (this.fragments != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : this.fragments) {
                ft.remove(f);
            }
            ft.commit();
            // Runs the removal at once, so the old fragments are gone before notifyDataSetChanged
            // requests pages. FragmentPagerAdapter looks up existing fragments by tag and would
            // otherwise reattach the old ones.
            fragmentManager.executePendingTransactions();
        }
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexed by position, so addTitle must have been called once per page, in order, before
        // that title is requested.
        return titles.get(position);
    }
}
