/*
 * Holds the result code that the reply types extend.
 */
package com.dramerel.aceband.ble.bean;

/**
 * 结果码：0成功，负数为错误
 */
public class BaseResponse {
    public int code;
}
