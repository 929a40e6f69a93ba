/*
 * Gson target for the checkappid response; HttpUtil.checkAppid rejects the result when either
 * field is null.
 */
package com.dramerel.aceband.ble.net.pojo;

/**
 * AppId授权结果
 */
public class CheckAppIdResult {
    public String expire;
    public String scode;
}
