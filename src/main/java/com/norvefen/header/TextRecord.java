/*
 * Mutable holder for one model string, read and written through accessors.
 */
package com.norvefen.header;

public class TextRecord {
	private String model;
	
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}

}
