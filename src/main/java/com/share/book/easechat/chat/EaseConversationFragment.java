/*
 * Shows the chat SDK's conversations that hold at least one message, sorted by last message time
 * with the newest first, and opens ChatActivity for the tapped one. The fragment's whole view is
 * an EaseConversationList built in code. onActivityCreated binds that view to conversationList,
 * and refresh() later refills that same list object and asks the view to redraw. Peers with no
 * stored name start a profile load, and each load's completion redraws the list again.
 */
package com.share.book.easechat.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.share.book.activity.base.BaseFragment;
import com.share.book.easechat.ChatActivity;
import com.share.book.easechat.ChatManager;
import com.share.book.easechat.view.EaseConversationList;
import com.share.book.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The list of conversations, newest first, each with its unread count. A tap opens the chat.
 */
public class EaseConversationFragment extends BaseFragment {

    protected EaseConversationList conversationListView;
    /**
     * Handed to the view once in setUpView. refresh() clears and refills this instance instead of
     * replacing it, so the view keeps pointing at current data.
     */
    protected List<EMConversation> conversationList = new ArrayList<EMConversation>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout is inflated, so getView() later returns this list itself, which initView casts
        // back.
        return new EaseConversationList(getActivity(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first, because setUpView and refresh both use conversationListView.
        initView();
        setUpView();
    }

    protected void initView() {
        conversationListView = (EaseConversationList) getView();
    }

    protected void setUpView() {
        conversationListView.setConversations(conversationList);
        conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The conversation id serves as the peer's user id, sent as "userId". "userName"
                // is whatever ChatManager resolves for that id.
                String username = conversationListView.getConversation(position).conversationId();
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("userId", username);
                intent.putExtra("userName", ChatManager.getInstance().getUserName(username));
                startActivity(intent);
            }
        });
        refresh();
    }

    /**
     * Redraws the list from conversationList.
     */
    protected void updateView() {
        // refresh() is public and profile callbacks arrive later, so this can run before
        // onActivityCreated has set the view; then only the data changes.
        if (conversationListView != null) {
            conversationListView.requestRefresh();
        }
    }

    /**
     * Reloads the conversations with messages, and the profiles of peers not yet known.
     */
    public void refresh() {
        conversationList.clear();
        conversationList.addAll(loadConversationList());
        for (EMConversation conversation : conversationList) {
            // An empty stored value for the id means the peer's profile is not known yet. Each
            // such peer gets its own load, and each completion redraws the whole list.
            if (TextUtils.isEmpty(SharedPrefs.getString(conversation.conversationId()))) {
                ChatManager.getInstance().loadUserProfile(conversation.conversationId(), null, new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                    }
                });
            }
        }
        updateView();
    }

    protected List<EMConversation> loadConversationList() {
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // Empty conversations are skipped, so every conversation reaching the comparator below
            // has messages for getLastMessage().
            if (conversation.getAllMessages().size() != 0) {
                list.add(conversation);
            }
        }
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation c1, EMConversation c2) {
                long t1 = c1.getLastMessage().getMsgTime();
                long t2 = c2.getLastMessage().getMsgTime();
                // Descending by time: with t1 = 2000 and t2 = 1000 it returns -1, so the newer c1
                // sorts first. Equal times keep their order, because Collections.sort is stable.
                return t1 == t2 ? 0 : (t1 > t2 ? -1 : 1);
            }
        });
        return list;
    }
}
