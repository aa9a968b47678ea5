/*
 * Base screen class that sets up the shared top bar, a lazily created loading dialog and a login
 * prompt. onPause and onResume pause and resume Glide image loading and report the screen to
 * StatService. onDestroy removes the instance from AppActivityManager, after super.onDestroy.
 */
package com.share.book.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
 * Base for plain activities. onCreate sets activity, registers the instance with AppActivityManager
 * and styles the status bar.
 */
public class BaseActivity extends Activity {
	public TextView titleView;
	public ImageView backButton, shareButton;
	private LoadingDialog loadingDialog = null;
	/**
	 * Assigned in onCreate. showLoading and the login dialog's commit handler use it as their
	 * Context.
	 */
	protected Activity activity;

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
	 * shareButton is looked up and shown only when share is true, so otherwise it stays null. The
	 * back button always finishes the activity.
	 */
	public void initTopBar(boolean share) {
		backButton = (ImageView) findViewById(R.id.top_back);
		titleView = (TextView) findViewById(R.id.top_title);
		if (share) {
			shareButton = (ImageView) findViewById(R.id.top_share);
			shareButton.setVisibility(View.VISIBLE);
		}
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setTopTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * The dialog is built on the first call and reused after that, so repeated calls show the same
	 * instance.
	 */
	public void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(activity,
					R.style.loading_dialog);
		}
		loadingDialog.show();

	}

	/**
	 * Does nothing if showLoading was never called.
	 */
	public void dismissLoading() {

		if (loadingDialog != null)
			loadingDialog.dismiss();

	}

	/**
	 * Builds a new dialog on each call. Committing starts LoginActivity without finishing the
	 * current screen.
	 */
	protected void showLoginDialog() {
		ConfirmDialog loginDialog = new ConfirmDialog(this);
		loginDialog.setMainText("您还没有登录哦~请先登录...");
		loginDialog.setCancelText("我再看看");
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		AppActivityManager.getInstance().addActivity(this);
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
		}
		// Runs after the translucent flag is set, on any API level.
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
		Glide.with(this).resumeRequests();
		StatService.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
