/*
 * Base FragmentActivity with the same top bar, login prompt, StatService reporting and Glide pause
 * and resume as BaseActivity. Its top bar setup differs: initTopBar always looks up the share
 * button and shows it only on request, while initTopBarWithoutShare never touches it. setTitleText
 * writes to the title view that one of those two methods must bind first.
 */
package com.share.book.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.share.book.R;
import com.share.book.activity.LoginActivity;
import com.share.book.utils.AppActivityManager;
import com.share.book.utils.StatusBarUtils;
import com.share.book.view.ConfirmDialog;
import com.share.book.view.LoadingDialog;

/**
 * FragmentActivity counterpart of BaseActivity, with the same onCreate setup and AppActivityManager
 * registration.
 */
public class BaseCompatActivity extends FragmentActivity {
	public TextView titleView;
	public ImageView backButton, shareButton;
	private LoadingDialog loadingDialog = null;
	public Activity activity;

	/**
	 * titleView is bound only by initTopBar or initTopBarWithoutShare, so one of them must run
	 * first.
	 */
	public void setTitleText(String text) {
		titleView.setText(text);
	}

	/**
	 * Same flag handling as in BaseActivity: sets or clears only the translucent-status bit, then
	 * writes the attributes back.
	 */
	@TargetApi(19)
	protected void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Unlike BaseActivity, shareButton is always assigned here, even when it stays hidden.
	 */
	public void initTopBar(boolean share) {
		backButton = (ImageView) findViewById(R.id.top_back);
		titleView = (TextView) findViewById(R.id.top_title);
		shareButton = (ImageView) findViewById(R.id.top_share);
		if (share) {
			shareButton.setVisibility(View.VISIBLE);
		}
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * The cancel text differs from BaseActivity's. Committing opens LoginActivity and leaves this
	 * screen open.
	 */
	protected void showLoginDialog() {
		ConfirmDialog loginDialog = new ConfirmDialog(this);
		loginDialog.setMainText("您还没有登录哦~请先登录...");
		loginDialog.setCancelText("随便看看");
		loginDialog.setCommitText("立即登录");
		loginDialog.setCommitListener(new ConfirmDialog.OnCommitListener() {

			@Override
			public void onCommit() {
				Intent intent = new Intent();
				intent.setClass(activity, LoginActivity.class);
				startActivity(intent);
			}
		});
		loginDialog.show();
	}

	/**
	 * Binds only the back button and the title, leaving shareButton as it was.
	 */
	public void initTopBarWithoutShare() {
		backButton = (ImageView) findViewById(R.id.top_back);
		titleView = (TextView) findViewById(R.id.top_title);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens before activity is assigned. StatusBarUtils receives activity after
		// it is set.
		AppActivityManager.getInstance().addActivity(this);
		activity = this;
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
		}
		StatusBarUtils.applyStatusBarStyle(activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppActivityManager.getInstance().finishActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		Glide.with(this).pauseRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		Glide.with(this).resumeRequests();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
