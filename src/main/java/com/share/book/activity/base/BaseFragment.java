/*
 * Fragment base that styles the host activity's status bar in onCreate and keeps the host as
 * context for a lazily created loading dialog. It also offers a login prompt and reports the page
 * to StatService as "details_fragment", starting it in onResume and ending it in onPause.
 */
package com.share.book.activity.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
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
public class BaseFragment extends Fragment {

	protected LoadingDialog loadingDialog = null;
	private boolean viewCreated;
	public Context context;

	/**
	 * Does nothing until context is set in onCreate(Bundle), so calls made before then show no dialog.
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

	/**
	 * Uses getActivity() at call time, not the stored context, for both the dialog and the login
	 * Intent.
	 */
	protected void showLoginDialog() {
		ConfirmDialog loginDialog = new ConfirmDialog(getActivity());
		loginDialog.setMainText("您还没有登录哦~请先登录...");
		loginDialog.setCancelText("随便看看");
		loginDialog.setCommitText("立即登录");
		loginDialog.setCommitListener(new ConfirmDialog.OnCommitListener() {

			@Override
			public void onCommit() {
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
		loginDialog.show();
	}

	/**
	 * Does nothing if showLoading never built the dialog.
	 */
	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.viewCreated = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag and status bar style go to the host activity's window, read through
		// getActivity() at this point.
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
		}
		StatusBarUtils.applyStatusBarStyle(getActivity());
		// Set last, so showLoading does nothing until onCreate has finished.
		this.context = getActivity();
	}

	/**
	 * Same flag handling as BaseActivity, but applied to the window of getActivity().
	 */
	@TargetApi(19)
	protected void setTranslucentStatus(boolean on) {
		Window win = getActivity().getWindow();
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
	public void onResume() {
		super.onResume();
		// Every subclass passes the same "details_fragment" tag. The call in onPause() uses that same
		// tag.
		StatService.onPageStart(getActivity(), "details_fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "details_fragment");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
