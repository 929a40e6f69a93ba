/*
 * Holds a payload as an int type, a byte array and a boolean flag; each data setter also sets
 * dataLength from the array.
 */
package com.melridor.customizeclass;

import java.nio.charset.Charset;

public class BinaryPayload {
	private int type = 0;
	private byte[] data = new byte[0];
	private int dataLength = 0;
	private boolean flag = false;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	public void setDataFromString(String str) {
		// dataLength counts UTF-8 bytes, not characters: "é" gives 2.
		data = str.getBytes(Charset.forName("UTF-8"));
		dataLength = data.length;
	}
	
	public void setData(byte[] data) {
		this.data = data;
		dataLength = this.data.length;
	}
	
	public int getDataLength() {
		return dataLength;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	
	public boolean isFlag() {
		return flag;
	}
}
