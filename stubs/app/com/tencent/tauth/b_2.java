// Stand-in for the Tencent QQ Open SDK (can't be had here): the result listener under the obfuscated name one caller uses.
package com.tencent.tauth;

public interface b_2 extends IUiListener {
}
