package com.share.book.easechat.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.share.book.easechat.chatrow.ChatRowProvider;

/**
 * The fragment is its own action listener. Every handler is a no-op, onMessageClick reports the
 * click as unhandled, and getChatExtension returns null.
 */
public class ChatFragment extends ChatFragment2 implements ChatFragment2.ChatActionListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * 注册监听后初始化chatFragment
	 */
	@Override
	protected void initChat() {
		// The listener is set first so that events raised during super.initChat already reach this
		// fragment.
		setChatListener(this);
		super.initChat();
	}

	/**
	 * 点击了头像
	 * 
	 */
	@Override
	public void onAvatarClick(String username) {
		// do nothing for avatar click
	}

	/**
	 * 点击了消息
	 */
	@Override
	public void onTextClick(String text) {
		// do nothing here if user click text action
	}

	/**
	 * 点击消息，返回值表示是否已处理该点击事件
	 * 
	 * @param message 消息
	 */
	@Override
	public boolean onMessageClick(EMMessage message) {
		// do nothing here
		return false;
	}

	/**
	 * 当长按消息，调用这个方法
	 */
	@Override
	public void onMessageAction(EMMessage message) {
		// do nothing here
	}

	/**
	 * 添加当前会话扩展
	 */
	@Override
	public ChatRowProvider getChatExtension() {
		// make your customized chat row
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMessageSending(EMMessage message) {
	}

}
