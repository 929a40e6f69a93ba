/*
 * Collects the UUIDs of the SUOTA service, its characteristics and standard device-information
 * characteristics. It also holds the command values written to MEM_DEV, the status codes read from
 * SERV_STATUS notifications and the chunk size File uses. BluetoothManager writes int commands
 * little-endian, so each command's top byte travels last.
 */
package com.dialog.suota.data;

import java.util.UUID;

/**
 * SUOTA服务(手环固件空中升级)的UUID和命令值
 */
public class Statics {
    /**
     * BluetoothManager.spota looks characteristics up only under this service; a device without it
     * fails the upgrade at the notification step.
     */
    public static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    /**
     * Takes the memory type in its top byte, then END_SIGNAL or REBOOT_SIGNAL; e.g. END_SIGNAL
     * goes out as {0x00, 0x00, 0x00, 0xFE}.
     */
    public static final UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID SPOTA_MEM_INFO_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public static final UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    /**
     * Each notification carries one status byte: IMG_STARTED or CMP_OK move the upgrade on, and
     * any other value fails it.
     */
    public static final UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
    /**
     * The standard client characteristic configuration descriptor, written to turn on SERV_STATUS
     * notifications.
     */
    public static final UUID SPOTA_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /** 写入MEM_DEV的存储类型：SPI flash */
    public static final int MEMORY_TYPE_SPI = 0x13;
    /** 写入MEM_DEV：传输结束 */
    public static final int END_SIGNAL = 0xfe000000;
    /** 写入MEM_DEV：重启 */
    public static final int REBOOT_SIGNAL = 0xfd000000;

    /** SERV_STATUS通知：开始接收镜像 */
    public static final int SPOTAR_IMG_STARTED = 0x10;
    /** SERV_STATUS通知：一块数据或结束命令处理成功 */
    public static final int SPOTAR_CMP_OK = 0x02;

    /** BLE每次写入的最大字节数 */
    public static final int CHUNK_SIZE = 20;
}
