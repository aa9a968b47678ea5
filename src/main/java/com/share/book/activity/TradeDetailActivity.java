/*
 * Shows one trade, fetched from the server by the trade_id intent extra. A successful response
 * carries a "trade" object, whose id, amount, time, type text and state text fill the labels, and
 * an "obj" object whose name and picture describe the item.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import okhttp3.Call;

/**
 * 交易详情
 */
public class TradeDetailActivity extends BaseActivity {


	private void initViews() {
		initTopBar(false);
		setTopTitle("交易详情");
	}
	
	private void loadTradeDetail() {
		// Offline, the screen closes with a toast instead of requesting.
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			dismissLoading();
			ToastUtils.showToastRes(R.string.no_network);
			finish();
		} else {
			showLoading();
			com.zhy.http.okhttp.OkHttpUtils
					.post()
					.url("https://api.sharebooks.example/index.php?&c=Trade&a=tradeDetail")
					.params(ApiUrls.commonParams())
					.addParams("trade_id",
							getIntent().getStringExtra("trade_id"))
					.addParams("tk", ApiUrls.tradeDetailUrl("&trade_id=" + getIntent().getStringExtra("trade_id")))
					.build()
					.execute(new StringCallback() {

						@Override
						public void onResponse(String response, int id) {
							JSONObject result;
							try {
								result = JSON.parseObject(response);
								// Any errorCode other than 0 shows the server's errorMsg and
								// leaves the labels unfilled.
								if (result.getInteger("errorCode") == 0) {
									JSONObject dataObj = result
											.getJSONObject("data");
									JSONObject tradeObj = dataObj.getJSONObject("trade");
									JSONObject itemObj = dataObj.getJSONObject("obj");
									((TextView)findViewById(R.id.trade_id)).setText(tradeObj.getString("trade_id"));
									((TextView)findViewById(R.id.trade_fee)).setText(tradeObj.getString("money"));
									((TextView)findViewById(R.id.trade_time)).setText(tradeObj.getString("create_time"));
									((TextView)findViewById(R.id.trade_intro)).setText(tradeObj.getString("trade_type_str"));
									((TextView)findViewById(R.id.trade_name)).setText(itemObj.getString("name"));
									((TextView)findViewById(R.id.trade_type)).setText(tradeObj.getString("trade_state_str"));
									// The cover picture is loaded into trade_cover after the text
									// fields are set.
									ImageLoader
									.loadImage(
											TradeDetailActivity.this.activity,
											itemObj.getString("pic"),
											(ImageView) findViewById(R.id.trade_cover));
								} else {
									ToastUtils
											.showToast(result.getString("errorMsg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The loading indicator is dismissed whether parsing succeeded or
							// threw JSONException; onError does the same.
							dismissLoading();
						}

						@Override
						public void onError(Call call, Exception e, int id) {
							dismissLoading();
						}

					});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_detail);
		initViews();
		// initViews sets up the top bar before the request, so the title is in place while
		// loading.
		loadTradeDetail();
	}
}
