/*
 * Shows the books the server matches to a comma-separated list of scanned ISBNs, passed in as
 * scan_isbn. The adapter's empty view switches among a no-network view, a loading view and an
 * empty view, and tapping the empty view or the no-network icon runs the load again. A successful
 * load fills a three-column grid, takes share text from the first book and opens the share sheet
 * one second later. onCreate must build the views before the adapter and the adapter before
 * loading, since each step uses fields set by the one before it.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.ScanBookAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.model.Chapter;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ShareHelper;
import com.share.book.utils.ToastUtils;

import java.util.List;

import okhttp3.Call;

/**
 * 扫描添加书籍的结果页
 */
public class ScanResultActivity extends BaseActivity {
    private TextView tipText;
    private RecyclerView recyclerView;
    private ScanBookAdapter bookAdapter;
    private View emptyView, noNetworkView, loadingView;
    /**
     * Both are null until a load returns at least one book; the top share button sends whatever
     * they hold at the time.
     */
    private String shareTitle, shareSummary;

    /**
     * Counts the comma-separated entries, shows that count and returns the input unchanged.
     * "a,b,c" shows 3; split drops trailing empty pieces, so "a,b," shows 2, and an empty string
     * shows 1.
     */
    private String showBookCount(String result) {
        String[] strings = result.split(",");
        int count = strings.length;
        tipText.setText("已入库" + count + "本");
        return result.substring(0, result.length());
    }

    private void initViews() {
        initTopBar(true);
        setTopTitle("扫描结果");
        tipText = (TextView) findViewById(R.id.tip_num);
        recyclerView = (RecyclerView) findViewById(R.id.scan_list);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        // Inflating against the parent with attachToRoot false gives each view layout params for
        // that parent without adding it to the parent.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        noNetworkView = getLayoutInflater().inflate(R.layout.no_network_view, (ViewGroup) recyclerView.getParent(), false);
        loadingView = getLayoutInflater().inflate(R.layout.loading_view, (ViewGroup) recyclerView.getParent(), false);
        ImageView ivNoNetwork = (ImageView) noNetworkView.findViewById(R.id.no_network_icon);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });

        ivNoNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });
    }

    private void setupList() {
        bookAdapter = new ScanBookAdapter();
        bookAdapter.openLoadAnimation(1);
        recyclerView.setAdapter(bookAdapter);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.top_back:
                    finish();
                    break;
                case R.id.into_shelf:
                    // The shelf screen receives the current user's getBookId() as uid, and this
                    // screen closes.
                    Intent toShelfIntent = new Intent();
                    toShelfIntent.setClass(activity, MyShelfActivity.class);
                    toShelfIntent.putExtra("uid", ShareApplication.currentUser.getBookId());
                    startActivity(toShelfIntent);
                    finish();
                    break;
                case R.id.top_share:
                    ShareHelper.shareBookToFriend(activity, "1", shareTitle, shareSummary);
                    break;
            }
        }
    };

    private void bindClicks() {
        findViewById(R.id.top_back).setOnClickListener(clickListener);
        findViewById(R.id.into_shelf).setOnClickListener(clickListener);
        findViewById(R.id.top_share).setOnClickListener(clickListener);
    }

    private void loadBooks() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            // No request is made without a network; the no-network view stays until its icon is
            // tapped.
            bookAdapter.setEmptyView(noNetworkView);
        } else {
            //让加载布局靠顶部显示
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP;
            LinearLayout linearLayout = (LinearLayout) loadingView.findViewById(R.id.loading_layout);
            linearLayout.setLayoutParams(params);
            bookAdapter.setEmptyView(R.layout.loading_view, (ViewGroup) recyclerView.getParent());
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.service.example/index.php?&c=Book&a=getBooksByIsbns")
                    .params(ApiUrls.commonParams())
                    .addParams("isbns", showBookCount(getIntent().getStringExtra("scan_isbn")))
                    .addParams("tk", ApiUrls.booksByIsbnsUrl("&isbns=" + showBookCount(getIntent().getStringExtra("scan_isbn"))))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                JSONObject jsonObject = JSONObject.parseObject(response);
                                int errCode = jsonObject.getInteger("errorCode");
                                if (errCode == 0) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    List<Chapter> books = BookJsonParser.parseBookList(data);
                                    // No book matched: the empty view offers a retry, and nothing is shared.
                                    if (books.isEmpty()) {
                                        bookAdapter.setEmptyView(emptyView);
                                        return;
                                    }
                                    // The first book supplies the share text: getCover() becomes
                                    // the summary and getContent() the title.
                                    shareSummary = books.get(0).getCover();
                                    shareTitle = books.get(0).getContent();
                                    bookAdapter.setNewData(books);
                                    delayedShare();
                                } else {
                                    ToastUtils.showToast(jsonObject.getString("errorMsg"));
                                    // A non-zero errorCode shows the server's errorMsg and
                                    // switches to the empty view, from which a retry is possible.
                                    bookAdapter.setEmptyView(emptyView);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Skipped by the early return for an empty list; reached on every
                            // other path, including a logged JSONException.
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            bookAdapter.setEmptyView(emptyView);
                            dismissLoading();
                        }
                    });
        }
    }

    private void delayedShare() {
        // The share runs 1000 ms after the list data is set, using whatever shareTitle and
        // shareSummary hold at that moment.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShareHelper.shareBookToFriend(activity, "1", shareTitle, shareSummary);
            }
        }, 1000);
    }

    /**
     * Public entry point for the retry views; it repeats the whole load, including the count text.
     */
    public void retryLoad() {
        loadBooks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        initViews();
        setupList();
        loadBooks();
        bindClicks();
    }
}
