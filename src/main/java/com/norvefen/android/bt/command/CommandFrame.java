/*
 * Holds one outgoing frame: the raw payload bytes to write and an integer value that starts at
 * zero.
 */
package com.norvefen.android.bt.command;

public class CommandFrame {

    private byte[] payload;
    private int value = 0;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * 取得指令值
     */
    public int getValue() {
        return value;
    }

    /**
     * 設定指令值
     */
    public void setValue(int value) {
        this.value = value;
    }
}
