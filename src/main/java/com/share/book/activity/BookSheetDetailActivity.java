/*
 * Shows one book sheet, identified by the sheet_id intent extra, as a paged book list under a
 * header with the sheet's cover, title, intro and creator. loadSheetDetail fetches a page using
 * lastId. On a first page ("0") it replaces the list and rebuilds the header from the response's
 * info and user objects; on later pages it appends books. The header's add button opens
 * SearchBookActivity for a logged-in user, and a returned back_add_success extra reloads from the
 * first page. Sharing and the cover preview reuse sheetTitle and coverUrl, which are set while
 * binding the header.
 */
package com.share.book.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.BookSheetBookAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.model.Token;
import com.share.book.utils.BitmapUtils;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ShareHelper;
import com.share.book.utils.ToastUtils;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 书单详情
 */

public class BookSheetDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private BookSheetBookAdapter bookAdapter;
    /**
     * Paging cursor. "0" requests the first page and rebuilds the header; any other value is the
     * last_id from the previous page.
     */
    private String lastId = "0";
    private View emptyView;
    /**
     * have_next from the last successful page; onLoadMoreRequested fetches only while it is true.
     */
    private boolean hasNext = false;
    private String sheetTitle;
    /**
     * Replaced in initViews by the sheet_id extra and sent with every page request.
     */
    private String sheetId = "0";
    /**
     * Set by bindHeader from info.pic and used for the header images, sharing and the preview;
     * null until a first page succeeds.
     */
    private String coverUrl;
    /**
     * Assigned only in bindHeader. openCoverPreview can run only after that, because card_view
     * belongs to the header.
     */
    private ImageView coverView;

    /**
     * Runs on each successful first-page load, inflating a fresh header and handing it to the
     * adapter, so the header reflects the latest info and user objects.
     */
    private void bindHeader(final JSONObject info, final JSONObject user) {
        View header = LayoutInflater.from(activity).inflate(R.layout.header_book_sheet_detail, null);
        header.findViewById(R.id.top_create).setOnClickListener(clickListener);

        coverUrl = info.getString("pic");
        coverView = (ImageView) header.findViewById(R.id.sheet_cover);
        ImageLoader.loadImage(activity, coverUrl, coverView);

        CardView cardView = (CardView) header.findViewById(R.id.card_view);
        cardView.setOnClickListener(clickListener);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                cardView.getLayoutParams();
        // Cover card width is a quarter of the screen plus 32, and height keeps a 5:7 ratio. On a
        // 1080-wide screen, width = 1080 / 4 + 32 = 302 and height = 302 * 7 / 5 = 422 after
        // integer division.
        params.width = DeviceUtils.getScreenWidthFromContext(activity) / 4 + 32;
        params.height = params.width * 7 / 5;
        cardView.setLayoutParams(params);

        final ImageView backgroundView = (ImageView) header.findViewById(R.id.sheet_background);
        // Glide decodes the cover into a Bitmap asynchronously; once it is ready, its dominant
        // color from BitmapUtils fills the header background.
        Glide.with(activity)
                .load(coverUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        int color = BitmapUtils.getDominantColor(resource);
                        backgroundView.setBackgroundColor(color);
                    }
                });
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)
                backgroundView.getLayoutParams();
        // The background spans the screen width at a 5:2 ratio, e.g. a width of 1080 gives a
        // height of 1080 * 2 / 5 = 432.
        params1.width = DeviceUtils.getScreenWidthFromContext(activity);
        params1.height = params1.width * 2 / 5;
        backgroundView.setLayoutParams(params1);

        TextView title = (TextView) header.findViewById(R.id.sheet_title);
        TextView intro = (TextView) header.findViewById(R.id.sheet_intro);
        sheetTitle = info.getString("title");
        title.setText(sheetTitle);
        intro.setText(info.getString("intro"));

        ImageView avata = (ImageView) header.findViewById(R.id.user_avata);
        ImageView gendar = (ImageView) header.findViewById(R.id.user_gendar);
        ImageLoader.loadImage(activity, user.getString("headpic"), avata);
        // sex "0" selects the female icon; any other value selects the male icon.
        if (user.getString("sex").equals("0")) {
            gendar.setImageResource(R.mipmap.female);
        } else {
            gendar.setImageResource(R.mipmap.male);
        }

        avata.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent();
                intent.setClass(activity, PersonActivity.class);
                // user is captured as final, so the click reads the id from the response that
                // built this header.
                intent.putExtra("uid", user.getString("id"));
                startActivity(intent);
            }
        });
        bookAdapter.setHeaderView(header);
    }

    private void initViews() {
        sheetId = getIntent().getStringExtra("sheet_id");
        initTopBar(false);
        recyclerView = (RecyclerView) findViewById(R.id.common_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        bookAdapter = new BookSheetBookAdapter();
        bookAdapter.openLoadAnimation(1);
        recyclerView.setAdapter(bookAdapter);
        bookAdapter.setOnLoadMoreListener(this, recyclerView);

        // Inflated against the list's parent without attaching, so it takes that parent's layout
        // params; tapping it reloads from the first page.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view_top,
                (ViewGroup) recyclerView.getParent(), false);
        emptyView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                lastId = "0";
                loadSheetDetail();
            }
        });
    }

    private void bindShareButton() {
        findViewById(R.id.top_share).setOnClickListener(clickListener);
    }


    private void loadSheetDetail() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            return;
        }

        showLoading();

        // Posts the common parameters with last_id and sheet_id; tk is produced by
        // ApiUrls.bookSheetInfoUrl from a query fragment that repeats both values as sent.
        com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Book&a=bookSheetInfo")
                .params(ApiUrls.commonParams())
                .addParams("last_id", lastId)
                .addParams("sheet_id", sheetId)
                .addParams("tk", ApiUrls.bookSheetInfoUrl("&last_id=" + lastId
                        + "&sheet_id=" + sheetId))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            dismissLoading();
                            JSONObject repsonseJson = JSONObject.parseObject(response);
                            if (repsonseJson.getInteger("errorCode") == 0) {
                                JSONObject data = repsonseJson.getJSONObject("data");
                                hasNext = data.getBoolean("have_next");
                                if (hasNext) {
                                    bookAdapter.setEnableLoadMore(true);
                                } else {
                                    bookAdapter.setEnableLoadMore(false);
                                    bookAdapter.loadMoreEnd(true);
                                }
                                bookAdapter.loadMoreComplete();
                                // lastId still holds this request's cursor here; it is replaced
                                // only after the list update below.
                                if (lastId.equals("0")) {
                                    //  refresh
                                    refreshLayout.setRefreshing(false);
                                    if (BookJsonParser.parseBooks(data) == null ||
                                            BookJsonParser.parseBooks(data)
                                                    .size() == 0) {
                                        // Clearing the data before setting the empty view drops
                                        // books from an earlier load. setHeaderAndEmpty(true) then
                                        // keeps the header shown together with the empty view.
                                        bookAdapter.setNewData(null);
                                        bookAdapter.setEmptyView(emptyView);
                                    } else {
                                        bookAdapter.setNewData(BookJsonParser.parseBooks(data));
                                    }
                                    bookAdapter.setHeaderAndEmpty(true);
                                    // The header is bound after the data, so it is attached on
                                    // every first-page load, with or without books.
                                    bindHeader(data.getJSONObject("info"), data
                                            .getJSONObject("user"));
                                } else {
                                    bookAdapter.addData(BookJsonParser
                                            .parseBooks(data));
                                    bookAdapter.loadMoreComplete();
                                }
                                // Updated only on errorCode 0; a server error or unparsable JSON
                                // leaves the cursor unchanged, so the same page is requested
                                // again.
                                lastId = data.getString("last_id");
                            } else {
                                ToastUtils.showToast(repsonseJson.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }
                });
    }


    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            switch (v.getId()) {
                case R.id.top_share:
                    // sheetTitle and coverUrl come from the most recently bound header.
                    ShareHelper.shareBookList(activity, "1", sheetTitle, coverUrl);
                    break;
                case R.id.top_create:
                    if (ShareApplication.currentUser == null) {
                        showLoginDialog();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, SearchBookActivity.class);
                        // The sheet id is read again from the launching intent. Request code 1002
                        // is matched in onActivityResult, which reloads when back_add_success is
                        // set.
                        intent.putExtra("sheet_id", getIntent().getStringExtra(
                                "sheet_id"));
                        intent.putExtra("from_recommend", 1);
                        activity.startActivityForResult(intent, 1002);
                    }
                    break;
                case R.id.card_view:
                    openCoverPreview();
                    break;
            }
        }
    };

    /**
     * Passes the cover's on-screen position and size in the anim_data bundle together with a
     * one-item image list. overridePendingTransition(0, 0) turns off the default window
     * transition.
     */
    private void openCoverPreview() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            return;
        }

        // getLocationOnScreen fills location with the view's x, then y, in screen pixels.
        int[] location = new int[2];
        coverView.getLocationOnScreen(location);
        Bundle bundle = new Bundle();
        bundle.putInt("INTENT_IMAGE_X_TAG", location[0]);
        bundle.putInt("INTENT_IMAGE_Y_TAG", location[1]);
        bundle.putInt("INTENT_IMAGE_W_TAG", coverView.getWidth());
        bundle.putInt("INTENT_IMAGE_H_TAG", coverView.getHeight());

        Token token = new Token();
        token.setToken(coverUrl);
        ArrayList<Token> images = new ArrayList<>();
        images.add(token);

        Intent intent = new Intent();
        intent.setClass(activity, PreviewPictureActivity.class);
        intent.putExtra("images", images);
        intent.putExtra("position", 0);
        intent.putExtra("anim_data", bundle);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }


    @Override
    public void onRefresh() {
        // Hides the pull spinner right away; loadSheetDetail shows its own loading indicator.
        refreshLayout.setRefreshing(false);
        lastId = "0";
        loadSheetDetail();
    }

    @Override
    public void onLoadMoreRequested() {
        // With no next page, no request is sent and bookAdapter.loadMoreEnd() runs instead.
        if (hasNext) {
            loadSheetDetail();
        } else {
            bookAdapter.loadMoreEnd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the back_add_success extra triggers the reload; resultCode is not checked.
        if (requestCode == 1002 && data != null) {
            if (data.getBooleanExtra("back_add_success", false)) {
                lastId = "0";
                loadSheetDetail();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_sheet_detail);
        // initViews must come first: it reads sheet_id and creates the adapter, refreshLayout and
        // emptyView that the request's callback uses.
        initViews();
        loadSheetDetail();
        bindShareButton();
    }
}
