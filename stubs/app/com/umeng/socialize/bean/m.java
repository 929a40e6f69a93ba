// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: the service kind.
package com.umeng.socialize.bean;

public enum m {
    SOCIAL
}
