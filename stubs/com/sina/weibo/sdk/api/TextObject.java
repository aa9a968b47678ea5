// Stand-in for the Sina Weibo SDK (share): the text of a post.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
    public String title;
    public String actionUrl;
}
