/*
 * Holds the display options that message rows read on every bind. It is built only through
 * ChatStyleBuilder, whose build() copies the builder's current values, so the builder can be
 * changed and built again without touching earlier styles. After building, only the nickname flag
 * can still change.
 */
package com.share.book.easechat.model;

import android.graphics.drawable.Drawable;

/**
 * How the message list shows its rows: sender nicknames, timestamps and the bubble of each side.
 */
public class ChatStyle {

    private boolean showUserNick;
    private boolean showTimestamp;
    private Drawable leftBubble;
    /**
     * Either bubble may be null; rows then keep their layout's own background for that side.
     */
    private Drawable rightBubble;

    private ChatStyle(ChatStyleBuilder builder) {
        showUserNick = builder.showUserNick;
        showTimestamp = builder.showTimestamp;
        leftBubble = builder.leftBubble;
        rightBubble = builder.rightBubble;
    }

    public boolean isShowUserNick() {
        return showUserNick;
    }

    public void setShowUserNick(boolean showUserNick) {
        this.showUserNick = showUserNick;
    }

    public boolean isShowTimestamp() {
        return showTimestamp;
    }

    public Drawable getLeftBubble() {
        return leftBubble;
    }

    public Drawable getRightBubble() {
        return rightBubble;
    }

    public static class ChatStyleBuilder {
        /**
         * Unset flags default to false and unset bubbles to null, so an empty builder yields a
         * style that shows neither nicknames nor timestamps and keeps default backgrounds.
         */
        private boolean showUserNick;
        private boolean showTimestamp;
        private Drawable leftBubble;
        private Drawable rightBubble;

        public ChatStyleBuilder setShowUserNick(boolean showUserNick) {
            this.showUserNick = showUserNick;
            return this;
        }

        public ChatStyleBuilder setShowTimestamp(boolean showTimestamp) {
            this.showTimestamp = showTimestamp;
            return this;
        }

        public ChatStyleBuilder setLeftBubble(Drawable leftBubble) {
            this.leftBubble = leftBubble;
            return this;
        }

        public ChatStyleBuilder setRightBubble(Drawable rightBubble) {
            this.rightBubble = rightBubble;
            return this;
        }

        public ChatStyle build() {
            return new ChatStyle(this);
        }
    }
}
