/*
 * Shows a full-screen welcome page, optionally with an ad image, and then opens MainActivity.
 * onCreate asks loadWelcome for ad data, either from the network or from the welcome.json copy
 * saved on an earlier run, and applyAd turns that data into adInfo and loads its picture. Every
 * path out goes through scheduleEnter, which keeps one Timer and replaces it on each call, so the
 * most recent delay wins. onResume, a skip tap and applyAd all set that delay. Ad taps open
 * another screen and cancel the timer, and the next onResume restarts it with a shorter delay.
 */
package com.share.book.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.request.target.SimpleTarget;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.model.BookTexts;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.FileUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

/**
 * 启动页
 * 
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Milliseconds between the ad image being ready and it appearing with the skip button; also
	 * the delay before entering when the image arrives as null.
	 */
	private int fallbackDelay = 1500;
	/**
	 * Milliseconds before entering the main screen, set on the first onResume.
	 */
	private int splashDelay = 5000;
	private Timer timer;
	/**
	 * Ad read from the response's "data" object; its author, title, cover and summary fields carry
	 * the server's type, id, pic and name values.
	 */
	private BookTexts adInfo;
	/**
	 * Lets onResume tell the first showing apart from a return after an ad tap.
	 */
	private boolean firstResume = true;

	private void loadWelcome() {
		// Offline, the last saved response stands in for the server; with no saved file nothing is
		// applied and the onResume timer alone leads on.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			String welcomeJson = FileUtils.readOfflineData("welcome.json");
			if (!TextUtils.isEmpty(welcomeJson)) {
				JSONObject welcomeObj = JSON.parseObject(welcomeJson);
				// This runs inside onCreate, before onResume, so any delay applyAd sets here is
				// replaced by the splashDelay that onResume schedules.
				applyAd(welcomeObj);
			}
		} else {
			com.zhy.http.okhttp.OkHttpUtils.post()
					.url("https://api.sharebooks.example/index.php?&c=Index&a=ad")
					.params(ApiUrls.commonParams())
					.tag("welcome")
					.build()
					.execute(new com.zhy.http.okhttp.callback.Callback() {

						@Override
						public void onAfter(int id) {
							super.onAfter(id);
						}

						// A failed request leaves the timer from onResume as the only way forward.
						@Override
						public void onError(Call call, Exception e, int id) {
						}

						@Override
						public void onResponse(Object response, int id) {
							JSONObject jsonObject = (JSONObject) response;
							applyAd(jsonObject);
							// The response is written to disk off the main thread so the next
							// offline start can reuse it.
							new Thread(new Runnable() {

								@Override
								public void run() {
									FileUtils.saveOfflineData("welcome.json",
											String.valueOf(jsonObject));
								}
							}).start();

						}

						@Override
						public Object parseNetworkResponse(Response response, int id)
								throws IOException, InterruptedIOException,
								ProtocolException, StreamResetException {
							// Parses the body into a JSONObject, which onResponse then receives as
							// its Object argument.
							return JSON.parseObject(response
									.body().string());
						}
					});
		}
	}

	/**
	 * Synchronized because click handlers, network callbacks and onResume all call it. Cancelling
	 * and purging the old Timer first keeps at most one entry task pending, so a call with delay 0
	 * overrides a pending 5000 ms one.
	 */
	private synchronized void scheduleEnter(long delay) {
		if (timer != null) {
			try {
				timer.cancel();
				timer.purge();
				timer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				final int oldcode = SharedPrefs.getInt("version_code", 0);

				final Intent intent = new Intent();
				intent.setClass(SplashActivity.this, MainActivity.class);
				// Records the running app's version code before leaving, then starts MainActivity
				// and finishes so that back does not return here.
				SharedPrefs.putInt("version_code",
						ShareApplication.versionCode);
				startActivity(intent);
				SplashActivity.this.finish();
			}
		}, delay);
	}

	private void applyAd(JSONObject jsonObject) {
		// A null object enters at once. An object whose errorCode is missing or not 0 is ignored,
		// and the onResume timer decides.
		if (jsonObject == null || Integer.valueOf(0).equals(jsonObject.getInteger("errorCode"))) {
			if (jsonObject == null) {
				scheduleEnter(0);
			} else {
				JSONObject adObj = jsonObject.getJSONObject("data");
				adInfo = new BookTexts();
				adInfo.setAuthor(adObj.getString("type"));
				adInfo.setTitle(adObj.getString("id"));
				adInfo.setCover(adObj.getString("pic"));
				adInfo.setSummary(adObj.getString("name"));

				// Type "-1" skips the image and enters after 3000 ms, unless a later scheduleEnter
				// call replaces that delay.
				if ("-1".equals(adInfo.getAuthor())) {
					scheduleEnter(3000);
				} else {
					String imageUrl = adInfo.getCover();
					// The target asks for the image at the screen's width and height.
					final SimpleTarget target = new SimpleTarget(
							DeviceUtils.getScreenWidth(this),
							DeviceUtils.getScreenHeight(this)) {
						@Override
						public void onResourceReady(Object resource,
								com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
							final Bitmap bitmap = (Bitmap) resource;
							if (bitmap != null) {
								// With fallbackDelay at 1500, an image ready 800 ms after onResume
								// appears around 2300 ms, before the 5000 ms entry timer fires.
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										((ImageView) findViewById(R.id.img_welcome)).setImageBitmap(bitmap);
										findViewById(R.id.bt_skip).setVisibility(
												View.VISIBLE);
									}
								}, fallbackDelay);
							} else {
								// 加载失败,页面跳转
								scheduleEnter(fallbackDelay);
							}
						}

					};
					ImageLoader.loadImageTarget(getApplicationContext(),
							imageUrl, target);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_start);
		// The skip button and the ad image share one listener that switches on the view id.
		findViewById(R.id.bt_skip).setOnClickListener(clickListener);
		findViewById(R.id.img_welcome).setOnClickListener(clickListener);
		loadWelcome();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any pending entry so a destroyed splash never starts MainActivity.
		if (timer != null) {
			try {
				timer.cancel();
				timer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.bt_skip:
				// Skip replaces any pending timer with an immediate entry.
				scheduleEnter(0);
				break;
			case R.id.img_welcome:
				// Taps count only once adInfo is set and its id value is not empty. Each type
				// below then removes the image listener, so the ad reacts to one tap at most.
				if (adInfo != null && !"".equals(adInfo.getTitle())) {
					// Type "1" only disables further taps; the entry timer keeps running.
					if ("1".equals(adInfo.getAuthor())){
						findViewById(R.id.img_welcome).setOnClickListener(null);
					} else if ("2".equals(adInfo.getAuthor())) {
						// Types "2", "4" and "5" open WebPageActivity, BookDetail or
						// BookSheetDetailActivity with the id as an extra and cancel the timer so
						// the splash waits. Coming back triggers onResume, which enters after 1000
						// ms.
						final Intent intent = new Intent();
						intent.setClass(activity, WebPageActivity.class);
						intent.putExtra("url", adInfo.getTitle());
						startActivity(intent);
						if (timer != null) {
							try {
								timer.cancel();
								timer.purge();
								timer = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						findViewById(R.id.img_welcome).setOnClickListener(null);
					} else if ("3".equals(adInfo.getAuthor())) {
						try {
							// Type "3" hands the id as a URI to whatever app can view it. If
							// parsing or starting throws, the cancel is skipped and the timer
							// keeps running.
							final Uri uri = Uri.parse(adInfo.getTitle());// 解析URI
							final Intent it = new Intent(Intent.ACTION_VIEW, uri);// 建立一个新的viewIntent
							startActivity(it);// 跳转
							if (timer != null) {
								try {
									timer.cancel();
									timer.purge();
									timer = null;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						findViewById(R.id.img_welcome).setOnClickListener(null);
					} else if ("4".equals(adInfo.getAuthor())) {
						final Intent intent = new Intent();
						intent.setClass(activity, BookDetail.class);
						intent.putExtra("bookId", adInfo.getTitle());
						startActivity(intent);
						if (timer != null) {
							try {
								timer.cancel();
								timer.purge();
								timer = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						findViewById(R.id.img_welcome).setOnClickListener(null);
					} else if ("5".equals(adInfo.getAuthor())) {
						final Intent intent = new Intent();
						intent.setClass(activity, BookSheetDetailActivity.class);
						intent.putExtra("sheet_id", adInfo.getTitle());
						startActivity(intent);
						if (timer != null) {
							try {
								timer.cancel();
								timer.purge();
								timer = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						findViewById(R.id.img_welcome).setOnClickListener(null);
					} else {
						// Any other type just disables taps.
						findViewById(R.id.img_welcome).setOnClickListener(null);
					}
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The first resume waits splashDelay, 5000 ms; later resumes, such as returning from an ad
		// screen, wait 1000 ms.
		if (firstResume) {
			this.scheduleEnter(splashDelay);
			firstResume = false;
		} else {
			this.scheduleEnter(1000);
		}
	}
}
