/*
 * Shows the chat conversation list from the EaseConversationFragment base and adds a long-press
 * menu that deletes a row. onContextItemSelected removes the chosen conversation through EMClient,
 * then refreshes this list and the unread count of the hosting MainActivity. onResume refreshes
 * the list each time the fragment returns.
 */
package com.share.book.fragment;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.share.book.R;
import com.share.book.activity.MainActivity;
import com.share.book.easechat.chat.EaseConversationFragment;

public class ConversationFragment extends EaseConversationFragment {
    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void setUpView() {
        super.setUpView();
        // Registering makes a long press on a conversation row call onCreateContextMenu below.
        registerForContextMenu(conversationListView);
        conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        super.setUpView();
    }

    @Override
    protected void updateView() {
        super.updateView();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Android offers a selected context item to each fragment until one returns true, so the
        // visibility check lets only the visible fragment act on it.
        boolean deleteMessages = false;
        // When getUserVisibleHint() is false, the item is left unhandled and false is returned.
        if (getUserVisibleHint()) {
            // This flag is the second argument of deleteConversation below: true for
            // delete_message also removes the stored messages, false for delete_conversation keeps
            // them.
            if (item.getItemId() == R.id.delete_message) {
                deleteMessages = true;
            } else if (item.getItemId() == R.id.delete_conversation) {
                deleteMessages = false;
            }
            // The menu info's position is the row that was long-pressed in the conversation list.
            EMConversation tobeDeleteCons = conversationListView.getConversation(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            if (tobeDeleteCons != null) {
                //删除此会话
                try {
                    // A failed delete is only printed. The list and unread count are refreshed
                    // either way.
                    EMClient.getInstance().chatManager().deleteConversation(tobeDeleteCons.conversationId(), deleteMessages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // getActivity() is cast to MainActivity, so this fragment must be hosted by that
                // activity.
                refresh();
                ((MainActivity) getActivity()).refreshUnreadCount();
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Both item titles are wrapped in a black ForegroundColorSpan over their full length.
        getActivity().getMenuInflater().inflate(R.menu.em_delete_message, menu);
        MenuItem item1 = menu.findItem(R.id.delete_message);
        SpannableString s1 = new SpannableString(item1.getTitle());
        s1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s1.length(), 0);
        item1.setTitle(s1);
        MenuItem item2 = menu.findItem(R.id.delete_conversation);
        SpannableString s2 = new SpannableString(item2.getTitle());
        s2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s2.length(), 0);
        item2.setTitle(s2);
    }
}
