package com.share.book.adapter;

import android.support.v4.a.j;
import android.support.v4.a.o;
import android.support.v4.a.s;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends s {

    List<j> fragments = new ArrayList<>();

    List<String> titles = new ArrayList<>();

    public TabPagerAdapter(o fm) {
        super(fm);
    }

    /**
     * Returns fragments.get(position), so the index must be below the number of fragments added
     * through addFragment.
     */
    @Override
    public j a(int position) {
        return fragments.get(position);
    }

    /**
     * Fragments and titles are appended together, so index i in both lists describes the same tab.
     * Add tabs only through here.
     */
    public void addFragment(j fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        return titles.get(position);
    }
}
