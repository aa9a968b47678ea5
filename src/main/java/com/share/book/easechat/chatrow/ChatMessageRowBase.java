/*
 * Base view for one chat message row. The constructor lets the subclass inflate its layout into
 * this LinearLayout, then looks up the shared views (timestamp, nickname, avatar, bubble,
 * progress, status); any of these may be missing and stay null. Each bind through setUpView stores
 * the message and position, applies the ChatStyle to the shared views, wires clicks to the list's
 * ItemClickListener and then hands over to the subclass. Status changes of the bound message reach
 * the row through a single EMCallBack, which re-posts them to the main thread as onRefresh().
 */
package com.share.book.easechat.chatrow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMMessage;
import com.share.book.R;
import com.share.book.easechat.ChatManager;
import com.share.book.easechat.model.ChatStyle;
import com.share.book.easechat.view.EaseChatMessageList;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the message list. The subclass inflates the layout for the message's type and
 * direction into the row and finds its views; bind with setUpView(message, position, listener, style).
 */
public abstract class ChatMessageRowBase extends LinearLayout {

    protected Context context;
    protected LayoutInflater inflater;
    protected EMMessage message;
    protected int position;
    /**
     * Used to read the previous row's message when deciding whether this row shows a timestamp.
     */
    protected BaseAdapter adapter;

    protected TextView timestampView;
    protected TextView userNickView;
    protected ImageView userAvatarView;
    protected View bubbleView;
    protected ProgressBar progressBar;
    protected ImageView statusView;

    protected EaseChatMessageList.ItemClickListener itemClickListener;

    /**
     * Created once per row on first use, then reattached to whichever message the row currently
     * shows.
     */
    private EMCallBack statusCallback;

    public ChatMessageRowBase(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        this.inflater = LayoutInflater.from(context);
        // inflateView and findViews run inside this super-constructor call, so a subclass's own
        // field initializers have not run yet. These methods may rely only on the fields assigned
        // above.
        inflateView();
        // Looked up after inflateView so the ids resolve inside the subclass's layout. A layout
        // without one of these ids leaves that field null, and setUpBaseView and setClickListener
        // check for that.
        timestampView = (TextView) findViewById(R.id.timestamp);
        userNickView = (TextView) findViewById(R.id.tv_userid);
        userAvatarView = (ImageView) findViewById(R.id.iv_userhead);
        bubbleView = findViewById(R.id.bubble);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        statusView = (ImageView) findViewById(R.id.msg_status);
        findViews();
    }

    /**
     * Binds the row to a message: timestamp, nickname and bubble as the style says, the click
     * listeners, then the subclass's own views.
     */
    public void setUpView(EMMessage message, int position, EaseChatMessageList.ItemClickListener itemClickListener, ChatStyle chatStyle) {
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;
        // The fields are assigned first because setUpBaseView, the click listeners and the
        // subclass's setUpView all read message and position from the fields, not from the
        // arguments.
        setUpBaseView(chatStyle);
        setClickListener();
        setUpView();
    }

    private void setUpBaseView(ChatStyle chatStyle) {
        if (timestampView != null) {
            // A time is shown above the first row and after a pause of more than 30 s.
            EMMessage previous = position > 0 ? (EMMessage) adapter.getItem(position - 1) : null;
            if (chatStyle != null && chatStyle.isShowTimestamp()
                    && (previous == null || message.getMsgTime() - previous.getMsgTime() > 30000)) {
                // Month, day and 24-hour time with no year, in the default locale and time zone.
                timestampView.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(message.getMsgTime())));
                timestampView.setVisibility(View.VISIBLE);
            } else {
                // Visibility is set in both branches because setUpView can rebind the row to
                // another message, and the row must not keep an earlier state.
                timestampView.setVisibility(View.GONE);
            }
        }
        if (userNickView != null) {
            if (chatStyle != null && chatStyle.isShowUserNick() && message.direct() == EMMessage.Direct.RECEIVE) {
                userNickView.setText(ChatManager.getInstance().getUserName(message.getFrom()));
                userNickView.setVisibility(View.VISIBLE);
            } else {
                userNickView.setVisibility(View.GONE);
            }
        }
        if (bubbleView != null && chatStyle != null) {
            // Sent messages take the right bubble and everything else the left. A null style or
            // null bubble leaves the layout's own background.
            Drawable bubble = message.direct() == EMMessage.Direct.SEND ? chatStyle.getRightBubble() : chatStyle.getLeftBubble();
            if (bubble != null) {
                // newDrawable() gives this row its own Drawable from the shared constant state, so
                // one style's bubble can back many rows without them sharing bounds.
                bubbleView.setBackgroundDrawable(bubble.getConstantState().newDrawable());
            }
        }
    }

    /**
     * As ChatFragment2 implements the listener: onMessageLongClick answers a bubble tap (true when
     * taken, else the row handles it), onMessageResend a long press on the bubble, and
     * onMessageClick resends (the status icon of an unsent message).
     */
    private void setClickListener() {
        if (bubbleView != null) {
            bubbleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener == null || !itemClickListener.onMessageLongClick(message)) {
                        onBubbleClick();
                    }
                }
            });
            bubbleView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onMessageResend(message);
                    }
                    // Returning true consumes the long press, so the bubble's click listener does
                    // not fire as well.
                    return true;
                }
            });
        }
        if (statusView != null) {
            statusView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onMessageClick(message);
                    }
                }
            });
        }
        if (userAvatarView != null) {
            userAvatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAvatarClick(message.getFrom());
                    }
                }
            });
            userAvatarView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAvatarLongClick(message.getFrom());
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The message's send status redraws the list when it changes.
     */
    protected void setMessageSendCallback() {
        if (statusCallback == null) {
            statusCallback = new StatusCallback();
        }
        // Set on every call, so after a rebind the callback follows the row's current message.
        message.setMessageStatusCallback(statusCallback);
    }

    /**
     * The download of a received message's attachment redraws the list the same way.
     */
    protected void setMessageReceiveCallback() {
        // Uses the same callback object, so the progress and completion of a download redraw
        // exactly as a send does.
        setMessageSendCallback();
    }

    private class StatusCallback implements EMCallBack {
        @Override
        public void onSuccess() {
            updateView();
        }

        @Override
        public void onError(int code, String error) {
            updateView();
        }

        @Override
        public void onProgress(int progress, String status) {
            updateView();
        }
    }

    private void updateView() {
        // Callbacks may be delivered on any thread. Posting to the main looper keeps the
        // subclass's view work in onRefresh on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    /**
     * Must inflate the row's layout into this view; the shared views are found only after it
     * returns.
     */
    protected abstract void inflateView();

    protected abstract void findViews();

    /**
     * Called on the main thread when the message's status changed.
     */
    protected abstract void onRefresh();

    protected abstract void setUpView();

    protected abstract void onBubbleClick();
}
