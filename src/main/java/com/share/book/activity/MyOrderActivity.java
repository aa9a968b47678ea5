/*
 * Shows the user's borrowed-in or lent-out orders in four tabbed lists. initData picks the
 * direction from the borrow_type extra, fills the ViewPager with one fragment per order status,
 * all given the same arguments, and links the TabLayout to it; the current_tab extra picks the
 * opening page.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.share.book.R;
import com.share.book.activity.base.BaseCompatActivity;
import com.share.book.adapter.TabPagerAdapter;
import com.share.book.fragment.OrderList1Fragment;
import com.share.book.fragment.OrderList2Fragment;
import com.share.book.fragment.OrderList3Fragment;
import com.share.book.fragment.OrderList4Fragment;

public class MyOrderActivity extends BaseCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Passed to each list fragment as borrow_type; a borrow_type extra of 0, or none, gives "in"
     * and any other value "out".
     */
    private String borrowType = "in"; // 默认为借入订单
    private View.OnClickListener topShareListener;
    private OrderList1Fragment firstTabFragment;
    private OrderList2Fragment secondTabFragment;
    private OrderList4Fragment fourthTabFragment;
    private OrderList3Fragment thirdTabFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        initData();
        initListeners();
    }

    private void initData() {
        initTopBar(false);

        if (getIntent().getIntExtra("borrow_type", 0) == 0) {
            setTitleText("借入订单");
            borrowType = "in";
        } else {
            setTitleText("借出订单");
            borrowType = "out";
        }

        // The pager gets its adapter before setupWithViewPager, so the tabs take their titles from
        // it.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager();
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initListeners() {
        topShareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.top_share:
                        break;
                    default:
                        break;

                }
            }
        };
        findViewById(R.id.top_share).setOnClickListener(topShareListener);
    }

    private void setupViewPager() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // One Bundle instance, holding only borrow_type, is shared as arguments by all four
        // fragments.
        Bundle bundle = new Bundle();
        bundle.putString("borrow_type", borrowType);
        firstTabFragment = new OrderList1Fragment();
        // Page order is awaiting pickup, awaiting return, completed, cancelled, and current_tab
        // indexes it from 0.
        adapter.addFragment(firstTabFragment, "待取书");
        firstTabFragment.setArguments(bundle);
        secondTabFragment = new OrderList2Fragment();
        adapter.addFragment(secondTabFragment, "待归还");
        secondTabFragment.setArguments(bundle);
        thirdTabFragment = new OrderList3Fragment();
        adapter.addFragment(thirdTabFragment, "已完成");
        thirdTabFragment.setArguments(bundle);
        fourthTabFragment = new OrderList4Fragment();
        adapter.addFragment(fourthTabFragment, "已取消");
        fourthTabFragment.setArguments(bundle);
        try {
            viewPager.setAdapter(adapter);
            // current_tab defaults to 0, the awaiting-pickup page; an exception while setting up
            // the pager is printed and ignored.
            viewPager.setCurrentItem(getIntent().getIntExtra("current_tab", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
