/*
 * Adds progress percentages and a today-complete signal to the task success and failure callbacks.
 */
package com.dramerel.aceband.sdk;

/**
 * 同步任务的进度回调
 */
public interface BleSyncProgressListener extends BleTaskListener {
    void progress(int progress);

    /**
     * 当天的数据已同步完成
     */
    void syctodayDataOver();
}
