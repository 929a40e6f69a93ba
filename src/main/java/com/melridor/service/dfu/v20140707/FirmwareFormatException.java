/*
 * Signals a malformed HEX record; because it is an IOException, the callers' existing I/O error
 * handling catches it.
 */
package com.melridor.service.dfu.v20140707;

import java.io.IOException;

public class FirmwareFormatException extends IOException {

    public FirmwareFormatException(String message) {
        super(message);
    }
}
