/*
 * Follows a firmware update through preparation, start, progress, restart and a final success or
 * failure.
 */
package com.dramerel.aceband.sdk;

/**
 * 固件升级回调
 */
public interface OtaCallback {
    void onProgress(int progress);

    void onStart(String msg);

    void onFailed(String msg);

    void onSuccess();

    void onPrepareUpdate(String msg);

    void onPostUpdateRestart(String msg);
}
