// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: the platforms shared to.
package com.umeng.socialize.bean;

public enum q {
    WEIXIN,
    WEIXIN_CIRCLE
}
