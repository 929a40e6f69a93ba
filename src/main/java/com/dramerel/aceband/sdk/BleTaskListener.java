/*
 * Two result callbacks, success and failure, each carrying one JSON string.
 */
package com.dramerel.aceband.sdk;

/**
 * 单条手环任务的结果回调，结果均为JSON
 */
public interface BleTaskListener {
    void onSuccess(String json);

    void onFailed(String json);
}
