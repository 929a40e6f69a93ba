package com.norvefen.android.bt.connection;

import com.norvefen.android.connection.ConnectionException;

/**
 * The raw write channel a command uses to answer the meter in the middle of a transfer.
 */
public interface BtConnection {

    /**
     * Link state: 0 none, 2 connecting, 3 connected.
     */
    int getState();

    /**
     * Throws ConnectionException when the bytes cannot be written to the link.
     */
    void write(byte[] data) throws ConnectionException;
}
