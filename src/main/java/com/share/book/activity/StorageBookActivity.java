/*
 * Lists, page by page, the entries the server returns for the bookId intent extra, and shows the
 * cart count with an animation when an entry is added. loadStorageList pages with a cursor held in
 * lastId: "0" asks for the first page, and each response supplies the next cursor plus a have_next
 * flag that drives the adapter's load-more footer. loadCartNum fetches the starting count once,
 * and onAddedToCart, called by the adapter, raises it locally. Both loaders close the activity
 * when offline.
 */
package com.share.book.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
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
import com.share.book.adapter.BorrowStorageAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.view.FlyBubbleView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class StorageBookActivity extends BaseActivity implements
		com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener, BorrowStorageAdapter.AddToCartListener {

	private RecyclerView storageList;
	private BorrowStorageAdapter adapter;
	private View emptyView;
	/**
	 * Paging cursor; "0" means the first page, which replaces the list instead of appending to it.
	 */
	private String lastId = "0";
	/**
	 * Copied from the last response's have_next; onLoadMoreRequested checks it before fetching.
	 */
	private boolean haveNext = false;
	/**
	 * Count shown in cartNumView; set from the server, then raised by one on each onAddedToCart.
	 */
	public int cartNum = 0;

	public TextView cartNumView;

	private void initViews() {
		initTopBar(false);
		setTopTitle("他们有这本书");

		storageList = (RecyclerView) findViewById(R.id.storage_list);
		storageList.setLayoutManager(new LinearLayoutManager(activity));
		cartNumView = (TextView) findViewById(R.id.cart_num);

		adapter = new BorrowStorageAdapter(this);
		adapter.openLoadAnimation(1);
		storageList.setAdapter(adapter);
		// Load-more callbacks come back to onLoadMoreRequested.
		adapter.setOnLoadMoreListener(this, storageList);
		emptyView = getLayoutInflater().inflate(R.layout.empty_view,
				(ViewGroup) storageList.getParent(), false);
		// Tapping the empty view restarts from the first page.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lastId = "0";
				loadStorageList();
			}
		});
	}

	private void bindListeners() {
		findViewById(R.id.layout_shopping).setOnClickListener(
				shoppingClickListener);
	}

	private void loadStorageList() {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			dismissLoading();
			ToastUtils.showToastRes(R.string.no_network);
			finish();
		} else {
			showLoading();
			com.zhy.http.okhttp.OkHttpUtils
					.post()
					.url("https://api.sharebooks.example/index.php?&c=Book&a=storagelist")
					.params(ApiUrls.commonParams())
					.addParams("last_id", lastId)
					.addParams("bookId", getIntent().getStringExtra("bookId"))
					.addParams("tk",
							ApiUrls.storageListUrl("&last_id=" + lastId
									+ "&bookId="
									+ getIntent().getStringExtra("bookId")))
					.build().execute(new StringCallback() {

						@Override
						public void onResponse(String response, int id) {
							JSONObject result;
							try {
								result = JSON.parseObject(response);
								if (result.getInteger("errorCode") == 0) {
									JSONObject dataObj = result
											.getJSONObject("data");
									haveNext = dataObj.getBoolean("have_next");
									// When no further page exists, the footer shows its end state
									// and load-more stops.
									if (haveNext) {
										adapter.setEnableLoadMore(true);
									} else {
										adapter.setEnableLoadMore(false);
										adapter.loadMoreEnd(true);
									}
									adapter.loadMoreComplete();
									// lastId still holds the cursor sent with this request, so "0"
									// marks the first page. A null or empty list then shows
									// emptyView; otherwise the parsed list replaces the data.
									if (lastId.equals("0")) {
										if (BookJsonParser.parseBorrowStatuses(dataObj
												.getJSONArray("list")) == null
												|| BookJsonParser.parseBorrowStatuses(
														dataObj.getJSONArray(
																"list")).size() == 0) {
											adapter.setEmptyView(emptyView);
										} else {
											adapter.setNewData(BookJsonParser
													.parseBorrowStatuses(dataObj
															.getJSONArray("list")));
										}
									} else {
										// Later pages append to what is already shown.
										adapter.addData(BookJsonParser.parseBorrowStatuses(dataObj
												.getJSONArray("list")));
									}
									// The cursor is updated last so the first-page check above
									// sees the value that was sent. For example, after a first
									// page returns last_id "20", the next load sends "20" and
									// appends.
									lastId = dataObj.getString("last_id");
								} else {
									// On a server error the text is toasted, and the list and
									// cursor stay unchanged.
									ToastUtils
											.showToast(result.getString("errorMsg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Runs after success, a server error or unparsable JSON alike.
							dismissLoading();
						}

						@Override
						public void onError(Call call, Exception e, int id) {
							dismissLoading();
						}

					});
		}
	}

	private void loadCartNum() {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			dismissLoading();
			ToastUtils.showToastRes(R.string.no_network);
			finish();
		} else {
			showLoading();
			com.zhy.http.okhttp.OkHttpUtils
					.post()
					.url("https://api.sharebooks.example/index.php?&c=Cart&a=getCartBookNum")
					.params(ApiUrls.commonParams())
					.addParams("tk", ApiUrls.cartBookNumUrl(""))
					.tag("first").build()
					.execute(new com.zhy.http.okhttp.callback.Callback() {

						@Override
						public Object parseNetworkResponse(Response response, int id)
								throws IOException, InterruptedIOException,
								ProtocolException, StreamResetException {
							return JSON.parseObject(response
									.body().string());
						}

						@Override
						public void onError(Call call, Exception e, int id) {
						}

						@Override
						public void onResponse(Object response, int id) {
							JSONObject result = (JSONObject) response;
							if (result.getInteger("errorCode") == 0) {
								JSONObject dataObj = result
										.getJSONObject("data");
								cartNum = dataObj.getInteger("num");
								cartNumView.setText(cartNum + "");
							} else {
								ToastUtils.showToast(result
										.getString("errorMsg"));
							}
						}
					});
		}
	}

	private View.OnClickListener shoppingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			final Intent intent = new Intent();
			switch (view.getId()) {
			case R.id.layout_shopping:
				// Opening the cart needs a signed-in user; otherwise the login dialog is shown.
				if (ShareApplication.currentUser == null) {
					showLoginDialog();
				} else {
					intent.setClass(activity, ShoppingMallActivity.class);
					startActivity(intent);
				}
				break;
			}
		}
	};

	@Override
	public void onAddedToCart(View view, String bookId) {
		// The bubble is added to the window's decor view so it can travel from the tapped view's
		// window position to the cart counter's.
		final FlyBubbleView flyBubbleView = new FlyBubbleView(this);
		final int[] startPoint = new int[2];
		view.getLocationInWindow(startPoint);
		flyBubbleView.setStartPosition(new Point(startPoint[0], startPoint[1]));
		((ViewGroup) getWindow().getDecorView()).addView(flyBubbleView);

		final int[] endPoint = new int[2];
		cartNumView.getLocationInWindow(endPoint);
		flyBubbleView.setEndPosition(new Point(endPoint[0], endPoint[1]));

		flyBubbleView.startFlyAnimation();

		// The count rises at once, but the label shows the new value only after 400 ms.
		cartNum++;
		cartNumView.postDelayed(new Runnable() {

			@Override
			public void run() {
				cartNumView.setText(cartNum + "");
			}
		}, 400);

		// A separate persisted counter is also bumped, for example from 2 to 3, apart from the
		// server count.
		SharedPrefs.putInt(
				"shoppingmall_num",
				SharedPrefs.getInt("shoppingmall_num", 0)
						+ 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_storage);
		// initViews must run first, because both loaders' callbacks use the adapter and
		// cartNumView it creates.
		initViews();
		loadStorageList();
		bindListeners();
		loadCartNum();
	}

	@Override
	public void onLoadMoreRequested() {
		// If another page exists, it is fetched with the stored lastId; otherwise the list is
		// marked finished.
		if (haveNext) {
			loadStorageList();
		} else {
			adapter.loadMoreEnd();
		}
	}
}
