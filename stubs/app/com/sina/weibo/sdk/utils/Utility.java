// Stand-in for the Weibo Android SDK (can't be had here): helpers.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public final class Utility {
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
