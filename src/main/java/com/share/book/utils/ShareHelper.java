/*
 * Builds a BookSummary for each kind of share and hands it to ShareActivity. Each public share
 * method sets an image address in desc, a type code (0 app, 1 custom content, 2 book list, 3
 * single book, 4 borrowed collection), a title, a link and a text, then calls startShare.
 * startShare checks the network first and only then launches the activity with the summary under
 * the "share" extra.
 */
package com.share.book.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.share.book.R;
import com.share.book.activity.ShareActivity;
import com.share.book.model.BookSummary;

public class ShareHelper {

    /**
     * Uses type 0 with a fixed title, text, image and link; no id is set, since the share is about
     * the app rather than a specific item.
     */
    public static void shareApp(Activity activity) {
        BookSummary share = new BookSummary();
        share.setDesc("https://i.loli.net/2017/11/06/5a000c72b3af6.png");
        share.setType(0);
        share.setTitle("书同APP");
        share.setUrl("http://share-books.example");
        share.setText("专业的纸质书共享平台，海量小说绘本附近借，低至每天2毛钱~书同借书，读借来的好书");
        startShare(activity, share);
    }
    /**
     * With no network it shows a toast and returns without starting anything. Calling
     * overridePendingTransition(0, 0) right after startActivity turns off the open animation.
     */
    public static void startShare(Activity activity, BookSummary share) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, ShareActivity.class);
        intent.putExtra("share", share);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
    public static void shareBookList(Activity activity, String id, String sheetTitle, String picUrl) {
        BookSummary share = new BookSummary();
        share.setDesc(picUrl);
        share.setType(2);
        share.setId(id);
        share.setTitle("这个书单推荐真心不错");
        share.setUrl("http://share-books.example");
        share.setText("强烈推荐书单:<< " + sheetTitle + " >>");
        startShare(activity, share);
    }

    public static void shareWithContent(Activity activity, String id, String title,
                                        String text, String imageUrl, String url) {
        BookSummary share = new BookSummary();
        share.setDesc(imageUrl);
        share.setType(1);
        share.setId(id);
        share.setTitle(title);
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the app's
        // default link.
        if (!TextUtils.isEmpty(url)) {
            share.setUrl(url);
        } else {
            share.setUrl("http://share-books.example");
        }

        share.setText(text);
        startShare(activity, share);
    }
    public static void shareBookToFriend(Activity activity, String id, String bookTitle, String picUrl) {
        BookSummary share = new BookSummary();
        share.setDesc(picUrl);
        share.setType(3);
        share.setId(id);
        share.setTitle("强烈推荐给你~书同借书，读借来的好书");
        share.setUrl("http://share-books.example");
        share.setText("我刚在书同借书APP上架了<< " + bookTitle + " >>等5本好书，");
        startShare(activity, share);
    }
    public static void shareBookCollection(Activity activity, String id, String borrowTitles, String picUrl) {
        BookSummary share = new BookSummary();
        share.setDesc(picUrl);
        share.setType(4);
        share.setId(id);
        share.setTitle("强烈推荐~书同借书，读借来的好书");
        share.setUrl("http://share-books.example");
        // borrowTitles must be non-null. It is split on commas, and each title is wrapped in angle
        // brackets and followed by a separator. For "A,B" the loop builds "<<A>>、<<B>>、", while an
        // empty string gives one empty pair, "<<>>、".
        String[] arr = borrowTitles.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append("<<").append(arr[i]).append(">>、");
        }
        share.setText("我刚在书同借书APP借了" + sb.toString() + "等好书");
        startShare(activity, share);
    }
}
