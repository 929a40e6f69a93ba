// Stand-in for the Weibo Android SDK (can't be had here): what the Weibo app's answer is handed to.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
