/*
 * Decodes a 17-byte sensor report into an id, type, level, signal, and environmental and
 * electrical readings. Two-byte values are big-endian. Temperature, humidity, voltage, current and
 * power are divided by 10 to one decimal place through MathUtil.divide, while pressure stays a raw
 * integer. In signal, humidity, pressure, voltage, current and power, a field that is all 0xFF is
 * stored as 0.
 */
package com.norvefen.sensor;

import com.norvefen.header.ParseException2;
import com.norvefen.header.MathUtil;

public class SensorReading {
    private int id;
    private int type;
    private int level;
    private int signal;
    private float temperature;
    private float humidity;
    private int pressure;
    private float voltage;
    private float current;
    private float power;

    public static SensorReading parse(byte[] data) throws ParseException2 {
        // A wrong length throws ParseException2, and every index up to 16 is read below.
        if (data.length != 17) {
            throw new ParseException2("data format error");
        }
        SensorReading result = new SensorReading();
        // The id is one-based, so a raw 0 is stored as 1.
        result.setId( (data[1] & 0xFF) + 1);
        result.setType(data[2] & 0xFF);
        result.setLevel(data[3] & 0xFF);

        if( (data[4]&0xFF) ==0xFF)
            result.setSignal(0);
        else
            result.setSignal(data[4] & 0xFF);

        // Big-endian tenths: bytes 0x01, 0x04 give 260, which becomes 26.0. There is no 0xFF check
        // here, so 0xFFFF decodes as 6553.5.
        result.setTemperature((float)MathUtil.divide((data[6]&0xFF)*256+ (data[7]&0xFF),10.0,1));

        if( ((data[8]&0xFF)==0xFF) && ((data[9]&0xFF)==0xFF) )
            result.setHumidity(0);
        else
            result.setHumidity((float)MathUtil.divide((data[8]&0xFF)*256+ (data[9]&0xFF),10.0,1));

        if( ((data[10]&0xFF)==0xFF) && ((data[11]&0xFF)==0xFF) )
            result.setPressure(0);
        else
            result.setPressure( ((data[10] &0xFF)*256 + (data[11] &0xFF)));

        if( (data[12]&0xFF) ==0xFF && ( (data[13]&0xFF)==0xFF ) )
            result.setVoltage(0);
        else
            result.setVoltage((float)MathUtil.divide((data[12]&0xFF)*256+ (data[13]&0xFF),10.0,1));

        if( (data[14]&0xFF) ==0xFF && ( (data[15]&0xFF)==0xFF ) )
            result.setCurrent(0);
         else
            result.setCurrent((float)MathUtil.divide((data[14]&0xFF)*256+ (data[15]&0xFF),10.0,1));

        if( (data[16]&0xFF) ==0xFF)
            result.setPower(0);
        else
            result.setPower((float)MathUtil.divide((data[16]&0xFF),10.0,1));
        return result;
    }

    public void setId(int i) {
        this.id = i;
    }

    public void setType(int t) {
        this.type = t;
    }

    public void setLevel(int l) {
        this.level = l;
    }

    /**
     * A value of 0xFF leaves the previous signal in place. parse maps 0xFF to 0 before calling, so
     * this never applies there.
     */
    public void setSignal(int s) {
        if (s != 0xFF)
            this.signal = s;
    }

    public void setTemperature(float t) {
        this.temperature = t;
    }

    public void setHumidity(float h) {
        this.humidity = h;
    }

    public void setPressure(int p) {
        this.pressure = p;
    }

    public void setVoltage(float v) {
        this.voltage = v;
    }

    public void setCurrent(float c) {
        this.current = c;
    }

    public void setPower(float p) {
        this.power = p;
    }

}
