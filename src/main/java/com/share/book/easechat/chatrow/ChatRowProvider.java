package com.share.book.easechat.chatrow;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

/**
 * Supplies custom chat rows: the type count, a type for each message, and the row for it.
 */
public interface ChatRowProvider {
	/**
	 * return number of message types
	 */
	int getTypeCount();

	/**
	 * return type of item
	 */
	int getItemViewType(EMMessage message);

	/**
	 * get chat row view
	 *
	 */
	ChatMessageRowBase createRow(EMMessage message, int position, BaseAdapter adapter);
}
