/*
 * Shows the user's borrowing cart as a list where books can be picked to borrow or, in edit mode,
 * picked to delete. loadCart fetches the cart and parses the same server list twice, into
 * shelfBooks and borrowBooks, and the adapter shows one or the other depending on the editing
 * flag. Selection lives in each Chapter's finished flag, so refreshSelection, the two id builders
 * and the title builder all walk the same book/chapter loops. Deleting goes through
 * confirmDelete's dialog and then deleteBooks, which reloads the cart on success, while the
 * adapter calls back through onRefresh and onClearExpired.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.ShelfAdapter;
import com.share.book.model.Chapter;
import com.share.book.model.ShelfData;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.api.ApiUrls;
import com.share.book.view.ConfirmDialog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class ShoppingMallActivity extends BaseActivity implements ShelfAdapter.ClearExpiredListener, ShelfAdapter.RefreshListener {

    private RecyclerView shelfList;
    private ShelfAdapter shelfAdapter;
    /**
     * Normal-mode view of the cart, parsed from the server list with the flag true.
     */
    private List<ShelfData> shelfBooks = new ArrayList<>();
    /**
     * Edit-mode view of the same server list, parsed with the flag false.
     */
    private List<ShelfData> borrowBooks = new ArrayList<>();
    private TextView borrowButton;
    private TextView favButton;
    private TextView editButton;
    private TextView sumText;
    private View emptyView;
    /**
     * Chooses which list the adapter shows, which counter refreshSelection fills and what the
     * action button does.
     */
    private boolean editing = false;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.top_edit:
                    // The mode is chosen from the button label rather than the editing flag, so
                    // enterEditMode, exitEditMode and deleteBooks must keep the label and the flag
                    // in step.
                    if (editButton.getText().toString().equals("编辑")) {
                        enterEditMode();
                    } else {
                        exitEditMode();
                    }
                    break;
                // The same button borrows in normal mode and deletes in edit mode.
                case R.id.action_borrow:
                    if (editing) {
                        //删除
                        if (borrowSelectedCount == 0) {
                            ToastUtils.showToast("请选择要删除的书 ~");
                            return;
                        }
                        // keepEditing true puts the screen back into edit mode after the delete
                        // succeeds.
                        confirmDelete(borrowSelectedIds(), true);

                    } else {
                        // An empty string means no chapter in shelfBooks is marked finished.
                        if (TextUtils.isEmpty(shelfSelectedIds())) {
                            ToastUtils.showToast("请选择你喜欢的书 ~");
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setClass(activity, BorrowListActivity.class);
                        // Ids and titles go out as two comma-terminated lists in the same order,
                        // so the receiver can pair them by position.
                        intent.putExtra("booksId", shelfSelectedIds());
                        intent.putExtra("booksName", selectedTitles());
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Counts of finished chapters in each list, rebuilt by refreshSelection.
     */
    private int shelfSelectedCount = 0;
    private int borrowSelectedCount = 0;

    private void initViews() {
        initTopBar(false);
        setTopTitle("借阅车");
        shelfList = (RecyclerView) findViewById(R.id.shelf_list);
        shelfList.setLayoutManager(new LinearLayoutManager(activity));
        // The activity serves as both the clear-expired and the refresh listener for the adapter.
        shelfAdapter = new ShelfAdapter(this, this);
        shelfAdapter.openLoadAnimation(1);
        shelfList.setAdapter(shelfAdapter);

        editButton = (TextView) findViewById(R.id.top_edit);
        borrowButton = (TextView) findViewById(R.id.action_borrow);
        sumText = (TextView) findViewById(R.id.action_sum);
        favButton = (TextView) findViewById(R.id.action_fav);

        // The list's parent is passed only to get layout params and the view is not attached; the
        // adapter shows it when the cart is empty, and tapping it retries the load.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) shelfList.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCart();//retry
            }
        });
    }

    /**
     * ids is a comma-terminated list of chapter summaries; with no network the whole screen is
     * closed rather than left in a stale state.
     */
    private void deleteBooks(String ids, final boolean keepEditing) {

        showLoading();

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
            return;
        }

        // The ids are sent both as the items parameter and inside the tk token that ApiUrls builds
        // from "&items=" plus the ids.
        OkHttpUtils.post().url("https://api.bookapp.example/index.php?&c=Cart&a=delCartItem")
                .params(com.share.book.api.ApiUrls.commonParams())
                .addParams("items", ids)
                .addParams("tk", com.share.book.api.ApiUrls.delCartItemUrl("&items="+ids))
                .build()
                .execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = JSON.parseObject(response);
                    // errorCode 0 means success; any other code shows the server's errorMsg.
                    if ( json.getInteger("errorCode") == 0 ) {

                        // loadCart is asynchronous, so the edit-mode restore below runs before new
                        // data arrive; because editing is already true by then, loadCart's handler
                        // shows borrowBooks.
                        loadCart();
                        if (keepEditing) {
                            editing = true;
                            editButton.setText("完成");
                            borrowButton.setText("删除");
                            refreshSelection();
                        }

                    } else {
                        ToastUtils.showToast(json.getString("errorMsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after success, after a server error and after a JSON parse failure alike.
                dismissLoading();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request only hides the loader, with no message.
                dismissLoading();

            }
        });


    }

    private void bindListeners() {
        editButton.setOnClickListener(clickListener);
        borrowButton.setOnClickListener(clickListener);
    }

    private void loadCart() {

        showLoading();

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
            return;
        }
        OkHttpUtils.post().url("https://api.bookapp.example/index.php?&c=Cart&a=cartList")
                .params(ApiUrls.commonParams()).addParams("tk", ApiUrls.cartListUrl("")).build()
                .execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                dismissLoading();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = JSON.parseObject(response);
                    if (json.getInteger("errorCode") == 0) {
                        JSONObject data = json.getJSONObject("data");
                        // The same array is parsed once per view; the flag decides which shape
                        // BookJsonParser builds.
                        shelfBooks = BookJsonParser.parseUserBookAvailability(data.getJSONArray("list"), true);
                        // The edit button is only ever shown here and is not hidden again when the
                        // cart becomes empty.
                        if (shelfBooks != null && shelfBooks.size() > 0) {
                            editButton.setVisibility(View.VISIBLE);
                        }
                        borrowBooks = BookJsonParser.parseUserBookAvailability(data.getJSONArray("list"), false);
                        // Emptiness is judged by shelfBooks alone, even when in edit mode.
                        if (shelfBooks == null || shelfBooks.size() == 0) {
                            shelfAdapter.setNewData(null);
                            shelfAdapter.setEmptyView(emptyView);
                        } else {
                            // Reloading while editing keeps the edit-mode list on screen.
                            shelfAdapter.setNewData(editing ? borrowBooks : shelfBooks);
                        }

                        // The freshly parsed objects carry their own finished flags, so the
                        // counters and button colors must be rebuilt.
                        refreshSelection();
                    } else {
                        ToastUtils.showToast(json.getString("errorMsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dismissLoading();
            }
        });
    }

    /**
     * Switches the adapter to the edit-mode list and turns the action button into a delete button.
     */
    private void enterEditMode() {
        editing = true;
        editButton.setText("完成");
        borrowButton.setText("删除");
        shelfAdapter.setNewData(borrowBooks);
        refreshSelection();
    }

    /**
     * Restores the normal list and labels and hides favButton.
     */
    private void exitEditMode() {
        favButton.setVisibility(View.GONE);
        editing = false;
        editButton.setText("编辑");
        borrowButton.setText("马上借阅");
        shelfAdapter.setNewData(shelfBooks);
        refreshSelection();
    }

    /**
     * Counts finished chapters across every book of the current list, e.g. two books with 1 and 2
     * finished chapters give 3 and the text "已选（3）本"; the button turns main_color when the count
     * is above zero and hint_color at zero.
     */
    private void refreshSelection() {

        if (editing) {
            // 计算已选择部分
            borrowSelectedCount = 0;
            for (int i = 0; i < borrowBooks.size(); i++) {
                ShelfData shelfData = borrowBooks.get(i);
                List<Chapter> chapters = shelfData.getRecentChapters();
                for (int j = 0; j < chapters.size(); j++) {
                    Chapter chapter = chapters.get(j);
                    if (chapter.isFinished()) {
                        borrowSelectedCount++;
                    }
                }
            }

            if (borrowSelectedCount > 0) {
                borrowButton.setBackgroundColor(getResources().getColor(R.color.main_color));
                // Only edit mode recolors favButton along with the action button.
                favButton.setBackgroundColor(getResources().getColor(R.color.holo_green_light));
            } else {
                borrowButton.setBackgroundColor(getResources().getColor(R.color.hint_color));
                favButton.setBackgroundColor(getResources().getColor(R.color.hint_color));
            }
            sumText.setText("已选（" + borrowSelectedCount + "）本");

        } else {

            // 计算已选择部分
            shelfSelectedCount = 0;
            for (int i = 0; i < shelfBooks.size(); i++) {
                ShelfData shelfData = shelfBooks.get(i);
                List<Chapter> chapters = shelfData.getRecentChapters();
                for (int j = 0; j < chapters.size(); j++) {
                    Chapter chapter = chapters.get(j);
                    if (chapter.isFinished()) {
                        shelfSelectedCount++;
                    }
                }
            }


            if (shelfSelectedCount > 0) {
                borrowButton.setBackgroundColor(getResources().getColor(R.color.main_color));
            } else {
                borrowButton.setBackgroundColor(getResources().getColor(R.color.hint_color));
            }
            sumText.setText("已选（" + shelfSelectedCount + "）本");
        }
    }

    /**
     * Joins the summaries of finished chapters in borrowBooks, each followed by a comma (e.g.
     * "12,15,"); it returns an empty string when none is finished.
     */
    private String borrowSelectedIds() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < borrowBooks.size(); i++) {
            ShelfData shelfData = borrowBooks.get(i);
            List<Chapter> chapters = shelfData.getRecentChapters();
            for (int j = 0; j < chapters.size(); j++) {
                Chapter chapter = chapters.get(j);
                if (chapter.isFinished()) {
                    builder.append(chapter.getSummary()).append(",");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Same walk over shelfBooks; the result serves both as the empty check and as the booksId
     * extra.
     */
    private String shelfSelectedIds() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < shelfBooks.size(); i++) {
            ShelfData shelfData = shelfBooks.get(i);
            List<Chapter> chapters = shelfData.getRecentChapters();
            for (int j = 0; j < chapters.size(); j++) {
                Chapter chapter = chapters.get(j);
                if (chapter.isFinished()) {
                    builder.append(chapter.getSummary()).append(",");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Titles come from getContent in the same order as shelfSelectedIds, so the two lists line up.
     */
    private String selectedTitles() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < shelfBooks.size(); i++) {
            ShelfData shelfData = shelfBooks.get(i);
            List<Chapter> chapters = shelfData.getRecentChapters();
            for (int j = 0; j < chapters.size(); j++) {
                Chapter chapter = chapters.get(j);
                if (chapter.isFinished()) {
                    builder.append(chapter.getContent()).append(",");
                }
            }
        }
        return builder.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_shelf);
        // Views must exist before loading, because the load callbacks touch shelfAdapter and
        // editButton.
        initViews();
        loadCart();
        // Runs alongside loadCart; the two requests do not wait for each other.
        loadBookNum();
        bindListeners();
    }

    /**
     * Fetches the cart's book count and stores it in SharedPrefs under "shoppingmall_num"; with no
     * network it closes the screen like the other loads.
     */
    private void loadBookNum() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
            return;
        }
        // The request is tagged "first" so it can be grouped by that tag in OkHttpUtils.
        OkHttpUtils.post().url("https://api.bookapp.example/index.php?&c=Cart&a=getCartBookNum")
                .params(ApiUrls.commonParams()).addParams("tk", ApiUrls.cartBookNumUrl("")).tag("first").build()
                .execute(new Callback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(Object response, int id) {
                // The cast holds because parseNetworkResponse below turns the body into a
                // JSONObject before onResponse is called.
                JSONObject json = (JSONObject) response;
                if (json.getInteger("errorCode") == 0) {
                    JSONObject jsonObject = json.getJSONObject("data");
                    int bookNum = jsonObject.getInteger("num");
                    SharedPrefs.putInt("shoppingmall_num", bookNum);
                } else {
                    ToastUtils.showToast(json.getString("errorMsg"));
                }
            }

            @Override
            public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException, ProtocolException, StreamResetException {
                // Parsing here runs in the library's response handling, so onResponse receives a
                // ready JSONObject.
                return JSON.parseObject(response.body().string());
            }
        });
    }

    @Override
    public void onRefresh() {
        refreshSelection();
    }

    /**
     * Deletion happens only when the user commits; cancelling leaves the cart untouched.
     */
    public void confirmDelete(final String ids, final boolean keepEditing) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMainText("您确定删除吗...");
        dialog.setCancelText("取消");
        dialog.setCommitText("确定");
        dialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
            @Override
            public void onCommit() {
                deleteBooks(ids, keepEditing);
            }
        });
        dialog.show();

    }

    @Override
    public void onClearExpired(List<Chapter> chapters) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            builder.append(chapter.getSummary()).append(",");
        }

        confirmDelete(builder.toString(), false);
    }
}
