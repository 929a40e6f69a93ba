package com.dramerel.aceband.sdk.service;

/**
 * 手环的GATT服务和特征UUID
 */
public class AceBandGattAttributes {
    /** 手环的串口服务 */
    public static final String BLE_SHIELD_SERVICE = "713d0000-503e-4c75-ba94-3148f18d941e";
    /** 通知接收 (手环 -> 手机) */
    public static final String BLE_SHIELD_RX = "713d0002-503e-4c75-ba94-3148f18d941e";
    /** 写操作 (手机 -> 手环) */
    public static final String BLE_SHIELD_TX = "713d0003-503e-4c75-ba94-3148f18d941e";
    /** 标准的客户端特征配置描述符 0x2902 */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
