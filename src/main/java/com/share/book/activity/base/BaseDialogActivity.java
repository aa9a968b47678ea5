package com.share.book.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.baidu.mobstat.i;
import com.bumptech.glide.g_2;
import com.share.book.utils.ActivityManager2;
import com.share.book.view.LoadingDialog;

/**
 * Unlike the other bases, it does not style the status bar.
 */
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
		// Window features must be requested before content is set. A subclass must call
		// super.onCreate before its own setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityManager2.getInstance().addActivity(this);
		activity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager2.getInstance().finishActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		i.b(this);
		// Any exception from this call is swallowed so onPause always finishes.
		try {
			g_2.a(this).b();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		i.a(this);
		g_2.a(this).c();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
