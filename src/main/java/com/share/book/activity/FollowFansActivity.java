/*
 * Shows one user's follow, fans and borrow lists as three swipeable tabs. onCreate inflates the
 * layout, then initData reads the target user id from the "uid" extra and picks the title by
 * comparing that id with the logged-in user. It then builds the pager and only afterwards links
 * the tab strip to it. The optional "current_tab" extra chooses the starting tab.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.share.book.R;
import com.share.book.adapter.TabPagerAdapter;
import com.share.book.activity.base.BaseCompatActivity;
import com.share.book.fragment.BorrowListFragment;
import com.share.book.fragment.FansFollowFragment;
import com.share.book.fragment.FollowFragment;
import com.share.book.utils.ShareHelper;

public class FollowFansActivity extends BaseCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FollowFragment followFragment;
    private FansFollowFragment fansFragment;
    private BorrowListFragment borrowFragment;
    private String userId;

    private void initData() {
        userId = getIntent().getStringExtra("uid");
        initTopBar(false);
        // With no logged-in user, or when the logged-in user's book id differs from uid, the page
        // gets the other-user title; only an exact match gets the own-page title.
        if (ShareApplication.currentUser == null || !ShareApplication.currentUser.getBookId().equals(userId)) {
            setTitleText("ta的");
        } else {
            setTitleText("我的");
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager();
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // This must run after setupViewPager has set the adapter, because the tabs take their
        // count and titles from that adapter.
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * Handles a top_share click by passing fixed share content to ShareHelper; any other view id
     * falls through and does nothing.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.top_share:
                    ShareHelper.shareWithContent(activity, "1", "书同", "分享", "https://img3.doubanio.com/img/celebrity/large/1375092314.14.jpg", "https://movie.douban.com/celebrity/1050210/");
                    break;
            }
        }
    };

    private void initListeners() {

    }

    private void setupViewPager() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        Bundle followArgs = new Bundle();
        followArgs.putString("uid", userId);
        followArgs.putInt("tab_type", 0);
        followFragment = new FollowFragment();
        // The order of the addFragment calls fixes the tab order, so current_tab values 0, 1 and 2
        // open follow, fans and borrow.
        adapter.addFragment(followFragment, "关注");
        followFragment.setArguments(followArgs);

        followArgs.putInt("tab_type", 1);
        fansFragment = new FansFollowFragment();
        adapter.addFragment(fansFragment, "粉丝");
        fansFragment.setArguments(followArgs);

        followArgs.putInt("tab_type", 2);
        borrowFragment = new BorrowListFragment();
        adapter.addFragment(borrowFragment, "借阅");
        borrowFragment.setArguments(followArgs);

        try {
            viewPager.setAdapter(adapter);
            // The first tab is used when the extra is absent; any exception while binding is
            // printed and the screen stays open.
            viewPager.setCurrentItem(getIntent().getIntExtra("current_tab", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_follow_fans_borrow);
        initData();
        initListeners();
    }
}
