/*
 * Declares two listeners: a UserProfile transfer report with progress and a stored flag, and a
 * boolean power-off report; both take error codes with messages.
 */
package com.melridor.ble.callback;

import com.melridor.health.UserProfile;

public class TransferCallbacks {
    public interface ProgressCallback {
        void onTransfer(UserProfile profile, int progress, boolean stored);
        void onError(int code, String msg);
    }

    public interface PowerCallback {
        void onPower(boolean off);
        void onError(int code, String msg);
    }
}
