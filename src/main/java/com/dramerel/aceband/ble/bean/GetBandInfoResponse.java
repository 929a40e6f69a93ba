package com.dramerel.aceband.ble.bean;

/**
 * 0x0c 设备信息回包
 */
public class GetBandInfoResponse extends BaseResponse {
    /** 是否佩戴，0为未佩戴 */
    public int wear;
    /** 固件版本 */
    public String version;
}

