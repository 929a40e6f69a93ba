package com.melridor.ui.model;

/**
 * One stored device as the device list shows it: product line, battery, connection, serial number,
 * firmware, and the newer firmware and change log found by the firmware check.
 */
public class DeviceInfo {

    private final String deviceName;
    private final int power;
    private final boolean connected;
    private final String serialNumber;
    private final String firmwareVersion;
    private final boolean charging;
    /**
     * The only mutable fields: they start null and are filled later by the firmware check through
     * their setters.
     */
    private String newFirmwareVersion;
    private String changeLog;

    public DeviceInfo(String deviceName, int power, boolean connected, String serialNumber, String firmwareVersion,
                      boolean checked, boolean charging, boolean supportsNotification) {
        this.deviceName = deviceName;
        this.power = power;
        this.connected = connected;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.charging = charging;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** Battery percentage; -1 while the device is charging. */
    public int getPowerNumber() {
        // Charging takes precedence over the stored level; for example, a charging device at 80
        // reports -1, so a negative value means charging, not a battery level.
        return charging ? -1 : power;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getNewFirmwareVersion() {
        return newFirmwareVersion;
    }

    public void setNewFirmwareVersion(String newFirmwareVersion) {
        this.newFirmwareVersion = newFirmwareVersion;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }
}
