/*
 * Shows a page in a WebView: either a remote URL from the "url" extra, or one of four bundled HTML
 * pages chosen by service_type when is_from_local is set. The three extras are saved in
 * onSaveInstanceState and read back from the bundle on recreation. JavaScript is on, and the page
 * title becomes the top bar title. A finished load dismisses the loading indicator and calls the
 * page's appWebViewHasReady function. Downloads go to an outside app, and back steps through the
 * WebView history first.
 */
package com.share.book.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.share.book.R;
import com.share.book.activity.base.BaseActivity;

public class WebPageActivity extends BaseActivity {

	private WebView webView;
	private String url;
	public boolean isFromLocal = false;
	private int serviceType = 0;// 0表示主人义务，1表示访客义务，2表示关于我们，3表示常见问题

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		// A fresh start reads the intent, while a recreation reads the values stored by
		// onSaveInstanceState, so both must use the same keys.
		if (null == savedInstanceState) {
			this.url = getIntent().getStringExtra("url");
			serviceType = getIntent().getIntExtra("service_type", 0);
			isFromLocal = getIntent().getBooleanExtra("is_from_local", false);
		} else {
			this.url = savedInstanceState.getString("url");
			serviceType = savedInstanceState.getInt("service_type");
			isFromLocal = savedInstanceState.getBoolean("is_from_local");
		}
		initTopBar(false);
		showLoading();
		webView = (WebView) findViewById(R.id.webView);
		
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		// Registers a JsBridge under the name "shareApi" for page scripts.
		webView.addJavascriptInterface(new JsBridge(this), "shareApi");
		if (isFromLocal) {
			// Only values 0 to 3 load a bundled page; any other serviceType loads nothing.
			switch (serviceType) {
			case 0:
				webView.loadUrl("file:///android_asset/host_rule.html");
				break;
			case 1:
				webView.loadUrl("file:///android_asset/guest_rule.html");
				break;
			case 2:
				webView.loadUrl("file:///android_asset/about_us.html");
				break;
			case 3:
				webView.loadUrl("file:///android_asset/problem.html");
				break;
			}
		} else {
			webView.loadUrl(url);
		}
		
			webView.setWebChromeClient(new WebChromeClient() {

				public void onProgressChanged(WebView view, int progress) {
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					((TextView) findViewById(R.id.top_title)).setText(title);
				}
			});

			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					dismissLoading();
					// Runs after every finished page, telling the page's script that the app side
					// is ready.
					webView.loadUrl(String.format("javascript:appWebViewHasReady()"));
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!url.startsWith("http")) {
						if (url.startsWith("https")) {

						}
					}
					// Returning false lets the WebView load every link itself.
					return false;
				}
			});

			webView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {

					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// The download URL is opened in whichever app handles it, in its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != webView) {
			webView.destroy();
			webView.destroyDrawingCache();
		}
	}
	
	public class JsBridge {
		
		/**
		 * Holds the hosting activity; the class declares no methods of its own.
		 */
		Activity activity;
		
		JsBridge(Activity activity) {
			this.activity = activity;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first and leaves the activity only when no earlier page
		// remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putInt("service_type", serviceType);
		outState.putBoolean("is_from_local", isFromLocal);
	}
}
