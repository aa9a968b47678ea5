/*
 * Fills each row of the conversation list from an EMConversation. The conversation id is the
 * peer's hx id, which ChatManager turns into a cached avatar and name. The conversation itself
 * supplies the unread count and the last message.
 */
package com.share.book.easechat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.share.book.R;
import com.share.book.easechat.ChatManager;
import com.share.book.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the conversation list: the peer's avatar and name, the last message, its time and the
 * unread count. The row layout is its own (the resource given is not used).
 */
public class ConversationAdapter extends ArrayAdapter<EMConversation> {

    public ConversationAdapter(Context context, int resource, List<EMConversation> objects) {
        super(context, resource, objects);
    }

    public EMConversation getConversation(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent but not attached to it, as an adapter row must be;
            // recycled rows skip this step.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ease_row_chat_history, parent, false);
        }
        EMConversation conversation = getItem(position);
        String username = conversation.conversationId();
        ImageLoader.loadImage(getContext(), ChatManager.getInstance().getUserAvatar(username), (ImageView) convertView.findViewById(R.id.avatar));
        ((TextView) convertView.findViewById(R.id.name)).setText(ChatManager.getInstance().getUserName(username));

        TextView unreadView = (TextView) convertView.findViewById(R.id.unread_msg_number);
        // Both branches set the badge, so a recycled row never keeps another conversation's count.
        // INVISIBLE keeps the badge's space in the layout.
        if (conversation.getUnreadMsgCount() > 0) {
            unreadView.setText(String.valueOf(conversation.getUnreadMsgCount()));
            unreadView.setVisibility(View.VISIBLE);
        } else {
            unreadView.setVisibility(View.INVISIBLE);
        }

        EMMessage lastMessage = conversation.getLastMessage();
        TextView messageView = (TextView) convertView.findViewById(R.id.message);
        TextView timeView = (TextView) convertView.findViewById(R.id.time);
        // A conversation without a last message gets empty text, again so that recycled rows are
        // cleared.
        if (lastMessage != null) {
            messageView.setText(ChatManager.getInstance().getMessageDigest(lastMessage));
            // Shown as month-day and hour:minute in the device's default time zone, without the
            // year. getMsgTime gives milliseconds, which is what Date expects.
            timeView.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(lastMessage.getMsgTime())));
        } else {
            messageView.setText("");
            timeView.setText("");
        }
        return convertView;
    }
}
