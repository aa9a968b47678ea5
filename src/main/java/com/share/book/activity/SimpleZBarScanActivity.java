/*
 * Scans EAN-13 barcodes with the camera, looks up each new code, lists the books found and uploads
 * the collected codes in one request. handleResult appends a code to scannedCodes and passes it to
 * a JsBridge lookup bound to MainActivity's web view. The answer comes back as a Message to a
 * Handler, which either shows the book or removes the code again and reports the failure.
 * scannedCodes drives de-duplication and the upload, and scannedTitles drives the scan count and
 * the repeat-scan message. The camera runs between onResume and onPause; put_into_shelf uploads,
 * and on success opens ScanResultActivity and closes this screen.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.model.Chapter;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.ToastUtils;
import com.share.book.webjs.JsBridge;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class SimpleZBarScanActivity extends BaseActivity implements ZBarScannerView.ResultHandler {

    private TextView scanCountText;
    private TextView putIntoShelfButton;
    private LinearLayout resultContainer;
    private LinearLayout bottomLayout;
    private ZBarScannerView scannerView;

    /**
     * Comma-terminated list of every code scanned so far. A code is appended before its lookup
     * and taken out again when the lookup fails.
     */
    private StringBuilder scannedCodes = new StringBuilder();
    /**
     * Keyed by the found book's getUrl value, holding its title; its size is the count on screen,
     * and handleResult looks it up by the raw scanned text.
     */
    private Map<String, String> scannedTitles = new HashMap<>();
    /**
     * The book from the most recent successful lookup.
     */
    private Chapter scannedBook;


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_scanner_zbar);

        initViews();

        bindListeners();


    }

    // 扫描
    private void startScanner() {
        List<BarcodeFormat> formatList = new ArrayList<>();
        // Only EAN-13 barcodes are decoded.
        formatList.add(BarcodeFormat.EAN13);
        scannerView.setAspectTolerance(0.5f);
        scannerView.setAutoFocus(true);
        scannerView.setFormats(formatList);
        scannerView.startCamera();
    }

    private void showBookItem(Chapter scannedBook) {
        // Scanning the same key again replaces the entry, so the count does not grow.
        scannedTitles.put(scannedBook.getUrl(), scannedBook.getContent());
        scanCountText.setText("已扫描" + scannedTitles.size() + "本");

        View view = LayoutInflater.from(activity).inflate(R.layout.item_scan_book, null);
        // Inserted at index 0 so the newest scan sits on top.
        resultContainer.addView(view, 0);

        TextView title = (TextView) view.findViewById(R.id.item_title);
        ImageView cover = (ImageView) view.findViewById(R.id.item_cover);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cover.getLayoutParams();
        // Cover width is a quarter of the screen less 32 px, with a 7:5 height, e.g. a 1080 px
        // screen gives width (1080-32)/4 = 262 and height 262*7/5 = 366.
        layoutParams.width = (DeviceUtils.getScreenWidth(activity) - 32) / 4;
        layoutParams.height = layoutParams.width * 7 / 5;
        cover.setLayoutParams(layoutParams);
        title.setText(scannedBook.getContent());

        com.share.book.utils.ImageLoader.loadImage(activity, scannedBook.getCover(), cover);
    }

    /**
     * 查询isbn获取图书信息
     */
    private void queryBookInfo(final String isbn) {
        showLoading();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // The lookup reports through the bundle keys "hasResult", "bookInfo" and
                // "errIsbn".
                boolean hasResult = bundle.getBoolean("hasResult");
                if (hasResult) {
                    scannedBook = (Chapter) msg.getData().getSerializable("bookInfo");
                    dismissLoading();
                    bottomLayout.setVisibility(View.VISIBLE);
                    try {
                        showBookItem(scannedBook);
                    } catch (Throwable e) { // 显示item的时候报错
                        ToastUtils.makeToast(activity, "扫码出错,请重新扫描" + isbn, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dismissLoading();
                    // The failed code leaves the list, so it is not uploaded and a rescan looks it up again.
                    int at = scannedCodes.indexOf(isbn + ",");
                    // Removes the code together with its trailing comma.
                    scannedCodes.delete(at, at + isbn.length() + 1);
                    // Failures are reported and shown only for codes of length 10 or 13 that start
                    // with "978"; other codes fail without a message.
                    if (!TextUtils.isEmpty(isbn) && (isbn.length() == 13 || isbn.length() == 10) && isbn.startsWith("978")) {
                        reportScanFailure(msg.getData().getString("errIsbn"));
                        ToastUtils.showToast("扫码出错,请重新扫描----"+bundle.getString("errIsbn"));
                    }
                }
            }
        };

        // The lookup depends on MainActivity's static instance and web view.
        JsBridge jsBridge = new JsBridge(MainActivity.instance, MainActivity.getWebView());
        jsBridge.loadIsbn(MainActivity.instance, isbn, handler);
    }

    private void initViews() {
        initTopBar(false);
        setTopTitle("扫描图书封底条形码");
        scanCountText = (TextView) findViewById(R.id.scan_num);
        putIntoShelfButton = (TextView) findViewById(R.id.put_into_shelf);
        resultContainer = (LinearLayout) findViewById(R.id.result_book_layout);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        scannerView = (ZBarScannerView) findViewById(R.id.scanner_view);


    }

    /**
     * 放入书房
     */
    private void uploadToShelf(final String scancodes) {
        // Empty when nothing was scanned or every lookup failed.
        if (TextUtils.isEmpty(scancodes)) {
            ToastUtils.makeToast(activity, "请重新扫描", Toast.LENGTH_SHORT).show();
        } else {
            showLoading();
            OkHttpUtils.post().url("https://api.bookapp.example/index.php?&c=Book&a=addToStorage")
                    .params(ApiUrls.commonParams()).addParams("isbns", scancodes.substring(0, scancodes.length() - 1))
                    .addParams("tk", ApiUrls.addToStorageUrl("&isbns="+scancodes.substring(0, scancodes.length() - 1)))
                    .tag("scanBook").build()
                    .execute(new Callback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    e.printStackTrace();
                    dismissLoading();
                }

                @Override
                public void onResponse(Object response, int id) {
                    dismissLoading();
                    try {
                        JSONObject json = (JSONObject) response;
                        if (json.getInteger("errorCode") == 0) {
                            Intent intent = new Intent();
                            intent.setClass(activity, ScanResultActivity.class);
                            // The extra keeps the full comma-terminated list.
                            intent.putExtra("scan_isbn", scancodes);
                            startActivity(intent);
                            // The scan screen closes once the result screen is started.
                            finish();
                        } else {
                            ToastUtils.makeToast(activity, "扫码出错", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable e) {
                        ToastUtils.makeToast(activity, "放入书房出错", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException, ProtocolException, StreamResetException {
                    // Turns the body into a JSONObject so onResponse can cast it.
                    return JSON.parseObject(response.body().string());
                }
            });
        }
    }

    private void bindListeners() {
        putIntoShelfButton.setOnClickListener(buttonListener);
        // Both the back button and put_into_shelf share buttonListener, which tells them apart by
        // view id.
        backButton.setOnClickListener(buttonListener);
    }

    /**
     * Uploads a failed code without waiting for the outcome; the response is parsed but ignored.
     */
    private void reportScanFailure(final String isbn) {
        OkHttpUtils.post().url("https://api.bookapp.example/index.php?&c=Book&a=scanBookFailUpload")
                .params(ApiUrls.commonParams()).addParams("isbn",isbn)
                .addParams("tk", ApiUrls.scanBookFailUploadUrl("&isbn="+isbn))
                .tag("scanBook").build()
                .execute(new Callback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Object response, int id) {

            }

            @Override
            public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException, ProtocolException, StreamResetException {
                return JSON.parseObject(response.body().string());
            }
        });
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.top_back:
                    finish();
                    break;
                case R.id.put_into_shelf:
                    // Passes the list with its trailing comma; uploadToShelf strips it.
                    uploadToShelf(scannedCodes.toString());
                    break;
            }
        }
    };

    @Override
    public void handleResult(Result rawResult) {
        String text = rawResult.getContents();

        // This is a substring search on the joined string, so any code already in it is not looked
        // up again.
        if (scannedCodes.indexOf(text) == -1) {
            scannedCodes.append(text).append(",");
            queryBookInfo(text);
        } else {

            // A repeat is announced only when a title was stored for that code.
            if (!TextUtils.isEmpty(scannedTitles.get(text))) { // 扫描同一本提示
                ToastUtils.showToast("已添加过" + scannedTitles.get(text));
            }
        }

        // Re-arms the scanner view so it can deliver the next code.
        scannerView.resumeCameraPreview(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the screen is hidden.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result handler is set before the camera starts, so the first decoded code has
        // somewhere to go.
        scannerView.setResultHandler(this);
        startScanner();

    }
}
