/*
 * Hosts four FriendDetailFragment pages in a tabbed ViewPager, plus a search control that opens
 * SearchUserActivity. onCreateView inflates the layout once and calls initialize, which builds the
 * pager and tabs and then wires up the search click.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.share.book.R;
import com.share.book.activity.SearchUserActivity;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.TabPagerAdapter;

public class FriendTabFragment extends BaseFragment {
    private View rootView;

    /**
     * Reassigned on every loop pass, so afterwards it refers only to the last page created.
     */
    private FriendDetailFragment detailFragment;
    /**
     * TITLES and PAGE_TYPES are paired by index: TITLES[i] labels a tab and PAGE_TYPES[i] is sent
     * as that page's page_type. The loop runs over TITLES.length, so both arrays must have the
     * same length.
     */
    public static final String[] TITLES = {"附近",  "热门", "藏书", "最新"};
    public static final String[] PAGE_TYPES = {"distance", "hot", "book", "new"};

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private void initialize() {
        setupViewPager();
        setupSearch();
    }

    private void setupSearch() {
        rootView.findViewById(R.id.front_search).setOnClickListener(searchClickListener);
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is only attached to front_search, and any other id is ignored.
            switch (v.getId()){
                case R.id.front_search:
                    Intent intent = new Intent();
                    intent.setClass(context,SearchUserActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };
    private void setupViewPager() {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_friend);
        setupAdapter();
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs_friend);
        // Linked after setupAdapter, so the tabs are built from pages the pager already has.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupAdapter() {
        // Uses the activity's support fragment manager for the child pages.
        TabPagerAdapter adapter = new TabPagerAdapter(getActivity().getSupportFragmentManager());
        // Example: at i = 1 the page gets page_type "hot", page_position 1 and the title
        // TITLES[1].
        for (int i = 0; i < TITLES.length; i++) {
            detailFragment = new FriendDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("page_type", PAGE_TYPES[i]);
            bundle.putInt("page_position", i);
            detailFragment.setArguments(bundle);
            adapter.addFragment(detailFragment,  TITLES[i]);
        }

        // An exception from setAdapter is logged rather than propagated, which leaves the pager
        // without pages.
        try {
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tabs and pages are created only on the first call, and later calls reuse rootView
        // after detaching it from its previous parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_friend, container, false);

            initialize();
        } else {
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
    }
}
