// Stand-in for the Facebook Android SDK (can't be had here): a result listener.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
