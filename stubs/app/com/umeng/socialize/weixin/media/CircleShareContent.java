// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: a WeChat Moments share.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
