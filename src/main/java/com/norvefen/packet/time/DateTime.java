/*
 * Holds a date and time decoded from a seven-byte block, one byte per field except the year.
 */
package com.norvefen.packet.time;

public class DateTime {
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int minutes = 0;
    private int seconds = 0;

    public static DateTime parse(byte[] data){
        DateTime result ;

        // Any length other than 7, or null, gives null, and Packet.parse stores that null as its
        // timestamp.
        if (data==null ||data.length!=7) {
            return null;
        }else {
            result = new DateTime();
            result.setYear( data[0] & ((data[1]&0xFF)*256 + 255) );
            result.setMonth(data[2]&0xFF);
            result.setDay(data[3]&0xFF);
            result.setHour(data[4]&0xFF);
            // Masking with 0xFF reads each byte as 0 to 255, so values above 127 do not come out
            // negative.
            result.setMinutes((int) (0xFF & data[5]));
            result.setSeconds((int) (0xFF & data[6]));
        }
        return result ;
    }


    public void setYear(int y){
        this.year = y;
    }

    public void setMonth(int m){
        this.month = m;
    }

    public void setDay(int d){
        this.day = d;
    }

    public void setHour(int h){
        this.hour=h;
    }

    public void setMinutes(int m){
        this.minutes=m;
    }

    public void setSeconds(int s){
        this.seconds=s;
    }

}
