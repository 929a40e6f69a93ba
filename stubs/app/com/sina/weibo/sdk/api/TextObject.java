// Stand-in for the Weibo Android SDK (can't be had here): the text of a post.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
