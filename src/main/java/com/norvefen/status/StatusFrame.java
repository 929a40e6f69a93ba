/*
 * Holds a status frame's index, mode bit and validity; checkFrame decides validity from bytes 4
 * and 5.
 */
package com.norvefen.status;

import com.norvefen.header.ParseException2;

public class StatusFrame {

    private int index = 0;

    private boolean valid ;
    private int mode = 0;

    public  void setMode(int m){
        this.mode = m;
    }

    public void setValid(boolean v){
        this.valid = v;
    }

    public static  boolean checkFrame(byte[] data) throws ParseException2 {
        // Null input or input under 32 bytes throws rather than returning false.
        if (data==null || data.length< 32)
            throw new ParseException2("data null or data length error");
        // The frame is valid only when bytes 4 and 5 are both 0xFF.
        return ((data[4] & 0xFF) == 255 && (data[5] & 0xFF) == 255);
    }

    public void setIndex(int i){
        this.index = i;
    }
}
