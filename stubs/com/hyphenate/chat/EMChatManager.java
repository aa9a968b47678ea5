// Replacement of the Hyphenate (Easemob) IM SDK 3.2: the chat manager. One store in the process holds every
// user's conversations, so a message sent by one user is stored for its addressee at once; it reaches the
// addressee's listeners, on the main looper, when that user is the one logged in and has a listener.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    /** Every user's conversations: user id, then peer id. Also the lock of the store. */
    private static final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
    /** Received messages, by addressee, not yet handed to the addressee's listeners. */
    private static final Map<String, List<EMMessage>> undelivered = new HashMap<String, List<EMMessage>>();

    private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<EMMessageListener>();

    EMChatManager() {
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
        deliverLater(EMClient.getInstance().getCurrentUser());
    }

    public void removeMessageListener(EMMessageListener listener) {
        messageListeners.remove(listener);
    }

    /**
     * Stores the message in the sender's conversation and, for a single chat, a received copy in the addressee's
     * one (command messages are not stored), then sets SUCCESS and calls the status callback.
     */
    public void sendMessage(final EMMessage message) {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            message.setStatus(EMMessage.Status.FAIL);
            fireError(message, EMError.USER_NOT_LOGIN, "not logged in");
            return;
        }
        sendMessage(message, user);
    }

    /** The service's own send, as a backend calls it (Easemob's REST API): from the given user, logged in or not. */
    public void sendMessage(final EMMessage message, String user) {
        message.from = user;
        message.setStatus(EMMessage.Status.INPROGRESS);
        synchronized (conversations) {
            if (message.getType() != EMMessage.Type.CMD) {
                conversation(user, message.getTo()).appendMessage(message);
            }
            if (message.getChatType() == EMMessage.ChatType.Chat) {
                EMConversation peerConversation = conversation(message.getTo(), user);
                if (peerConversation.find(message.getMsgId()) == null) {
                    EMMessage received = message.receivedCopy();
                    if (message.getType() != EMMessage.Type.CMD) {
                        peerConversation.appendMessage(received);
                    }
                    List<EMMessage> box = undelivered.get(message.getTo());
                    if (box == null) {
                        box = new ArrayList<EMMessage>();
                        undelivered.put(message.getTo(), box);
                    }
                    box.add(received);
                }
            }
        }
        message.progress = 100;
        message.setStatus(EMMessage.Status.SUCCESS);
        final EMCallBack callback = message.statusCallback;
        if (callback != null) {
            EMClient.runOnMain(new Runnable() {
                public void run() {
                    callback.onSuccess();
                }
            });
        }
        deliverLater(message.getTo());
    }

    /**
     * The type argument is ignored here; the SDK gives a new conversation that type.
     */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        synchronized (conversations) {
            Map<String, EMConversation> mine = conversationsOf(EMClient.getInstance().getCurrentUser());
            if (mine.get(id) == null && !createIfNotExists) {
                return null;
            }
            return conversation(EMClient.getInstance().getCurrentUser(), id);
        }
    }

    public Map<String, EMConversation> getAllConversations() {
        synchronized (conversations) {
            return new HashMap<String, EMConversation>(conversationsOf(EMClient.getInstance().getCurrentUser()));
        }
    }

    /** As the SDK's load from its database: each conversation keeps only its last message in memory. */
    public void loadAllConversations() {
        for (EMConversation conversation : getAllConversations().values()) {
            conversation.unloadOlderMessages();
        }
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public boolean deleteConversation(String username, boolean deleteMessages) {
        synchronized (conversations) {
            // The deleteMessages flag is ignored here, while the SDK also removes the
            // conversation's stored messages when it is true.
            return conversationsOf(EMClient.getInstance().getCurrentUser()).remove(username) != null;
        }
    }

    public EMMessage getMessage(String messageId) {
        for (EMConversation conversation : getAllConversations().values()) {
            EMMessage message = conversation.find(messageId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** Marks the received message and the sender's copy of it as acked. */
    public void ackMessageRead(String to, String messageId) throws HyphenateException {
        // Only the flags change: unlike the SDK, no onMessageRead call reaches the sender's
        // listeners.
        String user = EMClient.getInstance().getCurrentUser();
        synchronized (conversations) {
            for (EMConversation conversation : new EMConversation[] {conversationsOf(user).get(to), conversationsOf(to).get(user)}) {
                EMMessage message = conversation == null ? null : conversation.find(messageId);
                if (message != null) {
                    message.acked = true;
                }
            }
        }
    }

    /** The thumbnail is the image's local file: it succeeds when that file exists. */
    public void downloadThumbnail(final EMMessage message) {
        EMImageMessageBody body = (EMImageMessageBody) message.getBody();
        if (new File(body.thumbnailLocalPath()).exists()) {
            body.thumbnailStatus = EMFileMessageBody.EMDownloadStatus.SUCCESSED;
            final EMCallBack callback = message.statusCallback;
            if (callback != null) {
                EMClient.runOnMain(new Runnable() {
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }
        } else {
            body.thumbnailStatus = EMFileMessageBody.EMDownloadStatus.FAILED;
            fireError(message, EMError.FILE_NOT_FOUND, "thumbnail not found");
        }
    }

    /** Hands the user's undelivered messages to the listeners, on the main looper, if the user is logged in. */
    void deliverLater(final String user) {
        EMClient.runOnMain(new Runnable() {
            public void run() {
                deliver(user);
            }
        });
    }

    private void deliver(String user) {
        List<EMMessage> box;
        synchronized (conversations) {
            if (user == null || !user.equals(EMClient.getInstance().getCurrentUser()) || messageListeners.isEmpty()) {
                return;
            }
            box = undelivered.remove(user);
        }
        if (box == null) {
            return;
        }
        List<EMMessage> messages = new ArrayList<EMMessage>();
        List<EMMessage> cmdMessages = new ArrayList<EMMessage>();
        for (EMMessage message : box) {
            (message.getType() == EMMessage.Type.CMD ? cmdMessages : messages).add(message);
        }
        for (EMMessageListener listener : messageListeners) {
            if (!messages.isEmpty()) {
                listener.onMessageReceived(messages);
            }
            if (!cmdMessages.isEmpty()) {
                listener.onCmdMessageReceived(cmdMessages);
            }
        }
    }

    private void fireError(EMMessage message, final int code, final String error) {
        final EMCallBack callback = message.statusCallback;
        if (callback != null) {
            EMClient.runOnMain(new Runnable() {
                public void run() {
                    callback.onError(code, error);
                }
            });
        }
    }

    private static Map<String, EMConversation> conversationsOf(String user) {
        Map<String, EMConversation> mine = conversations.get(user);
        if (mine == null) {
            mine = new HashMap<String, EMConversation>();
            conversations.put(user, mine);
        }
        return mine;
    }

    private static EMConversation conversation(String user, String peer) {
        Map<String, EMConversation> mine = conversationsOf(user);
        EMConversation conversation = mine.get(peer);
        if (conversation == null) {
            conversation = new EMConversation(peer);
            mine.put(peer, conversation);
        }
        return conversation;
    }
}
