/*
 * Declares a listener that reports either success or an error code with a message.
 */
package com.melridor.ble.callback;

public class StateCallbacks {

    public interface StateListener {
        void onSuccess();
        void onError(int code, String msg);
    }
}
