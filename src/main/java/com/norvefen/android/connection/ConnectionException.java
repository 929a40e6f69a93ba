package com.norvefen.android.connection;

/**
 * Thrown when bytes cannot be written to the meter's Bluetooth link.
 */
public class ConnectionException extends Exception {

	/**
	 * Only a message is kept; no cause is attached.
	 */
	public ConnectionException(String message) {
		super(message);
	}
}
