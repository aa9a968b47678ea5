/*
 * Shows a paged list of books favourited by the user given in the "uid" extra. Paging uses a
 * cursor: lastId starts at "0", each reply supplies the next last_id and have_next, and the
 * adapter's load-more callback fetches another page only while hasNext is true. A "0" cursor marks
 * the first page, which replaces the list or shows the empty view, and later pages are appended.
 * Tapping the empty view resets the cursor and loads again.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.SearchResultAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;


import okhttp3.Call;

public class BookFavListActivity extends BaseActivity implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {

    private RecyclerView favList;

    /**
     * Cursor sent as last_id: "0" means the first page, and any other value means the page after
     * it.
     */
    private String lastId = "0";

    private SearchResultAdapter favAdapter;

    private View emptyView;

    private boolean hasNext = false;

    private void initViews() {
        initTopBar(false);
        // Compares the logged-in user's getBookId value with the uid extra. With no user, the
        // title is "ta的收藏".
        if(ShareApplication.currentUser!=null&&ShareApplication.currentUser.getBookId().equals(getIntent().getStringExtra("uid"))){
            setTopTitle("我的收藏");
        }else{
            setTopTitle("ta的收藏");
        }
        favList = (RecyclerView) findViewById(R.id.common_list);
        favList.setLayoutManager(new LinearLayoutManager(activity));
        favAdapter = new SearchResultAdapter();
        favAdapter.openLoadAnimation(1);
        favList.setAdapter(favAdapter);
        favAdapter.setOnLoadMoreListener(this, favList);
        // Inflated against the list's parent for its layout params but not attached. It appears
        // only through setEmptyView.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) favList.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadFavorites();
            }
        });
    }

    private void loadFavorites() {
        // With no network the screen closes, including when this is reached from the empty view or
        // a load-more request.
        if(!NetworkUtils.isNetworkAvailable(activity)){
            ToastUtils.showToastRes(R.string.no_network);
                finish();
        }else{
            // tk is computed from "&last_id=…&uid=…" using the same values sent as parameters.
            com.zhy.http.okhttp.OkHttpUtils.post().params(ApiUrls.commonParams()).addParams("uid", getIntent().getStringExtra("uid")).addParams("last_id", lastId)
                    .addParams("tk",ApiUrls.likeBookListUrl("&last_id="+lastId+"&uid="+getIntent().getStringExtra("uid"))).url("https://api.app.example/index.php?&c=Book&a=likeBookList").build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String result, int id) {
                            try {
                                dismissLoading();
                                JSONObject jsonObject = JSON.parseObject(result);
                                if (jsonObject.getInteger("errorCode") == 0) {
                                    JSONObject dataJson = jsonObject.getJSONObject("data");
                                    // have_next decides whether onLoadMoreRequested loads another page.
                                    hasNext = dataJson.getBoolean("have_next");
                                if (hasNext) {
                                    favAdapter.setEnableLoadMore(true);
                                } else {
                                    favAdapter.setEnableLoadMore(false);
                                    // There are no further pages, so load-more is switched off and
                                    // ended for this list.
                                    favAdapter.loadMoreEnd(true);
                                }
                                    favAdapter.loadMoreComplete();
                                    // A "0" cursor means the first page: zero books gives an empty
                                    // list plus the empty view, and otherwise the page replaces
                                    // the data. parseBooks runs again for each use.
                                    if (lastId.equals("0")) {
                                        if (BookJsonParser.parseBooks(dataJson) == null || BookJsonParser.parseBooks(dataJson).size() == 0) {
                                            favAdapter.setNewData(null);
                                            favAdapter.setEmptyView(emptyView);
                                        } else {
                                            favAdapter.setNewData(BookJsonParser.parseBooks(dataJson));
                                        }
                                    } else {
                                    //追加下一页
                                    favAdapter.addData(BookJsonParser.parseBooks(dataJson));
                                        favAdapter.loadMoreComplete();
                                    }
                                    // The cursor moves only after a page with errorCode 0, so a
                                    // server error leaves it on the same page.
                                    lastId = dataJson.getString("last_id");
                                } else {
                                    ToastUtils.showToast(jsonObject.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs on success, server error and parse failure alike.
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Only hides the loading indicator; lastId and hasNext stay unchanged.
                            dismissLoading();
                        }
                    });
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Fetches only while the last reply reported have_next; otherwise the load-more footer is
        // ended.
        if (hasNext) {
            loadFavorites();
        } else {
            favAdapter.loadMoreEnd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        initViews();
        // The first page loads at creation with lastId still "0".
        loadFavorites();
    }

}
