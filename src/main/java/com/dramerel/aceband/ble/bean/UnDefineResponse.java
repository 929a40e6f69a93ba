/*
 * Adds the raw reply as hex text to the result code.
 */
package com.dramerel.aceband.ble.bean;

/**
 * 没有专门解析的回包，以数据位/十六进制文本返回
 */
public class UnDefineResponse extends BaseResponse {
    public String hexString;
}
