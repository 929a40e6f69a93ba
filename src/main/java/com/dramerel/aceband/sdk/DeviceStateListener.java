/*
 * Receives connect and disconnect by MAC address, signal strength, battery level, pushed heart
 * rate and sport JSON, and the band's photo and find-phone requests.
 */
package com.dramerel.aceband.sdk;

/**
 * 设备状态和手环主动上报数据的监听器
 */
public interface DeviceStateListener {
    void connect(String mac_address);

    void disConnect(String mac_address);

    void rssiChange(int rssi);

    void pushBatteryPower(int powerValue);

    void pushHeartRateData(String json);

    void pushSportData(String json);

    void takePhoto();

    void deviceFindPhone();
}
