package com.share.book.adapter;

import android.support.v4.a.j;
import android.support.v4.a.o;
import android.support.v4.a.s;
import android.support.v4.a.u;

import java.util.ArrayList;
import java.util.List;

public class ReplaceablePagerAdapter extends s {

    private o fragmentManager;

    List<j> fragments = new ArrayList<>();

    List<String> titles = new ArrayList<>();

    /**
     * The given list is kept by reference, not copied, so later changes to it are seen by this
     * adapter.
     */
    public ReplaceablePagerAdapter(o fm, List<j> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    // POSITION_NONE, so every page is rebuilt after a data change
    @Override
    public int a(Object object) {
        return -2;
    }

    @Override
    public j a(int position) {
        return fragments.get(position);
    }

    /**
     * Titles are looked up by the same position as fragments. Add one title per fragment, in the
     * same order, or a title lookup can go out of range.
     */
    public void addTitle(String title) {
        this.titles.add(title);
    }

    /**
     * Every old fragment goes through one transaction, which is committed before the list is
     * swapped. This step is skipped when there is no previous list.
     */
    public void setFragments(ArrayList fragments) {
        if (this.fragments != null) {
            u ft = fragmentManager.a();
            for (j f : this.fragments) {
                ft.a(f);
            }
            ft.c();
            fragmentManager.b();
        }
        this.fragments = fragments;
        c();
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
