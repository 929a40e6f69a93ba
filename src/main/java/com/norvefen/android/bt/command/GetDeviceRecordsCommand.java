/*
 * Collects a records download from the device into a growing buffer and posts it through the
 * handler once the end marker arrives. At byte 25, the zone byte at offset 8 is handled in one of
 * two ways: it is read into userZone and the second frame is rewritten as "BT:" plus the zone, or
 * it is overwritten with the configured zone. The static parsers then split a finished buffer. The
 * header comes from offsets 8 to 24, and record data from offset 40 goes to the blood pressure or
 * blood glucose parser chosen by the header's type.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.bloodpressure.RecordHeader;
import com.norvefen.bloodpressure.RecordParserFactory;
import com.norvefen.header.HeaderParserFactory;
import com.norvefen.header.ParseException2;
import com.norvefen.header.bloodglucose.BgmHeader;
import com.norvefen.header.bloodglucose.BgmParserFactory;

import java.util.Arrays;

public class GetDeviceRecordsCommand extends BaseCommand {

    /**
     * Count of bytes accepted so far; it is also the index just past the last stored byte.
     */
    protected int receivedLength;
    protected byte[] receiveBuffer;
    protected int userZone;
    //是否讀取現有裝置上的使用者
    private boolean readZoneFromDevice;

    /**
     * Parses the zone text into userZone, then rewrites the payload of the frame at index 1 as
     * "BT:" followed by the zone. If the text is not a number, userZone keeps its old value but
     * the payload is still rewritten. A missing second frame only logs a warning.
     */
    private void applyZone(String zone) {
        try {
            userZone = Integer.parseInt(zone);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            CommandFrame frame = getFrames().get(1);
            frame.setPayload(("BT:" + zone).getBytes());
        } catch (Exception ex) {
            Log.w("H&L-BaseLib-BlueTooth", "this command(CommandGetDeviceRecords) had been used "
                    + "before , please re-allocate a new object and setInternalUserZone must "
                    + "use before aBlueToothDeviceConnection.sendCommand ");
        }
    }

    @Override
    public boolean isComplete() {
        return finished;
    }

    /**
     * 由所取得的標頭資料中解析得出現在設定的USER
     */
    private int parseZone(byte[] rsc) {
        // Maps byte 8 to a zone: 0x00 gives 0, 0x10 gives 1, 0x20 gives 2, and any other value
        // falls back to 0.
        int result = 0;
        if ((rsc[8] & 0xff) == 0x00) {
            result = 0;
        } else {
            if ((rsc[8] & 0xff) == 0x10) {
                result = 1;
            } else {
                if ((rsc[8] & 0xff) == 0x20) {
                    result = 2;
                }
            }
        }
        return result;
    }

    @Override
    public void receiveByte(int value, Object sender) {
        // 從指定的服務及特徵收的資料或是由於支援限制沒有指定來源資訊，則將資料放入指定緩衝區
        if (sender == null
                || sender.toString().equalsIgnoreCase(
                "0000fff4-0000-1000-8000-00805f9b34fb")) {
            // 紀錄已經接收位元數
            receivedLength++;
            // 緩衝區不足時擴充容量
            if (receiveBuffer == null || receivedLength > receiveBuffer.length) {
                // The new size is twice the current count, so the first byte yields a 2-byte
                // buffer, the third grows it to 6 and the seventh to 14. This guarantees room for
                // the write below.
                receiveBuffer = Arrays.copyOf(
                        receiveBuffer == null ? new byte[0] : receiveBuffer, receivedLength * 2);
            }
            if (receivedLength <= receiveBuffer.length) {
                // 將位元存入緩衝區
                receiveBuffer[receivedLength - 1] = (byte) value;
                // ------- 資料標頭的解釋
                if (receivedLength == 25) {
                    // 取得標頭訊息後開始判斷
                    int headerValue = receiveBuffer[8] & 0xff;
                    // Only the three known zone codes are acted on; any other value at offset 8
                    // stays as received.
                    if (headerValue == 0x00 || headerValue == 0x10
                            || headerValue == 0x20) {
                        if (readZoneFromDevice) {
                            userZone = parseZone(receiveBuffer);
                            //預先產生送出命令
                            applyZone(userZone + "");
                        } else {
                            // Writing the configured zone into the buffer means the data posted
                            // later carries the caller's zone rather than the device's.
                            if (userZone == 0) {
                                receiveBuffer[8] = 0x00;
                            } else {
                                if (userZone == 1) {
                                    receiveBuffer[8] = 0x10;
                                } else {
                                    if (userZone == 2) {
                                        receiveBuffer[8] = 0x20;
                                    }
                                }
                            }
                        }
                    }
                }
                // ------- 資料尾端靜止碼為 0xF7 及 0xF8
                if (receivedLength > 287 && !finished
                        && (byte) value == (byte) 0xF8
                        && receiveBuffer[receivedLength - 2] == (byte) 0xF7) {
                    // 資料傳輸結束，透過MainHandler送出資料
                    if (this.handler != null) {
                        //呼叫訊息回饋
                        Message msg = handler.obtainMessage(2001, 1, -1);
                        // This is reached only once more than 287 bytes are in and the last two
                        // are 0xF7 then 0xF8, while finished is still false, so the data is posted
                        // once. arg1 is then changed from 1 to 1001, and Data holds exactly
                        // receivedLength bytes.
                        msg.arg1 = 1001;
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(receiveBuffer,receivedLength));
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    // 設定為已完成
                    setFinished(true);
                }
            }
        }
    }

    /**
     * 解析記錄資料
     *
     * @param header    記錄資料的標頭資訊
     * @param frameData 記錄框架
     * @return 實際記錄列表
     * @throws ParseException2
     */
    public static Object parseDataFrame(Object header, byte[] frameData)
            throws ParseException2 {
        // The record slice runs from offset 40 to eight bytes before the end, so a 300-byte frame
        // gives the range 40 to 292.
        if (header instanceof RecordHeader) {
            return RecordParserFactory.getInstance().parseMemoryRecords(
                    (RecordHeader) header,
                    RecordParserFactory.copyRange(frameData, 40, frameData.length - 8));
        } else if (header instanceof BgmHeader) {
            // For glucose data the slice length follows the header's record count at 6 bytes each,
            // so a count of 10 gives the range 40 to 100.
            return BgmParserFactory.newInstance().parseRecords(
                    (BgmHeader) header,
                    BgmParserFactory.copyRange(frameData, 40,
                            ((BgmHeader) header).getCount() * 6 + 40));
        } else {
            // Any other header type, including null, yields null rather than an exception.
            return null;
        }
    }

    /**
     * 解析記錄資料之標頭資訊
     *
     * @param frameHeaderData 標頭資料
     * @return 記錄標頭資訊
     * @throws ParseException2
     */
    public static Object parseHeader(byte[] frameHeaderData)
            throws ParseException2 {
        // The header is the slice from offset 8 to 24, handed to the shared header parser.
        return HeaderParserFactory.getInstance().parseHeader(
                RecordParserFactory.copyRange(frameHeaderData, 8, 24));
    }


    @Override
    public void setInfo(BTInfo info) {
        this.info = info;
    }

    @Override
    public void notifyTimeout() {
        // Posts message 6 with the BTInfo a single time; later calls do nothing because finished
        // is then true.
        if (!finished) {
            Message msg = handler.obtainMessage(6, 1, -1);
            Bundle bundle = new Bundle();
            //加入連接資訊
            bundle.putParcelable("BTInfo", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
            finished = true;
        }
    }
}
