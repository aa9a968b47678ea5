/*
 * Lets the user assemble a new book sheet. Books picked in SearchBookActivity come back through
 * onActivityResult; each is rendered as a card in contentLayout and has its identifier appended to
 * isbnList, and the first book of a returned batch supplies coverUrl. submitSheet checks that
 * books, a title and an intro are present, then posts them with the common parameters. On
 * errorCode 0 it returns a success extra to the caller and finishes, and BookSheetActivity reads
 * that extra to refresh its list.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.model.Chapter;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 新建书单
 */

public class BookSheetCreateActivity extends BaseActivity {

    private EditText titleInput;
    private EditText introInput;
    private LinearLayout contentLayout;
    /**
     * Cover of the sheet. It is overwritten by the first book of every returned batch, so after
     * two batches it is the second batch's first book.
     */
    private String coverUrl = "";
    /**
     * Comma-joined chapter.getUrl() values with a trailing comma, e.g. books "a" and "b" give
     * "a,b,". It only grows; nothing here removes entries.
     */
    private StringBuilder isbnList = new StringBuilder();

    private void initViews() {
        initTopBar(false);
        setTopTitle("创建书单");

        titleInput = (EditText) findViewById(R.id.sheet_title);
        introInput = (EditText) findViewById(R.id.sheet_intro);
        contentLayout = (LinearLayout) findViewById(R.id.layout_sheet_content);
    }

    /**
     * index is the position within the returned batch, and only index 0 changes coverUrl. Each
     * card is inserted at position 0, so for a batch of books A, B the layout shows B above A, and
     * a later batch sits above earlier ones.
     */
    private void addSelectedBook(int index, final Chapter chapter) {
        if (index == 0) {
            coverUrl = chapter.getCover();
        }
        isbnList.append(chapter.getUrl() + ",");
        View view = LayoutInflater.from(activity).inflate(R.layout
                .item_book_sheet_detail, null);
        contentLayout.addView(view, 0);

        TextView title, author, intro, price, recommendTv;
        ImageView cover;
        title = (TextView) view.findViewById(R.id.sheet_title);
        author = (TextView) view.findViewById(R.id.sheet_author);
        intro = (TextView) view.findViewById(R.id.sheet_publisher);
        price = (TextView) view.findViewById(R.id.book_price_fee);
        recommendTv = (TextView) view.findViewById(R.id.book_comment_num);
        cover = (ImageView) view.findViewById(R.id.sheet_cover);

        CardView cardView = (CardView) view.findViewById(R.id.card_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                cardView.getLayoutParams();
        // Card width is a quarter of the screen width minus 32, and height keeps a 5:7 ratio. On a
        // 1080-wide screen, width = (1080 - 32) / 4 = 262 and height = 262 * 7 / 5 = 366 after
        // integer division.
        params.width = (DeviceUtils.getScreenWidthFromContext(activity) - 32) / 4;
        params.height = params.width * 7 / 5;
        cardView.setLayoutParams(params);


        // Chapter getters map onto the row as written: getContent to the title, getTitle to the
        // author, getStatus to the price line, getUpdateTime to the rent line and getChapter to
        // the publisher line.
        title.setText(chapter.getContent());
        author.setText(chapter.getTitle());
        price.setText("定价: " + chapter.getStatus());
        recommendTv.setText("租金: " + chapter.getUpdateTime());
        intro.setText(chapter.getChapter());
        ImageLoader.loadImage(activity, chapter.getCover(), cover);

        // Tapping a card opens BookDetail for that book's id.
        view.findViewById(R.id.item_layout).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent();
                intent.setClass(activity, BookDetail.class);
                intent.putExtra("bookId", chapter.getBookId());
                startActivity(intent);
            }
        });
    }


    private void bindClicks() {
        findViewById(R.id.action_recommend).setOnClickListener(clickListener);
        findViewById(R.id.top_save).setOnClickListener(clickListener);
    }

    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            switch (v.getId()) {
                case R.id.action_recommend:
                    Intent intent = new Intent();
                    intent.setClass(activity, SearchBookActivity.class);
                    // Request code 1001 is matched in onActivityResult, which reads the chosen
                    // books from the select_books extra.
                    intent.putExtra("from_recommend", 0);
                    startActivityForResult(intent, 1001);
                    break;
                case R.id.top_save:
                    submitSheet();
                    break;
            }
        }
    };


    private void submitSheet() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            return;
        }
        // Checks run in order (books, then title, then intro); the first that fails shows its
        // toast and stops the submit. Both isbnList and coverUrl must be non-empty.
        if (TextUtils.isEmpty(isbnList.toString()) || TextUtils.isEmpty(coverUrl)) {
            ToastUtils.showToast("请至少添加一本图书");
            return;
        }
        if (TextUtils.isEmpty(titleInput.getText().toString())) {
            ToastUtils.showToast("请为书单命名");
            return;
        }
        if (TextUtils.isEmpty(introInput.getText().toString())) {
            ToastUtils.showToast("请输入一句话简介");
            return;
        }
        // tk is produced by ApiUrls.createBookSheetUrl from a query fragment that repeats title,
        // intro, pic and isbns exactly as they are sent.
        com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Book&a=createBookSheet")
                .params(ApiUrls.commonParams())
                .addParams("title", titleInput.getText().toString())
                .addParams("intro", introInput.getText().toString())
                .addParams("pic", coverUrl)
                .addParams("isbns", isbnList.toString())
                .addParams("tk", ApiUrls.createBookSheetUrl("&title=" + titleInput.getText()
                        .toString() + "&intro=" + introInput.getText().toString()
                        + "&pic=" + coverUrl + "&isbns=" + isbnList.toString()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject repsonseJson = JSONObject.parseObject(response);
                            if (repsonseJson.getInteger("errorCode") == 0) {
                                ToastUtils.showToast("书单创建成功");
                                Intent intent = new Intent();
                                intent.putExtra("success", true);
                                // BookSheetActivity checks the success extra, not this result
                                // code, under its request code 1003.
                                setResult(0, intent);
                                finish();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && data != null) {
            // Each returned book is added in order with its batch index, so only the first one of
            // this batch sets the cover.
            ArrayList<Chapter> books = (ArrayList<Chapter>) data.getSerializableExtra("select_books");
            for (int i = 0; i < books.size(); i++) {
                addSelectedBook(i, books.get(i));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_sheet_create);
        initViews();
        bindClicks();
    }
}
