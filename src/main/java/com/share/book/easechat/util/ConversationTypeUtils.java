/*
 * Static helpers for the chat screen: one maps a numeric chat type to the SDK's conversation type,
 * one builds a big-expression text message, and one checks storage through FileUtils.
 */
package com.share.book.easechat.util;


import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.share.book.utils.FileUtils;

/**
 * Chat type numbers (1 single chat, 2 group, 3 chat room) as conversation types, expression
 * messages and the storage check of the chat screen.
 */
public class ConversationTypeUtils {

    public static EMConversation.EMConversationType getConversationType(int chatType) {
        if (chatType == 2) {
            return EMConversation.EMConversationType.GroupChat;
        } else if (chatType == 3) {
            return EMConversation.EMConversationType.ChatRoom;
        }
        // Any value other than 2 or 3, including 1, 0 or a negative number, falls back to a single
        // chat.
        return EMConversation.EMConversationType.Chat;
    }

    /**
     * A text message "[text]" marked as a big expression with its id.
     */
    public static EMMessage createExpressionMessage(String toUser, String text, String expressionId) {
        // The body wraps the text in square brackets, so "smile" becomes "[smile]"; toUser is the
        // recipient id.
        EMMessage message = EMMessage.createTxtSendMessage("[" + text + "]", toUser);
        message.setAttribute("em_is_big_expression", true);
        message.setAttribute("em_expression_id", expressionId);
        return message;
    }

    public static boolean isSdCardExist() {
        return FileUtils.isSdCardMounted();
    }
}
