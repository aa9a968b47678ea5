/*
 * ListView of chat conversations that reads its text colours, item padding, divider height and
 * item spacing from XML attributes, falling back to app colour resources. setConversations
 * installs a new ConversationAdapter over the list it is given. Later changes to the data are
 * shown by calling requestRefresh, which merges repeated requests into one pending Handler
 * message, so notifyDataSetChanged runs once per burst.
 */
package com.share.book.easechat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ListView;

import com.hyphenate.chat.EMConversation;
import com.share.book.R;
import com.share.book.easechat.adapter.ConversationAdapter;

import java.util.ArrayList;
import java.util.List;

public class EaseConversationList extends ListView {
	protected Context context;
	
	protected ConversationAdapter adapter;
	
	protected int primaryColor;
	protected int secondaryColor;
	protected int accentColor;
	protected float itemSpacing;
	protected int itemPadding;
	protected int dividerHeight;

	/**
	 * Declared final with a constant value so that it can serve as a case label in the handler's
	 * switch.
	 */
	protected final int refreshWhat = 0;
	/**
	 * 会话数据
	 */
	protected List<EMConversation> conversations = new ArrayList<EMConversation>();
	/**
	 * 查找到的会话数据
	 */
	protected List<EMConversation> searchResults = null;
	
	public EaseConversationList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttributes(context, attrs);
	}

	public EaseConversationList(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(context, attrs);
	}
	
    private void parseAttributes(Context context, AttributeSet attrs) {
    	this.context = context;
    	TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EaseConversationList);
    	primaryColor = ta.getColor(R.styleable.EaseConversationList_cvsListPrimaryTextColor, getResources().getColor(R.color.list_itease_primary_color));
    	secondaryColor = ta.getColor(R.styleable.EaseConversationList_cvsListSecondaryTextColor, getResources().getColor(R.color.list_itease_secondary_color));
    	// When the time colour attribute is missing, the secondary colour resource is used for it
    	// as well.
    	accentColor = ta.getColor(R.styleable.EaseConversationList_cvsListTimeTextColor, getResources().getColor(R.color.list_itease_secondary_color));
    	itemPadding = ta.getDimensionPixelSize(R.styleable.EaseConversationList_cvsListItemPadding, 0);
    	dividerHeight = ta.getDimensionPixelSize(R.styleable.EaseConversationList_cvsListDividerHeight, 0);
    	itemSpacing = ta.getDimension(R.styleable.EaseConversationList_cvsListItemSpacing, 0);
    	ta.recycle();
	}
	
	public EMConversation getConversation(int position){
		// Requires setConversations to have run first; before that the adapter is null.
		return adapter.getConversation(position);
	}
	
	/**
	 * A Handler made with the no-argument constructor binds to the looper of the thread that
	 * constructs the view, which is normally the main thread.
	 */
	Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case refreshWhat:
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
		
	};
	
	public void requestRefresh() {
		// Skips the send while a refresh message is still queued; for example, ten calls in a row
		// produce a single notifyDataSetChanged.
		if (!refreshHandler.hasMessages(refreshWhat)) {
			refreshHandler.sendEmptyMessage(refreshWhat);
		}
	}
	
	public void setConversations(List<EMConversation> conversations){
		// The field and the new adapter receive the same list reference.
		this.conversations=conversations;
		adapter=new ConversationAdapter(context, 0, conversations);
        setAdapter(adapter);
	}
}
