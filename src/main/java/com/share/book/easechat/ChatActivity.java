/*
 * Opens a chat by loading the peer's profile through ChatManager first. Only when that finishes
 * does it add ChatFragment over the whole content area.
 */
package com.share.book.easechat;

import android.os.Bundle;

import com.share.book.activity.base.BaseCompatActivity;
import com.share.book.easechat.chat.ChatFragment;

/**
 * The chat with one peer, started with userId (the peer's hx id) and userName. It keeps the
 * peer's profile first, which the rows of received messages read, then shows ChatFragment with
 * the same extras as its arguments.
 */
public class ChatActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores ChatFragment by itself, so the fragment is
        // added only on the first creation.
        if (savedInstanceState == null) {
            ChatManager.getInstance().loadUserProfile(getIntent().getStringExtra("userId"), getIntent().getStringExtra("userName"), new Runnable() {
                @Override
                public void run() {
                    // The profile request can end after the user has left, and no fragment is
                    // added to a screen that is finishing.
                    if (!isFinishing()) {
                        ChatFragment chatFragment = new ChatFragment();
                        chatFragment.setArguments(getIntent().getExtras());
                        // The callback may run after the state has been saved, where a plain
                        // commit would throw.
                        getSupportFragmentManager().beginTransaction().add(android.R.id.content, chatFragment).commitAllowingStateLoss();
                    }
                }
            });
        }
    }
}
