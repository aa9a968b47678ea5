/*
 * Base for dialog-style screens. Unlike the other bases, it applies no status bar styling and has
 * only dismissLoading for the dialog.
 */
package com.share.book.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.share.book.utils.AppActivityManager;
import com.share.book.view.LoadingDialog;

public class BaseDialogActivity extends FragmentActivity {
	public LoadingDialog loadingDialog = null;

	public Activity activity;

	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate and before any subclass code, which must call setContentView
		// only after super.onCreate for the no-title feature to apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppActivityManager.getInstance().addActivity(this);
		activity = this;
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
		// Any exception from pausing Glide is swallowed, so onPause always returns normally.
		try {
			Glide.with(this).pauseRequests();
		} catch (Exception e) {
		}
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
