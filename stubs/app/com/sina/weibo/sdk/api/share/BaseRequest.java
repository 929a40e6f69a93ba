// Stand-in for the Weibo Android SDK (can't be had here): a request to the Weibo app.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
