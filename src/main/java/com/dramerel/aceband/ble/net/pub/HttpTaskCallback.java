/*
 * Receives an HttpUtil request's outcome on the main thread: the response body on success, or an
 * error text on failure.
 */
package com.dramerel.aceband.ble.net.pub;

public interface HttpTaskCallback {
    void onFail(String errorMsg);

    void onResponse(String val);
}
