/*
 * DfuController reports plain failure codes through onFailure and failures from the OTA path
 * through onError.
 */
package com.melridor.ble.callback;

public class UpdateCallbacks {

    public interface UpdateProgressCallback {
        void onSuccess();
        void onError(int code, String msg);
        void onFailure(int errorCode);

        void onProgress(int progress);
    }
}
