// Stand-in for the Tencent QQ Open SDK (can't be had here): the result listener.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
