/*
 * Compound view that wraps a ListView in a SwipeRefreshLayout and drives it with a
 * ChatMessageAdapter for a single conversation. Nickname, timestamp and bubble settings are read
 * from XML attributes into a ChatStyle during construction, before the layout is inflated.
 * loadConversation must then be called: it fetches the conversation, builds the adapter with that
 * style and a row provider, attaches the adapter and reloads it. Until then refresh, reload,
 * scrollToMessage and both setters do nothing, and getMessage needs the adapter to exist.
 */
package com.share.book.easechat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.share.book.R;
import com.share.book.easechat.adapter.ChatMessageAdapter;
import com.share.book.easechat.chatrow.ChatRowProvider;
import com.share.book.easechat.model.ChatStyle;
import com.share.book.easechat.util.ConversationTypeUtils;

public class EaseChatMessageList extends RelativeLayout {

    /**
     * The view only forwards this listener to the current adapter, so it has to be set after
     * loadConversation.
     */
    public interface ItemClickListener{
    	/**
    	 * 点击头像执行动作
    	 * 
    	 * @param username 发消息人的username
    	 */
        void onAvatarClick(String username);

        /**
         * 长按头像执行动作
         *
         * @param username 发消息人的username
         */
        void onAvatarLongClick(String username);

        /**
    	 * 点击消息执行动作
    	 */
        void onMessageClick(EMMessage message);
        
        /**
         *长按消息执行动作 
         * @return true if the long click was handled
         */
        boolean onMessageLongClick(EMMessage message);
        
        /**
         * 重新发送消息
         */
        void onMessageResend(EMMessage message);
    }
	
	protected ListView listView;
	
	protected SwipeRefreshLayout swipeRefreshLayout;
	
    protected EMConversation conversation;
    
    protected String username;
    
    protected Context context;
    
    protected ChatMessageAdapter adapter;

    protected ChatStyle chatStyle;
    
    protected int chatType;
    /**
     * 1.控制是否显示发送者姓名
     * 2.控制是否显示气泡
     */
    public EaseChatMessageList(Context context) {
        super(context);
        // With null attrs every styled attribute takes its default: nicknames shown, timestamps
        // hidden, and no bubble drawables.
        parseAttributes(context, null);
        initView(context);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
        initView(context);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is not passed on; this constructor behaves exactly like the two-argument one.
        this(context, attrs);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflates with this view as the parent, so the findViewById calls below find the list and
        // the refresh layout as children.
        LayoutInflater.from(context).inflate(R.layout.ease_chat_message_list, this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_layout);
        listView = (ListView) findViewById(R.id.list);
    }
    
	public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
	}

	public void scrollToMessage(int position) {
		if (adapter != null) {
            adapter.scrollToMessage(position);
        }
	}
	
	protected void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EaseChatMessageList);
        ChatStyle.ChatStyleBuilder builder = new ChatStyle.ChatStyleBuilder();
        builder
        .setShowUserNick(ta.getBoolean(R.styleable.EaseChatMessageList_msgListShowUserNick,true))
        .setShowTimestamp(ta.getBoolean(R.styleable.EaseChatMessageList_msgListShowUserTimestamp,false))
        .setLeftBubble(ta.getDrawable(R.styleable.EaseChatMessageList_msgListOtherBubbleBackground))
        .setRightBubble(ta.getDrawable(R.styleable.EaseChatMessageList_msgListMyBubbleBackground));
        chatStyle = builder.build();
        ta.recycle();
    }

    /**
     * 直接加载
     */
    public void loadConversation(String username, int chatType, ChatRowProvider provider){
        this.chatType=chatType;
        this.username=username;
        // The chat type is mapped to the SDK's conversation type, and the final true lets the SDK
        // create the conversation if it does not exist yet.
        conversation = EMClient.getInstance().chatManager().getConversation(username,ConversationTypeUtils.getConversationType(chatType), true);
        // Each call builds a new adapter, so any item click listener set earlier is dropped and
        // has to be set again.
        adapter=new ChatMessageAdapter(context,username,chatType,listView);
        adapter.setChatStyle(chatStyle);
        adapter.setCustomChatRowProvider(provider);
        listView.setAdapter(adapter);
        reload();
    }

    public EMMessage getMessage(int position) {
        return adapter.getMessage(position);
    }
    
    public void reload() {
        if (adapter != null) {
            adapter.reload();
        }
    }
    
    public ListView getListView() {
        return listView;
    }
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void setCustomChatRowProvider(ChatRowProvider provider){
    	if (adapter != null) {
            adapter.setCustomChatRowProvider(provider);
        }
    }
    
    public void setItemClickListener(ItemClickListener listener) {
        if (adapter != null) {
            adapter.setItemClickListener(listener);
        }
    }

    /**
     * 设置是否显示昵称
     */
    public void setShowUserNick(boolean show){
        // Changes the same ChatStyle object handed to the adapter in loadConversation; this method
        // does not redraw the rows.
        chatStyle.setShowUserNick(show);
    }
}
