/*
 * Keeps the set of registered activities, which ChatManager's register and unregister calls
 * maintain. It also owns the Notifier that ChatManager's MessageHandler calls for each received
 * message. Notifier checks whether any activity is registered to choose between a short tone and a
 * system notification, so this list decides how a message is announced.
 */
package com.share.book.easechat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.v4.app.NotificationCompat;

import com.hyphenate.chat.EMMessage;
import com.share.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's activities now in the foreground (the main screen and the chat screen register
 * themselves) and the notifier of new messages.
 */
public class ChatSessionManager {

    private static final ChatSessionManager instance = new ChatSessionManager();

    /**
     * Every method that reads or changes this list holds this object's lock.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    private Notifier notifier;

    private ChatSessionManager() {
    }

    public static ChatSessionManager getInstance() {
        return instance;
    }

    /**
     * Until ChatManager.init calls this, getNotifier returns null.
     */
    void init(Context context) {
        notifier = new Notifier(context);
    }

    public synchronized void addActivity(Activity activity) {
        // Duplicates are skipped, so a single remove always takes an activity out.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    synchronized boolean hasForegroundActivities() {
        return !activities.isEmpty();
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public class Notifier {
        private final Context context;
        private ToneGenerator toneGenerator;

        Notifier(Context context) {
            this.context = context;
        }

        /**
         * A message of the open conversation, already on screen: a short tone.
         */
        public void notifyReceived(EMMessage message) {
            if (toneGenerator == null) {
                // Created on first use and reused for every tone after that; 80 is the volume on
                // the generator's 0 to 100 scale.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            }
            // Plays a beep for 150 milliseconds.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }

        /**
         * A message not on screen: a tone while the app is in front, else a notification that
         * opens its conversation.
         */
        public void notifyUnread(EMMessage message) {
            // Any registered activity counts as in front, so only a beep plays even when that
            // activity shows a different conversation.
            if (hasForegroundActivities()) {
                notifyReceived(message);
                return;
            }
            String from = message.getFrom();
            Intent intent = new Intent(context, ChatActivity.class);
            // The stored context need not be an activity, so the new-task flag is set for starting
            // ChatActivity from the notification.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("userId", from);
            // The name is looked up now so that ChatActivity can keep it as the fallback profile
            // name.
            intent.putExtra("userName", ChatManager.getInstance().getUserName(from));
            // The sender's hash code is both the request code and the notification id. One sender
            // therefore keeps one notification, replaced by each new message, and
            // FLAG_UPDATE_CURRENT refreshes the extras of its pending intent.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(ChatManager.getInstance().getUserName(from))
                    .setContentText(ChatManager.getInstance().getMessageDigest(message))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, from.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(from.hashCode(), builder.build());
        }
    }
}
