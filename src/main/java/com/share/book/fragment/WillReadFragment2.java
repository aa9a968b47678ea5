/*
 * Shows the users who borrowed a book as a paged list, through the same parent hooks as the
 * favourites tab. When the parent calls onListReady, it also posts one request for the book
 * itself. It hands the returned book object and inventory array to the host activity. The cast
 * there means this fragment must live inside a BookDetail activity.
 */
package com.share.book.fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.activity.BookDetail;
import com.share.book.adapter.ReadRecordAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

/**
 * BookDetail's first tab "已借": the users who borrowed the book (Book/borrowList, argument "bookId").
 * Being the tab that is always created first, it also loads the book itself (Book/bookDetailPage)
 * and hands it to BookDetail.onBookLoaded.
 */
public class WillReadFragment2 extends PagedListFragment {
    private String bookId;

    @Override
    protected void readArguments() {
        bookId = getArguments().getString("bookId");
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new ReadRecordAdapter();
    }

    @Override
    protected void onListReady() {
        // The detail request starts from this parent hook. The borrow list itself is still loaded
        // by the parent through the page hooks below.
        loadBookDetail();
    }

    private void loadBookDetail() {
        // Without a connection nothing is sent and no message is shown, so the activity gets no
        // onBookLoaded call.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        OkHttpUtils.post()
                .url("https://api.bookshare.example/index.php?&c=Book&a=bookDetailPage")
                .params(ApiUrls.commonParams())
                .addParams("bookId", bookId)
                .addParams("tk", ApiUrls.bookDetailPageUrl("&bookId=" + bookId))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject result = JSON.parseObject(response);
                            // An errorCode of 0 means success. Any other value shows the server's
                            // errorMsg as a toast, and no book is handed over.
                            if (result.getInteger("errorCode") == 0) {
                                JSONObject data = result.getJSONObject("data");
                                ((BookDetail) getActivity()).onBookLoaded(data.getJSONObject("book"), data.getJSONArray("inventory"));
                            } else {
                                ToastUtils.showToast(result.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON is only logged, so the activity
                            // receives no book data.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request only closes the loading dialog. No message is shown and
                        // no book is handed over.
                        dismissLoading();
                    }
                });
    }

    @Override
    protected String pageUrl() {
        return "https://api.bookshare.example/index.php?&c=Book&a=borrowList";
    }

    @Override
    protected void addPageParams(PostFormBuilder builder) {
        builder.addParams("bookId", bookId);
    }

    @Override
    protected String pageToken() {
        return ApiUrls.borrowListUrl("&bookId=" + bookId + "&last_id=" + lastId);
    }

    @Override
    protected List<?> parsePage(JSONObject data) {
        return BookJsonParser.parseBorrowRecords(data.getJSONArray("list"));
    }
}
