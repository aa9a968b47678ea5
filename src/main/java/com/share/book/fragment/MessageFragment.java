/*
 * Hosts the message tab: a ViewPager with two pages, the chat conversation list and the notice
 * list, with a TabLayout bound to it. The pages are built once with the view. Each onResume
 * refreshes the conversation list and reloads the notices through refreshAll.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.share.book.R;
import com.share.book.adapter.TabPagerAdapter;

public class MessageFragment extends android.support.v4.app.Fragment {
    /**
     * Kept across onCreateView calls, so the pager and both child fragments are created only once.
     */
    private View rootView;
    private ConversationFragment homeMessageFragment;
    private NoticeFragment noticeFragment;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private void initViews() {
        setupViews();
    }

    private void setupViews() {
        viewPager = rootView.findViewById(R.id.viewpager_message);
        setupPagerAdapter();
        tabLayout = rootView.findViewById(R.id.tabs_message);
        // This runs after the adapter is set on the pager, so the tabs are built from the pages
        // added above.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupPagerAdapter() {
        TabPagerAdapter adapter = new TabPagerAdapter(getActivity().getSupportFragmentManager());
        homeMessageFragment = new ConversationFragment();
        adapter.addFragment(homeMessageFragment, "我的消息");
        noticeFragment = new NoticeFragment();
        adapter.addFragment(noticeFragment, "我的通知");

        try {
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshAll() {
        // Both children are created together in setupPagerAdapter, so before the first
        // onCreateView both are null and these calls are skipped.
        if (homeMessageFragment != null) {
            homeMessageFragment.refresh();
        }
        if (homeMessageFragment != null) {
            noticeFragment.loadNotices();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, container, false);
            initViews();
        } else {
            // A reused rootView is detached from its old parent so the new container can add it.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAll();
    }
}
