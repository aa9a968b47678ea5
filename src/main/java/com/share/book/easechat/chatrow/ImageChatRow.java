/*
 * Shows an image message as a scaled thumbnail with the sender's avatar and opens a full-size
 * viewer on tap. Received images show a placeholder and register a receive callback while the
 * thumbnail is pending or downloading; otherwise they decode a local thumbnail. Sent images decode
 * the thumbnail derived from their local file and then hand status display to the base class.
 * loadImage checks the in-memory ImageCache first and otherwise decodes on a parallel background
 * task, storing the result under the requested path.
 */
package com.share.book.easechat.chatrow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.easechat.EaseShowBigImageActivity;
import com.share.book.easechat.cache.ImageCache;
import com.share.book.easechat.util.ImageUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.SharedPrefs;

import java.io.File;

/**
 * 图片
 *
 */
public class ImageChatRow extends ChatRowBase {

	/**
	 * imageBody is assigned in setUpView and read later by the background decode and by
	 * onBubbleClick, so setUpView must run before either.
	 */
	protected ImageView imageView;
	private EMImageMessageBody imageBody;
	private ImageView avatarView;

	public ImageChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
		super(context, message, position, adapter);
	}

	@Override
	protected void inflateView() {
		inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ? R.layout.ease_row_received_picture : R.layout.ease_row_sent_picture, this);
	}

	@Override
	protected void findViews() {
		percentageView = (TextView) findViewById(R.id.percentage);
		imageView = (ImageView) findViewById(R.id.image);
		avatarView = (ImageView) findViewById(R.id.iv_userhead);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();

	}

	@Override
	protected void setUpView() {
		imageBody = (EMImageMessageBody) message.getBody();
		if (message.direct() == EMMessage.Direct.RECEIVE) {
			// The sender's cached profile holds fields separated by "####". Field 1 is the avatar
			// URL and field 3 the uid; without a cached profile the avatar stays the default and
			// a tap on it opens nothing.
			if (!TextUtils.isEmpty(SharedPrefs.getString(message.getFrom()))) {
				ImageLoader.loadImage(context, SharedPrefs.getString(message.getFrom()).split("\\#\\#\\#\\#")[1], avatarView);
			}
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String profile = SharedPrefs.getString(ImageChatRow.this.message.getFrom());
					// The profile needs at least four "####" fields because the uid is field 3.
					if (profile == null || profile.split("\\#\\#\\#\\#").length < 4) {
						return;
					}
					Intent intent = new Intent();
					intent.setClass(ImageChatRow.this.context, PersonActivity.class);
					intent.putExtra("uid", profile.split("\\#\\#\\#\\#")[3]);
					ImageChatRow.this.context.startActivity(intent);
				}
			});
		} else {
			ImageLoader.loadImage(context, ShareApplication.currentUser.getAuthorName(), avatarView);
		}
		// 接收方向的消息
		if (message.direct() == EMMessage.Direct.RECEIVE) {
			// While the thumbnail is pending or downloading, only the placeholder is shown; the
			// receive callback lets the row update once the download reports back.
			if (imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING
					|| imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
				imageView.setImageResource(R.mipmap.item_default);
				setMessageReceiveCallback();
			} else {
				// 设置缩略图
				progressBar.setVisibility(View.GONE);
				percentageView.setVisibility(View.GONE);
				// The placeholder stays until the background decode finishes or if no decodable
				// file is found.
				imageView.setImageResource(R.mipmap.item_default);
				String thumbPath = imageBody.thumbnailLocalPath();
				// When the recorded thumbnail file is missing, the thumbnail path derived from the
				// full-size local file is tried instead.
				if (!new File(thumbPath).exists()) {
					// 缩略图不存在，使用原图路径对应的缩略图路径
					thumbPath = ImageUtils.getThumbnailImagePath(imageBody.getLocalUrl());
				}
				loadImage(thumbPath, imageBody.getLocalUrl(), message);
			}
			// Returning here keeps received messages out of the send-status handling below.
			return;
		}

		// 发送的消息
		String filePath = imageBody.getLocalUrl();
		// Sent images use the derived thumbnail path first and fall back to the original file
		// during decoding.
		loadImage(ImageUtils.getThumbnailImagePath(imageBody.getLocalUrl()), filePath, message);
		handleSendMessage();

	}


	/**
	 * 加载图片
	 * 
	 * @param localPath 缩略图的本地路径
	 * @param fullSizePath 原图的本地路径，发送的消息在缩略图不存在时使用
	 * @param message 消息
	 */
	private void loadImage(final String localPath, final String fullSizePath, final EMMessage message) {
		// 先从内存的缓存中找
		Bitmap bitmap = ImageCache.getInstance().get(localPath);

		// A cache hit is shown at once without starting a task.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else { // 没找到
			// executeParallel runs the decode on the thread pool, so several rows can decode at
			// the same time instead of queuing one after another.
			android.support.v4.os.AsyncTaskCompat.executeParallel(new AsyncTask() {
				protected Bitmap decodeInBackground(Object... args) {
					Bitmap bitmap = null;
					if (new File(localPath).exists()) {
						// Files are decoded scaled to 240 by 320; the order is the given thumbnail
						// path, then the body's thumbnail path, then, only for sent messages, the
						// full-size file.
						bitmap = ImageUtils.decodeScaleImage(localPath, 240, 320);
					} else if (new File(imageBody.thumbnailLocalPath()).exists()) {
						bitmap = ImageUtils.decodeScaleImage(imageBody.thumbnailLocalPath(), 240, 320);
					} else if (message.direct() == EMMessage.Direct.SEND) {
						if (fullSizePath != null) {
							if (new File(fullSizePath).exists()) {
								bitmap = ImageUtils.decodeScaleImage(fullSizePath, 240, 320);
							}
						}
					}

					// A null result means no file was found; nothing is cached, so the next
					// setUpView tries again.
					return bitmap;
				}

				protected void showBitmap(Bitmap b) {
					if (b != null) {
						imageView.setImageBitmap(b);
						// The bitmap is cached under localPath even when it was decoded from a
						// fallback file, so later lookups with that path hit the cache.
						ImageCache.getInstance().put(localPath, b);
					}
				}

				@Override
				protected Object doInBackground(Object[] args) {
					return decodeInBackground(args);
				}

				@Override
				protected void onPostExecute(Object result) {
					showBitmap((Bitmap) result);
				}
			});
		}
	}

	@Override
	protected void onBubbleClick() {

		// Taps are ignored while the thumbnail is pending or downloading.
		if (imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING
				|| imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) { // 如果图片缩略图正在下载或者等待下载中
		} else {
			//点击的图片未下载下来
			if (imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) { // 尝试下载缩略图
				// After a failed thumbnail download a tap shows progress and retries the download,
				// and the viewer still opens.
				progressBar.setVisibility(View.VISIBLE);
				percentageView.setVisibility(View.VISIBLE);
				//下载缩略图
				EMClient.getInstance().chatManager().downloadThumbnail(message);
			}
			Intent intent = new Intent(context, EaseShowBigImageActivity.class);
			File file = new File(imageBody.getLocalUrl());
			// If the full-size file exists, the viewer gets its file uri; otherwise it gets the
			// message id and the expected local path.
			if (file.exists()) {
				Uri uri = Uri.fromFile(file);
				intent.putExtra("uri", uri);
			} else {
				// The local full size pic does not exist yet.
				intent.putExtra("messageId", message.getMsgId());
				intent.putExtra("localUrl", imageBody.getLocalUrl());
			}

			// A tap on an unacked one-to-one received image sends the read ack; any exception is
			// printed and the viewer still opens.
			if (message != null && message.direct() == EMMessage.Direct.RECEIVE && !message.isAcked()
					&& message.getChatType() == EMMessage.ChatType.Chat) {
				try {
					EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			context.startActivity(intent);
		}

	}

}
