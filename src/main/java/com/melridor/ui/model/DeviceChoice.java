package com.melridor.ui.model;

/**
 * One product offered in the add-device list: its name, product type, feature remark, picture and
 * the id the connect screen is started with.
 */
public class DeviceChoice {

    /**
     * Every field is final and set once in the constructor, so a choice never changes after the
     * list is built.
     */
    private final String deviceName;
    private final String type;
    private final String remark;
    private final int imageResId;
    private final String deviceId;

    public DeviceChoice(String deviceName, String type, String remark, int imageResId, String deviceId) {
        this.deviceName = deviceName;
        this.type = type;
        this.remark = remark;
        this.imageResId = imageResId;
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns the type argument given to the constructor.
     */
    public String getDeviceType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
