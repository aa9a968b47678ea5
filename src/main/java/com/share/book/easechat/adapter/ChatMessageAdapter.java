/*
 * Feeds a ListView from one conversation of the chat client. Rows come first from an optional
 * ChatRowProvider, otherwise from ImageChatRow or BookChatRow. Each getView call binds the
 * message, position, click listener and ChatStyle through setUpView. After construction, the
 * message list is replaced only inside the main-looper handler, which also moves the list
 * selection, so getCount and getItem read the copy last taken there.
 */
package com.share.book.easechat.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.share.book.easechat.chatrow.BookChatRow;
import com.share.book.easechat.chatrow.ChatMessageRowBase;
import com.share.book.easechat.chatrow.ChatRowProvider;
import com.share.book.easechat.chatrow.ImageChatRow;
import com.share.book.easechat.model.ChatStyle;
import com.share.book.easechat.util.ConversationTypeUtils;
import com.share.book.easechat.view.EaseChatMessageList;

import java.util.List;

/**
 * The messages of one conversation: text as BookChatRow, images as ImageChatRow. refresh, reload
 * and scrollToMessage may be called from the chat service's threads; they take a new copy of the
 * conversation's loaded messages on the main thread.
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * The four own view types, numbered from 0; provider types are placed after
     * MESSAGE_TYPE_COUNT.
     */
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    private static final int MESSAGE_TYPE_RECV_IMAGE = 2;
    private static final int MESSAGE_TYPE_SENT_IMAGE = 3;
    private static final int MESSAGE_TYPE_COUNT = 4;

    /**
     * The what codes for the handler. Every one reloads the list, and they differ only in how the
     * selection moves afterwards.
     */
    private static final int HANDLER_REFRESH_LIST = 0;
    private static final int HANDLER_SELECT_LAST = 1;
    private static final int HANDLER_SEEK_TO = 2;

    private final Context context;
    private final ListView listView;
    private final EMConversation conversation;
    /**
     * This adapter only ever replaces the list, never edits it.
     */
    private List<EMMessage> messages;

    private ChatStyle chatStyle;
    private ChatRowProvider customRowProvider;
    private EaseChatMessageList.ItemClickListener itemClickListener;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A fresh list is taken from the conversation on every message before notifying, so
            // the count and items match what the ListView redraws.
            messages = conversation.getAllMessages();
            notifyDataSetChanged();
            if (msg.what == HANDLER_SELECT_LAST) {
                // An empty conversation has no last position to select.
                if (messages.size() > 0) {
                    listView.setSelection(messages.size() - 1);
                }
            } else if (msg.what == HANDLER_SEEK_TO) {
                // arg1 carries the position given to scrollToMessage.
                listView.setSelection(msg.arg1);
            }
        }
    };

    public ChatMessageAdapter(Context context, String username, int chatType, ListView listView) {
        this.context = context;
        this.listView = listView;
        // The final true asks the client to create the conversation when none exists, so a new
        // peer still gets one.
        this.conversation = EMClient.getInstance().chatManager().getConversation(username, ConversationTypeUtils.getConversationType(chatType), true);
        this.messages = conversation.getAllMessages();
    }

    public void setChatStyle(ChatStyle chatStyle) {
        this.chatStyle = chatStyle;
    }

    public void setCustomChatRowProvider(ChatRowProvider customRowProvider) {
        this.customRowProvider = customRowProvider;
    }

    public void setItemClickListener(EaseChatMessageList.ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void refresh() {
        // Pending refreshes are merged: while one is queued, further calls add nothing, since the
        // queued one will read the latest messages anyway.
        if (!handler.hasMessages(HANDLER_REFRESH_LIST)) {
            handler.sendEmptyMessage(HANDLER_REFRESH_LIST);
        }
    }

    public void reload() {
        // Unlike refresh these are not merged, so every call reloads and jumps to the last
        // message.
        handler.sendEmptyMessage(HANDLER_SELECT_LAST);
    }

    public void scrollToMessage(int position) {
        // The position travels in arg1 and is applied only after the reload in the handler.
        handler.sendMessage(handler.obtainMessage(HANDLER_SEEK_TO, position, 0));
    }

    public EMMessage getMessage(int position) {
        return getItem(position);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public EMMessage getItem(int position) {
        // A position past the end gives null instead of an exception.
        if (position < messages.size()) {
            return messages.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across reloads.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // A provider with zero or fewer types adds none, so the count stays at four.
        if (customRowProvider != null && customRowProvider.getTypeCount() > 0) {
            return customRowProvider.getTypeCount() + MESSAGE_TYPE_COUNT;
        }
        return MESSAGE_TYPE_COUNT;
    }

    /**
     * A row is made for one type and one direction, so both choose the view type. A provider's
     * types (1..n) come after the four own ones.
     */
    @Override
    public int getItemViewType(int position) {
        EMMessage message = getItem(position);
        if (customRowProvider != null && customRowProvider.getItemViewType(message) > 0) {
            // Provider type 1 becomes 4 and type 3 becomes 6, so three provider types fill 0 to 6,
            // matching the count of 7 from getViewTypeCount.
            return customRowProvider.getItemViewType(message) + MESSAGE_TYPE_COUNT - 1;
        }
        if (message.getType() == EMMessage.Type.IMAGE) {
            return message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
        }
        return message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
    }

    /**
     * The provider is asked first; a null row falls back to the image or text row.
     */
    protected ChatMessageRowBase createChatRow(EMMessage message, int position) {
        if (customRowProvider != null) {
            ChatMessageRowBase row = customRowProvider.createRow(message, position, this);
            if (row != null) {
                return row;
            }
        }
        if (message.getType() == EMMessage.Type.IMAGE) {
            return new ImageChatRow(context, message, position, this);
        }
        return new BookChatRow(context, message, position, this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EMMessage message = getItem(position);
        // A recycled view comes from a position of the same view type, so it is already the right
        // row class and only needs rebinding below.
        if (convertView == null) {
            convertView = createChatRow(message, position);
        }
        ((ChatMessageRowBase) convertView).setUpView(message, position, itemClickListener, chatStyle);
        return convertView;
    }
}
