/*
 * Renders a chat message either as a plain text bubble or, when it carries an "orderId" attribute,
 * as a book card with one or two covers and a description. inflateView picks the received or sent
 * layout, findViews then looks up widgets in that inflated layout, so it must run after inflation,
 * and setUpView fills them from the message. The row works on the message, context, adapter,
 * progress bar and status view held by its base class. Avatars come from a "####"-separated
 * profile cached under the sender's id.
 */
package com.share.book.easechat.chatrow;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.share.book.R;
import com.share.book.activity.OrderDetailActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.SharedPrefs;

//图书消息
public class BookChatRow extends ChatMessageRowBase {

	/**
	 * Card widgets are shown only for order messages; the bubble and contentView are shown only
	 * for plain text, and setUpView toggles both groups on every call.
	 */
	private CardView cardView;
	private TextView titleView;
	private TextView descriptionView;
	private ImageView bookCoverView;
	private ImageView bookCoverView2;
	private ImageView avatarView;
	private TextView contentView;

	private RelativeLayout bubbleLayout;

	public BookChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
		super(context, message, position, adapter);
	}

	@Override
	protected void inflateView() {
		inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ? R.layout.ease_row_received_message : R.layout.ease_row_sent_message, this);

	}

	@Override
	protected void findViews() {
		contentView = (TextView) findViewById(R.id.tv_chatcontent);
		avatarView = (ImageView) findViewById(R.id.iv_userhead);

		cardView = (CardView) findViewById(R.id.card_view);
		bookCoverView = (ImageView) findViewById(R.id.book_cardView);
		bookCoverView2 = (ImageView) findViewById(R.id.book_cardView2);
		titleView = (TextView) findViewById(R.id.book_title);
		descriptionView = (TextView) findViewById(R.id.book_content);
		bubbleLayout = (RelativeLayout) findViewById(R.id.bubble);
	}

	@Override
	protected void onRefresh() {
		// Asks the adapter to rebuild its rows so that a changed send status is redrawn.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void setUpView() {
		// The body is cast to a text body in both branches, so the card case still relies on a
		// text body even though it shows attributes instead.
		EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
		// 接收的消息
		if (message.direct() == EMMessage.Direct.RECEIVE) {
			// Field 1 of the cached profile is the avatar address; without a profile the layout's
			// default avatar stays.
			if (!TextUtils.isEmpty(SharedPrefs.getString(message.getFrom()))) {
				ImageLoader.loadImage(context, SharedPrefs.getString(message.getFrom()).split("\\#\\#\\#\\#")[1], avatarView);
			}
		} else { // 发送消息
			// For sent messages, the current user's getAuthorName() value is what gets passed as
			// the image source.
			ImageLoader.loadImage(context, ShareApplication.currentUser.getAuthorName(), avatarView);
		}
		// An empty or absent "orderId" attribute means a plain text message; any value turns the
		// row into an order card.
		if (TextUtils.isEmpty(message.getStringAttribute("orderId", ""))) {
			bubbleLayout.setVisibility(View.VISIBLE);
			cardView.setVisibility(View.GONE);
			contentView.setText(txtBody.getMessage());
		} else {
			bubbleLayout.setVisibility(View.GONE);
			cardView.setVisibility(View.VISIBLE);
			String bookCovers = message.getStringAttribute("bookCover", "");
			String[] photoList = bookCovers.split("\\#\\#\\#\\#");
			RelativeLayout.LayoutParams bookCoverParams = (RelativeLayout.LayoutParams) bookCoverView.getLayoutParams();
			// Each cover takes a fifth of the screen width minus 24dp, at a 5:7 aspect ratio; e.g.
			// a 1080px screen with 24dp = 72px gives (1080 - 72) / 5 = 201px wide and 201 * 7 / 5
			// = 281px high.
			bookCoverParams.width = (DeviceUtils.getScreenWidthFromContext(context) - DeviceUtils.dpToPx(context, 24.0F)) / 5;
			bookCoverParams.height = bookCoverParams.width * 7 / 5;
			bookCoverView.setLayoutParams(bookCoverParams);
			// Only the first two covers are shown; one entry, including an absent attribute that
			// splits to a single empty string, hides the second view.
			if (photoList.length > 1) {
				bookCoverView2.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams bookCover2Params = (RelativeLayout.LayoutParams) bookCoverView2.getLayoutParams();
				bookCover2Params.width = (DeviceUtils.getScreenWidthFromContext(context) - DeviceUtils.dpToPx(context, 24.0F)) / 5;
				bookCover2Params.height = bookCover2Params.width * 7 / 5;
				bookCoverView2.setLayoutParams(bookCover2Params);
				ImageLoader.loadImage(context, photoList[0], bookCoverView);
				ImageLoader.loadImage(context, photoList[1], bookCoverView2);
			} else {
				bookCoverView2.setVisibility(View.GONE);
				ImageLoader.loadImage(context, photoList[0], bookCoverView);
			}
			descriptionView.setText(message.getStringAttribute("bookMsg", ""));
			// The card opens the order detail screen with the same "orderId" attribute under the
			// "order_id" extra.
			cardView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(BookChatRow.this.context, OrderDetailActivity.class);
					intent.putExtra("order_id", message.getStringAttribute("orderId", ""));
					BookChatRow.this.context.startActivity(intent);
				}
			});

			// The avatar click is set only for book cards. It opens a profile only for received
			// messages whose sender has a cached profile, using its field 3 as the uid.
			avatarView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String profile = SharedPrefs.getString(BookChatRow.this.message.getFrom());
					if (message.direct() == EMMessage.Direct.RECEIVE && profile != null && profile.split("\\#\\#\\#\\#").length > 3) {
						Intent intent = new Intent();
						intent.setClass(BookChatRow.this.context, PersonActivity.class);
						intent.putExtra("uid", profile.split("\\#\\#\\#\\#")[3]);
						BookChatRow.this.context.startActivity(intent);
					}
				}
			});
		}
		// Runs for both text and card rows, so send status and read receipts are handled the same
		// way for each.
		updateStatus();

	}

	@Override
	protected void onBubbleClick() {

	}

	protected void updateStatus() {
		// The send callback is registered on each setup so status changes can trigger onRefresh.
		if (message.direct() == EMMessage.Direct.SEND) {
			setMessageSendCallback();
			// CREATE and FAIL show the status icon, INPROGRESS shows only the spinner, SUCCESS
			// hides both.
			switch (message.status()) {
			case CREATE:
				progressBar.setVisibility(View.GONE);
				statusView.setVisibility(View.VISIBLE);
				break;
			case SUCCESS:
				progressBar.setVisibility(View.GONE);
				statusView.setVisibility(View.GONE);
				break;
			case FAIL:
				progressBar.setVisibility(View.GONE);
				statusView.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:
				progressBar.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		} else {
			// 单聊消息且尚未发送已读回执
			if (!message.isAcked() && message.getChatType() == EMMessage.ChatType.Chat) {
				// Acks are sent only for unacked one-to-one chats; because this runs on every
				// redraw, isAcked decides whether another ack goes out, and a failure is only
				// printed.
				try {
					// 发送已读回执
					EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());
				} catch (HyphenateException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
