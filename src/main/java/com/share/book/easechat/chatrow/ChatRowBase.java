/*
 * Adds the send-progress display for file messages to the shared row. handleSendMessage attaches
 * the status callback and shows a spinner, a percentage or the status icon according to the
 * message status. Every status change redraws the whole list through the adapter, so the row is
 * bound again with fresh values.
 */
package com.share.book.easechat.chatrow;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;

/**
 * A row whose message carries a file: it shows the send progress in percent.
 */
public abstract class ChatRowBase extends ChatMessageRowBase {

    /**
     * Must be found by the subclass's findViews, because handleSendMessage uses it without a null
     * check, as it does progressBar and statusView.
     */
    protected TextView percentageView;

    public ChatRowBase(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onRefresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Spinner and percentage while sending, the status icon when not sent (CREATE or FAIL).
     */
    protected void handleSendMessage() {
        setMessageSendCallback();
        switch (message.status()) {
            case SUCCESS:
                progressBar.setVisibility(View.GONE);
                percentageView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                break;
            case INPROGRESS:
                progressBar.setVisibility(View.VISIBLE);
                percentageView.setVisibility(View.VISIBLE);
                // The value of message.progress() is shown as it is with a percent sign, so 42
                // becomes "42%".
                percentageView.setText(message.progress() + "%");
                statusView.setVisibility(View.GONE);
                break;
            default:
                progressBar.setVisibility(View.GONE);
                percentageView.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
