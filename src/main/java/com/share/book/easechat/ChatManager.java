/*
 * Wraps the chat client behind one shared instance. init must run once with the application
 * context before anything else, because it stores the context the disconnect handler uses and
 * starts ChatSessionManager's notifier. Received messages go through MessageHandler to that
 * notifier. Lists, rows and notifications take names, avatars and message digests from here.
 * Profiles arrive through loadUserProfile and are stored as one delimited string per hx id, which
 * getUserName and getUserAvatar split.
 */
package com.share.book.easechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.share.book.activity.MainActivity;
import com.share.book.api.ApiUrls;
import com.share.book.utils.SharedPrefs;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * The app's side of the chat service: starts it, tells MainActivity when the account was taken
 * away, handles received messages and keeps the peers' profiles that the chat rows show
 * (SharedPrefs, key hx id, value "name####avatar####sex####uid").
 */
public class ChatManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ChatManager instance = new ChatManager();

    private Context appContext;
    private final MessageHandler messageHandler = new MessageHandler();

    private ChatManager() {
    }

    public static ChatManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Kept for the disconnect handler, which has no activity of its own to start from.
        appContext = context;
        EMOptions options = new EMOptions();
        // the rows send read receipts
        options.setRequireAck(true);
        // The client is initialized before ChatSessionManager and the listener below make use of
        // it.
        EMClient.getInstance().init(context, options);
        ChatSessionManager.getInstance().init(context);
        EMClient.getInstance().addConnectionListener(new EMConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected(int error) {
                String reason = null;
                // Only these account-loss codes lead to MainActivity; for any other code reason
                // stays null and nothing happens.
                if (error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
                    reason = "conflict";
                } else if (error == EMError.USER_REMOVED) {
                    reason = "account_removed";
                } else if (error == EMError.USER_FORBIDDEN) {
                    reason = "user_forbidden";
                } else if (error == EMError.USER_KICKED_BY_CHANGE_PASSWORD) {
                    reason = "kicked_by_change_password";
                } else if (error == EMError.USER_KICKED_BY_OTHER_DEVICE) {
                    reason = "kicked_by_another_device";
                }
                if (reason != null) {
                    Intent intent = new Intent(appContext, MainActivity.class);
                    // The stored context is not an activity, so the new-task flag is needed to
                    // start an activity from it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The reason is the key of the extra, not its value, so MainActivity receives
                    // for example conflict=true.
                    intent.putExtra(reason, true);
                    appContext.startActivity(intent);
                }
            }
        });
    }

    public void registerActivity(Activity activity) {
        ChatSessionManager.getInstance().addActivity(activity);
    }

    public void unregisterActivity(Activity activity) {
        ChatSessionManager.getInstance().removeActivity(activity);
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Handles each message received while the main screen listens.
     */
    public static class MessageHandler {
        public void handleMessage(EMMessage message) {
            // Every received message is passed on, and the notifier decides whether it beeps or
            // posts a notification.
            ChatSessionManager.getInstance().getNotifier().notifyUnread(message);
        }
    }

    /**
     * The peer's display name, or the hx id while no profile is kept.
     */
    public String getUserName(String hxId) {
        String profile = SharedPrefs.getString(hxId);
        // The separator is regex-escaped for split. For the profile reader####a.png####1####7 the
        // name is reader.
        return TextUtils.isEmpty(profile) ? hxId : profile.split("\\#\\#\\#\\#")[0];
    }

    public String getUserAvatar(String hxId) {
        String profile = SharedPrefs.getString(hxId);
        // Index 1 is the avatar, a.png in the same example. With no profile the result is an empty
        // string rather than a path.
        return TextUtils.isEmpty(profile) ? "" : profile.split("\\#\\#\\#\\#")[1];
    }

    /**
     * One line for a message in lists and notifications.
     */
    public String getMessageDigest(EMMessage message) {
        if (message.getType() == EMMessage.Type.TXT) {
            return ((EMTextMessageBody) message.getBody()).getMessage();
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            return "[图片]";
        }
        // Any other message type gets an empty digest.
        return "";
    }

    /**
     * Fetches the profile of an hx id (User/getUsersByHx) into the cache, then runs done on the
     * main thread. If none can be had and fallbackName is given, keeps that name with blank fields.
     */
    public void loadUserProfile(final String hxId, final String fallbackName, final Runnable done) {
        OkHttpUtils.post().url("https://api.booklending.example/index.php?&c=User&a=getUsersByHx")
                .params(ApiUrls.commonParams())
                .addParams("hx_ids", hxId)
                .addParams("tk", ApiUrls.usersByHxUrl("&hx_ids=" + hxId))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        JSONObject json = JSON.parseObject(response);
                        // errorCode 0 marks success. Every user in the list is stored, not only
                        // the one asked for, each under that user's own hx_id.
                        if (json.getIntValue("errorCode") == 0) {
                            JSONArray list = json.getJSONObject("data").getJSONArray("list");
                            for (int i = 0; i < list.size(); i++) {
                                JSONObject user = list.getJSONObject(i);
                                SharedPrefs.putString(user.getString("hx_id"), user.getString("username") + "####" + user.getString("headpic")
                                        + "####" + user.getString("sex") + "####" + user.getString("id"));
                            }
                        }
                        // Both the response path and the error path end here, so done runs whether
                        // or not a profile was found.
                        finishLoad(hxId, fallbackName, done);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        finishLoad(hxId, fallbackName, done);
                    }
                });
    }

    /**
     * The fallback profile of name "#### #### #### " splits into the name and three single spaces,
     * so index 1 reads a space.
     */
    private void finishLoad(String hxId, String fallbackName, Runnable done) {
        // The rows split the profile into four fields, so the blanks are spaces.
        if (TextUtils.isEmpty(SharedPrefs.getString(hxId)) && fallbackName != null) {
            SharedPrefs.putString(hxId, fallbackName + "#### #### #### ");
        }
        // done may be null when the caller only wants the cache filled.
        if (done != null) {
            done.run();
        }
    }
}
