/*
 * Gets the device id after a bind or unbind, or an error message.
 */
package com.dramerel.aceband.sdk;

/**
 * 绑定或解绑设备回调
 */
public interface BindOrUnBindDeviceCallback {
    void onComplete(String devId);

    void onError(String errorMsg);
}
