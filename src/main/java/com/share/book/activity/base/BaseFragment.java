package com.share.book.activity.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.a.j;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.mobstat.i;
import com.share.book.R;
import com.share.book.activity.LoginActivity;
import com.share.book.utils.StatusBarUtils;
import com.share.book.view.ConfirmDialog;
import com.share.book.view.LoadingDialog;

/**
 * Fragment基类,封装了通用的方法
 * 
 *
 */
public class BaseFragment extends j {

	protected LoadingDialog loadingDialog = null;
	private boolean viewCreated;
	public Context context;

	/**
	 * Does nothing until context is set in d(Bundle), so calls made before then show no dialog.
	 */
	public void showLoading() {
		if (context != null) {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(context,
						R.style.loading_dialog);
			}
			loadingDialog.show();
		}
	}

	protected void showLoginDialog() {
		ConfirmDialog logoutDialog = new ConfirmDialog(d());
		logoutDialog.setMainText("您还没有登录哦~请先登录...");
		logoutDialog.setCancelText("随便看看");
		logoutDialog.setCommitText("立即登录");
		logoutDialog.setCommitListener(new ConfirmDialog.OnCommitListener() {

			@Override
			public void onCommit() {
				Intent intent = new Intent();
				intent.setClass(d(), LoginActivity.class);
				a(intent);
			}
		});
		logoutDialog.show();
	}

	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		this.viewCreated = true;
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
		}
		StatusBarUtils.applyStatusBarStyle(d());
		// The only place context is assigned.
		this.context = d();
	}

	/**
	 * Same flag handling as BaseActivity, but applied to the window of d().
	 */
	@TargetApi(19)
	protected void setTranslucentStatus(boolean on) {
		Window win = d().getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void n() {
		super.n();
		// Every subclass passes the same "details_fragment" tag. The call in o() uses that same
		// tag.
		i.a(d(), "details_fragment");
	}

	@Override
	public void o() {
		super.o();
		i.b(d(), "details_fragment");
	}

	@Override
	public void p() {
		super.p();
	}

	@Override
	public void r() {
		super.r();
	}
}
