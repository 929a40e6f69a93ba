// Stand-in for the Weibo Android SDK (can't be had here): the sign-in listener under the obfuscated name one caller uses.
package com.sina.weibo.sdk.a;

import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface c extends WeiboAuthListener {
}
