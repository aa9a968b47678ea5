/*
 * Lets the user crop a picture to a square and returns the path of the saved crop. onCreate takes
 * the image path from the saved state or from the "path" extra and sizes the work area to the
 * screen. loadImage then decodes the picture, fits it, re-encodes it and applies its EXIF rotation
 * before handing it to the crop view. Confirm saves the crop to a temp file and finishes with its
 * path; cancel just finishes.
 */
package com.share.book.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.share.book.R;
import com.share.book.activity.base.BaseDialogActivity;
import com.share.book.utils.BitmapUtils;
import com.share.book.utils.DeviceUtils;
import com.share.book.view.cropper.CropImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageCropActivity extends BaseDialogActivity {

	private CropImageView cropImageView;
	private int cropWidth, cropHeight;
	private Bitmap bitmap = null;
	private String imagePath, savedPath;
	private Intent launchIntent, resultIntent;
	private TextView confirmButton,cancelButton;
	private Bitmap croppedBitmap;

	private void initViews() {
		confirmButton = (TextView) findViewById(R.id.tv_ok);
		cancelButton = (TextView) findViewById(R.id.tv_canle);
		cropImageView = (CropImageView)findViewById(R.id.CropImageView);

	}

	private void setListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cropAndReturn();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Fits the bitmap to maxWidth by maxHeight, JPEG-encodes it, lowers the quality in steps of 5
	 * from 99 until the bytes fit 819,200 (100*8*1024), and decodes the result. Smaller images are
	 * scaled up by the lesser factor: 500x400 into 1080x1920 uses min(2.16, 4.8) = 2.16 and gives
	 * 1080x864. Larger images shrink width first and then height, so 2000x1000 becomes 1080x540.
	 * An image equal to one limit and below the other keeps its size.
	 */
	private Bitmap compressBitmap(Bitmap srcBitmap, int maxWidth, int maxHeight) {
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();

		if (width < maxWidth && height < maxHeight) {
			float scaleWidth = (maxWidth * 1.0f) / width;
			float scaleHeight = (maxHeight * 1.0f) / height;
			float scale = (scaleWidth > scaleHeight) ? scaleHeight : scaleWidth;
			width = (int) (width * scale);
			height = (int) (height * scale);
		} else {
			if (width > maxWidth) {
				height = (height * maxWidth) / width;
				width = maxWidth;
			}
			if (height > maxHeight) {
				width = (width * maxHeight) / height;
				height = maxHeight;
			}
		}
		srcBitmap = Bitmap.createScaledBitmap(srcBitmap, width, height, true);
		srcBitmap = BitmapUtils.scaleBitmap(srcBitmap, width, height);
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int orgQuality = 99;
		srcBitmap.compress(Bitmap.CompressFormat.JPEG, orgQuality, os);

//取最大限制
		int maxSize = 100 * 8 * 1024;
		byte[] imageArr = os.toByteArray();
		// Each pass clears the stream so that only the new, lower-quality encoding is measured.
		while (imageArr.length > maxSize) {
			os.reset();
			orgQuality -= 5;
			srcBitmap.compress(Bitmap.CompressFormat.JPEG, orgQuality, os);
			imageArr = os.toByteArray();
		}
		ByteArrayInputStream is = new ByteArrayInputStream(imageArr);
		return BitmapFactory.decodeStream(is, null, null);
	}


	private void loadImage() {
		if (imagePath != null) {
			// The screen's pixel count is passed to decodeSampledBitmap as the decode size limit.
			final int GL_MAX_TEXTURE_SIZE = cropWidth * cropHeight;
			bitmap = BitmapUtils.decodeSampledBitmap(imagePath, GL_MAX_TEXTURE_SIZE);

		}
		if (bitmap != null) {
			bitmap = compressBitmap(bitmap, cropWidth, cropHeight);
			// Rotation is read from the source file's EXIF data, not from the decoded bitmap, and
			// is applied after scaling.
			int angle = readExifOrientation(imagePath);
			bitmap = rotateBitmap(angle, bitmap);

			cropImageView.setImageBitmap(bitmap);

		}
		// The 1:1 ratio is set even when no bitmap was loaded.
		cropImageView.setAspectRatio(1, 1);
	}

	/**
	 * 读取照片exif信息中的旋转角度
	 *
	 * @param path 照片路径
	 * @return角度
	 */
	public int readExifOrientation(String path) {
		// Stays 0 when the file has no readable EXIF data or when its orientation tag is anything
		// other than the three plain rotations, such as a mirrored value.
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (exif != null) {
			// 读取图片中相机方向信息
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		}
		return degree;
	}

	//旋转Bitmap
	public Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		//旋转图片 动作
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		return Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}


	/**
	 * Any failure while cropping or saving shows a toast and leaves the screen open, so the user
	 * can try again or cancel.
	 */
	public void cropAndReturn() {
		try {

				croppedBitmap = cropImageView.getCroppedImage();
				savedPath = BitmapUtils.saveBitmapToTemp(croppedBitmap);
				resultIntent = new Intent();

				resultIntent.putExtra("save_image_path", savedPath);
				setResult(RESULT_OK, resultIntent);
				finish();

		} catch (Exception e) {
			showErrorTip();
			e.printStackTrace();
		}
	}

	private void showErrorTip() {
		com.share.book.utils.ToastUtils.showToast("图片裁剪失败");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result pair 2 and 3 is handled: the path of the last saved crop is added as
		// "path" and returned with result code 20. The activity closes even when data is null.
		if (requestCode == 2 && resultCode == 3) {
			if (data != null) {
				data.putExtra("path", savedPath);
				setResult(20, data);
			}
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_crop);

		cropWidth = DeviceUtils.getScreenWidth(activity);
		cropHeight = DeviceUtils.getScreenHeight(activity);


		launchIntent = getIntent();
		// A recreated activity restores the path stored in onSaveInstanceState instead of
		// re-reading the launch extra.
		if (savedInstanceState == null) {
			imagePath = launchIntent.getStringExtra("path");
		} else {
			imagePath = savedInstanceState.getString("path");
		}
		initViews();
		setListeners();
		loadImage();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees the loaded bitmap's pixels; the isRecycled check keeps it from being recycled
		// twice.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("path", imagePath);
	}
}
