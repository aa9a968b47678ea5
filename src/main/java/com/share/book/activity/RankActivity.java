/*
 * Shows two ranking tabs, each a RankFragment whose list is chosen by a rank_type argument of 0 or
 * 1, plus a share button in the top bar. onCreate sets the layout first, then builds the views and
 * the pager, and binds the share click last.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.share.book.R;
import com.share.book.activity.base.BaseCompatActivity;
import com.share.book.adapter.TabPagerAdapter;
import com.share.book.fragment.RankFragment;
import com.share.book.utils.ShareHelper;

public class RankActivity extends BaseCompatActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private RankFragment totalRankFragment, monthRankFragment;

    /**
     * Only the top_share id has a case; the share always sends the same fixed text and image
     * values.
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

    private void initViews() {
        initTopBar(true);
        // The title comes from the launching intent; a missing extra gives null.
        String title = getIntent().getStringExtra("title");
        setTitleText(title);
        viewPager = (ViewPager) findViewById(R.id.viewpager_rank);
        setupAdapter();
        tabLayout = (TabLayout) findViewById(R.id.tabs_rank);
        // The adapter is already set at this point, so the tab bar links to a pager whose pages
        // exist.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void bindClicks() {
        findViewById(R.id.top_share).setOnClickListener(shareClickListener);
    }

    private void setupAdapter() {
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        Bundle bundle = new Bundle();
        totalRankFragment = new RankFragment();
        bundle.putInt("rank_type", 0);
        totalRankFragment.setArguments(bundle);
        tabPagerAdapter.addFragment(totalRankFragment, "总榜");
        monthRankFragment = new RankFragment();
        // A new Bundle is needed here: setArguments keeps the object it is given, so reusing the
        // first one would change rank_type for both fragments.
        bundle = new Bundle();
        bundle.putInt("rank_type", 1);
        monthRankFragment.setArguments(bundle);
        tabPagerAdapter.addFragment(monthRankFragment, "月榜");
        try {
            viewPager.setAdapter(tabPagerAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        initViews();
        bindClicks();
    }
}
