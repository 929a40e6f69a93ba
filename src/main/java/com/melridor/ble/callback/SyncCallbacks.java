/*
 * Declares synchronisation listeners: a progress listener with start, finish, count and typed-data
 * events, a plain success listener, and a device listener delivering an Activity2. All share
 * onError(int, String) through SyncErrorCallback.
 */
package com.melridor.ble.callback;

import com.melridor.health.Activity2;

import org.json.JSONArray;

public class SyncCallbacks {

    public interface SyncErrorCallback {
        void onError(int code, String msg);
    }

    public interface SyncProgressCallback extends SyncErrorCallback {
        void onStart();
        void onFinish();
        /**
         * Progress is reported as a current value and a total rather than as a percentage.
         */
        void onCount(int current, int total);
        void onData(int dataType, JSONArray data);

        @Override
        void onError(int code, String msg);
    }

    public interface SyncDoneCallback extends SyncErrorCallback {
        void onSuccess();

        @Override
        void onError(int code, String msg);
    }

    public interface SyncDeviceCallback extends SyncErrorCallback {
        void onDevice(Activity2 device);

        @Override
        void onError(int code, String msg);
    }
}
