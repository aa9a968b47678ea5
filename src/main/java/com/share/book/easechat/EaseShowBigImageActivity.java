/*
 * Builds a black full-screen ImageView in code and resolves a file path from the intent. It then
 * decodes that file scaled to the screen and shows it, or shows a default image when nothing can
 * be decoded.
 */
package com.share.book.easechat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.share.book.R;
import com.share.book.activity.base.BaseCompatActivity;
import com.share.book.easechat.util.ImageUtils;

import java.io.File;

/**
 * A chat picture at full screen, from its file (extra uri) or, when that is not on the device,
 * from the message's thumbnail (extras messageId and localUrl). A tap closes it.
 */
public class EaseShowBigImageActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        // FIT_CENTER keeps the whole picture visible at its own aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);

        String path;
        Uri uri = getIntent().getParcelableExtra("uri");
        if (uri != null) {
            // A given uri wins, and only its path part is used, so it is read as a local file.
            path = uri.getPath();
        } else {
            path = getIntent().getStringExtra("localUrl");
            EMMessage message = EMClient.getInstance().chatManager().getMessage(getIntent().getStringExtra("messageId"));
            // The thumbnail is used only when the full file is absent and the chat client still
            // knows the message.
            if (!new File(path).exists() && message != null) {
                path = ((EMImageMessageBody) message.getBody()).thumbnailLocalPath();
            }
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // ImageUtils.decodeScaleImage gets the screen size in pixels as its target. A missing file
        // skips decoding and leaves bitmap null.
        Bitmap bitmap = new File(path).exists() ? ImageUtils.decodeScaleImage(path, metrics.widthPixels, metrics.heightPixels) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Reached both for a missing file and for a file that fails to decode.
            imageView.setImageResource(R.mipmap.item_default);
        }
    }
}
