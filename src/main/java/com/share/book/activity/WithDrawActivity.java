/*
 * Collects a withdrawal amount and card-holder details, lets the user pick the issuing bank from a
 * popup list, checks the inputs in a fixed order and posts them to a withdrawal endpoint. onCreate
 * runs initViews, which binds the fields and builds the popup, before setListeners wires one
 * shared click listener. The popup's adapter calls back onItemClick, which closes the popup and
 * fills the bank text that submitWithdraw later reads. submitWithdraw stops at the first failed
 * check with a toast. Otherwise it shows the loading dialog, and the response handler closes the
 * screen when errorCode is 0 or shows errorMsg.
 */
package com.share.book.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.SimpleBankAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 余额提现
 */
public class WithDrawActivity extends BaseActivity implements
		SimpleBankAdapter.OnItemClickListener {
	private EditText moneyInput;
	private EditText cardNoInput;
	private EditText nameInput;
	private EditText idInput;
	private EditText phoneInput;
	private TextView bankNameView;
	private PopupWindow bankPopup;
	/**
	 * Copied into bankList when the popup is built, so this order is the order shown in the list.
	 */
	private String[] bankNames = { "招商银行", "工商银行", "建设银行", "中国银行", "北京银行",
			"农业银行", "民生银行", "兴业银行", "平安银行", "交通银行", "中信银行", "光大银行",
			"华夏银行", "广发银行", "浦发银行" };
	private List<String> bankList = new ArrayList<>();
	SimpleBankAdapter bankAdapter;
	RecyclerView bankRecyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_money);
		// Must run before setListeners, which calls cardNoInput.setCursorVisible and would find
		// the field still unassigned.
		initViews();
		setListeners();
	}

	private void setListeners() {
		cardNoInput.setCursorVisible(true);
		findViewById(R.id.submit).setOnClickListener(clickListener);
		findViewById(R.id.withdraw_money).setOnClickListener(clickListener);
		findViewById(R.id.user_card_no).setOnClickListener(clickListener);
		findViewById(R.id.user_card_bank).setOnClickListener(clickListener);
		findViewById(R.id.user_name).setOnClickListener(clickListener);
		findViewById(R.id.user_id).setOnClickListener(clickListener);
		findViewById(R.id.user_phone).setOnClickListener(clickListener);
	}

	private void initViews() {
		initTopBar(false);
		setTopTitle("提现");
		moneyInput = (EditText) findViewById(R.id.withdraw_money);
		cardNoInput = (EditText) findViewById(R.id.user_card_no);
		bankNameView = (TextView) findViewById(R.id.user_card_bank);
		nameInput = (EditText) findViewById(R.id.user_name);
		idInput = (EditText) findViewById(R.id.user_id);
		phoneInput = (EditText) findViewById(R.id.user_phone);
		initBankPopup();
	}

	private void initBankPopup() {
		View view = LayoutInflater.from(activity).inflate(R.layout.common_list,
				null);
		bankPopup = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bankPopup.setFocusable(true);
		// A non-null background, here fully transparent, together with setOutsideTouchable lets a
		// tap outside the popup dismiss it.
		bankPopup.setBackgroundDrawable(new ColorDrawable(0x00));
		bankPopup.setOutsideTouchable(true);

		bankAdapter = new SimpleBankAdapter(this);
		bankRecyclerView = (RecyclerView) view.findViewById(R.id.common_list);
		bankRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
		bankRecyclerView.setAdapter(bankAdapter);

		// initBankPopup is reached only through initViews in onCreate, so bankList is filled once
		// and holds no duplicates.
		for (int i = 0; i < bankNames.length; i++) {
			bankList.add(bankNames[i]);
		}
		bankAdapter.setNewData(bankList);
		bankPopup.update();
	}

	private void submitWithdraw() {
		// The network check comes before any field check, so without a network nothing is
		// validated.
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtils.showToastRes(R.string.no_network);
			return;
		}
		// A lone "." is rejected here so that the Float.parseFloat calls below are not reached
		// with it.
		if (TextUtils.isEmpty(moneyInput.getText().toString()) || ".".equals(moneyInput.getText().toString())) {
			ToastUtils.showToast("请输入提现金额");
			return;
		} else if (Float.parseFloat(moneyInput.getText().toString()) < 100) {
			// The bound is inclusive: "100" passes this check, "99.9" stops here.
			ToastUtils.showToast("提现金额最少100元哦！");
			return;
		} else if (getIntent().getFloatExtra("my_balance", 0) < Float
				.parseFloat(moneyInput.getText().toString())) {
			// The balance is the float extra "my_balance", defaulting to 0 when absent. With
			// balance 150, an amount of 200 stops here and 120 passes. Without the extra, every
			// amount of 100 or more stops here.
			ToastUtils.showToast("提现金额超过账户余额！");
			return;
		} else if (TextUtils.isEmpty(cardNoInput.getText().toString())) {
			// This and the remaining checks only test for empty text, not for format.
			ToastUtils.showToast("请输入银行卡号");
			return;
		} else if (TextUtils.isEmpty(bankNameView.getText().toString())) {
			ToastUtils.showToast("请选择开户行");
			return;
		} else if (TextUtils.isEmpty(nameInput.getText().toString())) {
			ToastUtils.showToast("请输入持卡人姓名");
			return;
		} else if (TextUtils.isEmpty(idInput.getText().toString())) {
			ToastUtils.showToast("请输入持卡人身份证号");
			return;
		} else if (TextUtils.isEmpty(phoneInput.getText().toString())) {
			ToastUtils.showToast("请输入银行预留手机号");
			return;
		} else {
			// Each callback path below calls dismissLoading, so the dialog shown here is closed
			// whether the request fails or answers.
			showLoading();
			// Every field is sent as its own parameter on top of ApiUrls.commonParams(). "tk" is
			// produced by ApiUrls.applyForWithDrawUrl from a query-style string of the same six
			// values in this fixed order, such as "&money=200&bank_card=...".
			OkHttpUtils.post()
					.url("https://withdraw-service.example/index.php?&c=Index&a=applyForWithDraw")
					.params(ApiUrls.commonParams())
					.addParams("money", moneyInput.getText().toString())
					.addParams("bank_card", cardNoInput.getText().toString())
					.addParams("bank_name", bankNameView.getText().toString())
					.addParams("real_name", nameInput.getText().toString())
					.addParams("id_card", idInput.getText().toString())
					.addParams("phone", phoneInput.getText().toString())
					.addParams("tk",
							ApiUrls.applyForWithDrawUrl("&money="
									+ moneyInput.getText().toString()
									+ "&bank_card="
									+ cardNoInput.getText().toString()
									+ "&bank_name="
									+ bankNameView.getText().toString()
									+ "&real_name="
									+ nameInput.getText().toString()
									+ "&id_card="
									+ idInput.getText().toString()
									+ "&phone="
									+ phoneInput.getText().toString())).build()
					.execute(new StringCallback() {

						@Override
						public void onError(Call call, Exception e, int id) {
							// On a transport error only the dialog is closed, and the form stays
							// as filled in.
							dismissLoading();
						}

						@Override
						public void onResponse(String resp, int id) {
							try {
								JSONObject object = JSONObject.parseObject(resp);
								// errorCode 0 is success and closes this screen. Any other code
								// shows the server's errorMsg and keeps the form.
								if (object.getInteger("errorCode").intValue() == 0) {
									ToastUtils.showToast("提交成功");
									finish();
								} else {
									ToastUtils.showToast(object
											.getString("errorMsg"));
								}
							} catch (JSONException e) {
								// Unparseable JSON is only logged, and execution falls through to
								// dismissLoading below.
								e.printStackTrace();
							}
							dismissLoading();
						}
					});
		}
	}

	/**
	 * A click on an input field only turns its cursor on. A click on the bank view opens the list
	 * popup, and a click on submit runs submitWithdraw.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.submit:
				submitWithdraw();
				break;
			case R.id.withdraw_money:
				moneyInput.setCursorVisible(true);
				break;
			case R.id.user_card_no:
				cardNoInput.setCursorVisible(true);
				break;
			case R.id.user_card_bank:
				// Anchored to the window's decor view and centered, with no offset.
				bankPopup.showAtLocation(activity.getWindow().getDecorView(),
						Gravity.CENTER, 0, 0);
				break;
			case R.id.user_name:
				nameInput.setCursorVisible(true);
				break;
			case R.id.user_id:
				idInput.setCursorVisible(true);
				break;
			case R.id.user_phone:
				phoneInput.setCursorVisible(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(String bankName) {
		bankPopup.dismiss();
		bankNameView.setText(bankName);
	}
}
