/*
 * Gets each band a scan finds, then one call when the scan ends.
 */
package com.dramerel.aceband.sdk;

import com.dramerel.aceband.ble.bean.BandDeviceBean;

/**
 * 扫描手环的回调
 */
public interface ScanDeviceListener {
    void scanFindOneDevice(BandDeviceBean band);

    void scanFinish();
}
