/*
 * Lists one shelf category's books in a three-column paged grid and lets the shelf owner select
 * books and delete them. The intent supplies uid, category id and title. loadBooks posts uid,
 * category_id and the lastId cursor; it replaces the adapter data when lastId is "0" and appends
 * otherwise, then stores the returned last_id for the next page. The adapter reports checkbox
 * changes through onShelfBookChecked, which keeps selectedCount, selectedIsbns, the count label
 * and the delete button in step. Delete asks for confirmation through ConfirmDialog, posts the
 * joined ISBNs, and on success clears the selection and reloads from the first page.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.ShelfBookAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.share.book.view.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class MyShelfDetailActivity extends BaseActivity implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener, ShelfBookAdapter.OnShelfBookCheckedListener {

    private RecyclerView bookList;

    private ShelfBookAdapter bookAdapter;
    private View emptyView;

    /**
     * Paging cursor. "0" means first page and makes loadBooks replace the data; after each
     * successful page it holds the server's last_id.
     */
    private String lastId = "0";
    /**
     * Starts false, so load-more requests do nothing until a successful loadBooks response reports
     * have_next.
     */
    private boolean hasMore = false;

    private TextView selectedCountView;
    private TextView editButton;
    private TextView deleteButton;

    /**
     * True outside edit mode. The edit button toggles it together with the adapter's select mode,
     * the action bar and the button label.
     */
    private boolean browsing = true;
    private int selectedCount = 0;
    /**
     * Keyed by grid position, so two copies of one ISBN are two entries. selectedCount is kept
     * separately and drives the delete button and the count label.
     */
    private Map<String, String> selectedIsbns = new HashMap<>();

    private void initViews() {
        initTopBar(false);
        setTopTitle(getIntent().getStringExtra("title"));
        editButton = (TextView) findViewById(R.id.top_edit);
        // Visitors (no signed-in user, or a getBookId() other than the uid extra) get an invisible
        // edit button. An invisible view takes no clicks, so visitors never reach edit mode.
        if (ShareApplication.currentUser == null || !ShareApplication.currentUser.getBookId().equals(getIntent().getStringExtra("uid"))) {
            editButton.setVisibility(View.INVISIBLE);
        }
        deleteButton = (TextView) findViewById(R.id.action_delete);
        selectedCountView = (TextView) findViewById(R.id.action_sum);
        bookList = (RecyclerView) findViewById(R.id.recyclerview_list);
        bookList.setLayoutManager(new GridLayoutManager(activity, 3));
        bookAdapter = new ShelfBookAdapter(this);
        // Starts in browse mode to match browsing = true.
        bookAdapter.setSelectMode(false);
        // 加载更多
        bookAdapter.setOnLoadMoreListener(this, bookList);
        bookAdapter.openLoadAnimation(1);
        bookList.setAdapter(bookAdapter);
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) bookList.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the cursor makes the retry's response replace the grid instead of
                // appending.
                lastId = "0";
                loadBooks();
            }
        });
    }

    private void bindActions() {
        editButton.setOnClickListener(actionClickListener);
        deleteButton.setOnClickListener(actionClickListener);
    }

    /**
     * Handles both the edit and delete buttons. Delete with selectedCount at 0 only shows a hint
     * toast and never opens the confirmation.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.top_edit:
                    if (browsing) {
                        enterEditMode();
                    } else {
                        exitEditMode();
                    }
                    break;
                case R.id.action_delete:
                    if (selectedCount > 0) {
                        confirmDelete();
                    } else {
                        ToastUtils.showToast("请至少选择一本书哦");
                    }
                    break;
            }
        }
    };

    private void enterEditMode() {
        // Shows the bar holding the selection count and delete button, and turns on checkboxes in
        // the adapter.
        findViewById(R.id.layout_edit).setVisibility(View.VISIBLE);
        bookAdapter.setSelectMode(true);
        browsing = false;
        editButton.setText("完成");
    }

    private void exitEditMode() {
        // Hides the action bar but keeps selectedCount and selectedIsbns; only a successful delete
        // clears them.
        findViewById(R.id.layout_edit).setVisibility(View.GONE);
        browsing = true;
        bookAdapter.setSelectMode(false);
        editButton.setText("编辑");
    }

    private void deleteBooks() {
        // Loading is shown before the network check, so the offline branch must dismiss it before
        // finishing.
        showLoading();
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            // joinSelectedIsbns is called twice on the same unchanged map, once for the isbns
            // parameter and once inside the tk string.
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.example/index.php?&c=Book&a=delUserBookFromStorage")
                    .params(ApiUrls.commonParams())
                    .addParams("isbns", joinSelectedIsbns())
                    .addParams("tk", ApiUrls.delUserBookFromStorageUrl("&isbns=" + joinSelectedIsbns()))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                JSONObject json = JSON.parseObject(response);
                                // Before reloading, lastId goes back to "0" so the new list
                                // replaces the grid. The count label, map and counter are reset
                                // together, so later checks start from zero.
                                if (json.getInteger("errorCode") == 0) {
                                    lastId = "0";
                                    selectedCountView.setText("已选 ( 0 ) 本");
                                    selectedIsbns.clear();
                                    selectedCount = 0;
                                    loadBooks();
                                    // loadBooks has only started its request here; leaving edit
                                    // mode doesn't wait for the reload.
                                    exitEditMode();
                                } else {
                                    ToastUtils.showToast(json.getString("errorMsg"));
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
    }

    private void loadBooks() {

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            showLoading();
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.example/index.php?&c=Book&a=myBookByCategory")
                    .params(ApiUrls.commonParams())
                    .addParams("uid", getIntent().getStringExtra("uid"))
                    .addParams("category_id", getIntent().getStringExtra("id"))
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.myBookByCategoryUrl("&uid=" + getIntent().getStringExtra("uid") + "&category_id=" + getIntent().getStringExtra("id") + "&last_id=" + lastId))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                JSONObject json = JSONObject.parseObject(response);
                                if (json.getInteger("errorCode") == 0) {
                                    JSONObject dataJson = json.getJSONObject("data");

                                    // have_next decides whether the adapter keeps offering more
                                    // pages; onLoadMoreRequested checks hasMore before requesting the next one.
                                    hasMore = dataJson.getBoolean("have_next");

                                    if (hasMore) {
                                        bookAdapter.setEnableLoadMore(true);
                                    } else {
                                        bookAdapter.setEnableLoadMore(false);
                                        bookAdapter.loadMoreEnd(true);
                                    }

                                    // Runs on every successful page, after the enable flags are
                                    // set.
                                    bookAdapter.loadMoreComplete();

                                    // A first page with no books clears the adapter and shows
                                    // emptyView, whose tap reloads from "0".
                                    if (lastId.equals("0")) {
                                        if (BookJsonParser.parseBookList(dataJson) == null || BookJsonParser.parseBookList(dataJson).size() == 0) {
                                            bookAdapter.setNewData(null);
                                            bookAdapter.setEmptyView(emptyView);
                                        } else {
                                            bookAdapter.setNewData(BookJsonParser.parseBookList(dataJson));
                                        }
                                    } else {
                                        // Later pages are appended after the existing items.
                                        bookAdapter.addData(BookJsonParser.parseBookList(dataJson));
                                    }

                                    // The cursor moves only on success. After an error response
                                    // lastId is unchanged, so the next load-more asks for the same
                                    // page.
                                    lastId = dataJson.getString("last_id");

                                } else {
                                    ToastUtils.showToast(json.getString("errorMsg"));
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
    }

    /**
     * Joins the map values with commas and cuts the trailing comma with substring; values "A" and
     * "B" give "A,B" in HashMap order. It needs at least one value, which the selectedCount check
     * before confirmDelete is there to ensure.
     */
    private String joinSelectedIsbns() {
        StringBuilder builder = new StringBuilder();
        for (String isbn : selectedIsbns.values()) {
            builder.append(isbn).append(",");
        }
        return builder.toString().substring(0, builder.toString().length() - 1);
    }

    public void confirmDelete() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMainText("您确定删除吗...");
        dialog.setCancelText("取消");
        dialog.setCommitText("确定");
        // deleteBooks runs only when the user commits; cancel leaves the selection as it is.
        dialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
            @Override
            public void onCommit() {
                deleteBooks();
            }
        });
        dialog.show();
    }

    @Override
    public void onShelfBookChecked(boolean checked, String isbn, int position) {
        // Example: checking positions 2 and 5 gives count 2 and keys "2" and "5"; unchecking 2
        // leaves count 1 and key "5".
        if (checked) {
            selectedCount++;
            selectedIsbns.put("" + position, isbn);
        } else {
            selectedCount--;
            selectedIsbns.remove("" + position);
        }

        // The delete button uses the main color while anything is selected and the hint color at
        // zero.
        if (selectedCount > 0) {
            deleteButton.setBackgroundColor(getResources().getColor(R.color.main_color));
            deleteButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            deleteButton.setBackgroundColor(getResources().getColor(R.color.hint_color));
            deleteButton.setTextColor(getResources().getColor(R.color.main_txt_color));
        }

        selectedCountView.setText("已选 ( " + selectedCount + " ) 本");
    }

    /**
     * Paging callback: it loads the next page while hasMore is true and otherwise calls
     * bookAdapter.loadMoreEnd().
     */
    @Override
    public void onLoadMoreRequested() {
        if (hasMore) {
            loadBooks();
        } else {
            bookAdapter.loadMoreEnd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shelf_detail);
        initViews();
        loadBooks();
        // bindActions comes after initViews because it needs editButton and deleteButton. The
        // first loadBooks runs with lastId "0".
        bindActions();
    }
}
