// Stand-in for the Weibo Android SDK (can't be had here): a web page in a post.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
