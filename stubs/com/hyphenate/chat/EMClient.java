// Replacement of the Hyphenate (Easemob) IM SDK 3.2: the client, working inside the app's process instead of
// Easemob's servers. Login accepts a user id with the first password seen for it (the backend issues hx_id and
// hx_pwd at pfLogin) and refuses another one; the managers keep every user's conversations. Callbacks and
// listeners run on the main looper.
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMClientListener;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {

    private static final EMClient instance = new EMClient();
    /** Each user id with the password it was first logged in with. */
    private static final Map<String, String> passwords = new HashMap<String, String>();

    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatRoomManager chatroomManager = new EMChatRoomManager();
    /** Kept only: there is no 2.x data to migrate, so onMigrate2x never fires. */
    private final List<EMClientListener> clientListeners = new CopyOnWriteArrayList<EMClientListener>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private volatile String currentUser;
    private Context context;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    /**
     * The options are ignored here; the SDK takes its app key and settings from them.
     */
    public void init(Context context, EMOptions options) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void login(String userName, String password, final EMCallBack callback) {
        boolean accepted;
        synchronized (passwords) {
            String known = passwords.get(userName);
            if (known == null) {
                passwords.put(userName, password);
            }
            accepted = known == null || known.equals(password);
        }
        if (!accepted) {
            runOnMain(new Runnable() {
                public void run() {
                    callback.onError(EMError.USER_AUTHENTICATION_FAILED, "invalid password");
                }
            });
            return;
        }
        currentUser = userName;
        runOnMain(new Runnable() {
            public void run() {
                callback.onSuccess();
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
            }
        });
        // messages sent to this user while someone else was logged in reach its listeners now
        chatManager.deliverLater(userName);
    }

    /**
     * The unbindToken flag is ignored and nothing else is torn down; the SDK also unbinds the
     * device's push token when it is true.
     */
    public int logout(boolean unbindToken) {
        currentUser = null;
        return EMError.EM_NO_ERROR;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatroomManager;
    }

    public void addClientListener(EMClientListener listener) {
        clientListeners.add(listener);
    }

    public void removeClientListener(EMClientListener listener) {
        clientListeners.remove(listener);
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
