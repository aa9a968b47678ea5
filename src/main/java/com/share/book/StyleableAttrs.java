package com.share.book;

/**
 * The styleable attribute arrays that the custom views read by index (declared in res/values/attrs.xml).
 */
public class StyleableAttrs {

    public static class EaseChatMessageListStyleable {
        public static final int[] EaseChatMessageList = R.styleable.EaseChatMessageList;
        public static final int[] EaseConversationList = R.styleable.EaseConversationList;
        public static final int[] MultiTagView = R.styleable.MultiTagView;
    }
}
