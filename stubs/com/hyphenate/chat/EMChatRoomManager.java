// Replacement of the Hyphenate (Easemob) IM SDK 3.2: chat room manager. The app joins no rooms, so leaving changes nothing.
package com.hyphenate.chat;

public class EMChatRoomManager {

    EMChatRoomManager() {
    }

    public void leaveChatRoom(String roomId) {
    }
}
