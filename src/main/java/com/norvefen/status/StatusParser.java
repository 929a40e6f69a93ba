/*
 * Builds a StatusFrame from raw bytes: the index from byte 30, validity through
 * StatusFrame.checkFrame, and the mode from the low bit of byte 2.
 */
package com.norvefen.status;

import com.norvefen.header.ParseException2;

public class StatusParser {
    /**
     * The constructor is private, so instances come only from create.
     */
    private StatusParser(){

    }
    public static StatusParser create(){
        return  new StatusParser();
    }
    public StatusFrame parse(byte[]data)  throws ParseException2{
        StatusFrame result = new StatusFrame();
        try {
            // Byte 30 is read first: null or input of 30 bytes or fewer returns null after
            // printing a stack trace. A 31-byte input passes this step, but checkFrame then throws
            // ParseException2.
            result.setIndex(data[30] & 0xFF);
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
        result.setValid(StatusFrame.checkFrame(data));

        result.setMode(data[2] & 0x01);

        return result;
    }

}
