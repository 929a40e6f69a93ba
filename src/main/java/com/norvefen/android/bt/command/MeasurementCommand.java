/*
 * Receives one measurement into a fixed-size buffer and works out, from the bytes seen so far,
 * which device type sent it and how long the reply will be. At byte 9 the device type is read;
 * type 2 switches the second outgoing frame to 0xAE and expects 40 bytes. Type 1 switches to 0xAD
 * and 65 bytes when byte 23 carries the flag. A 0xFF at position 33, 34 or 35 ends early with
 * message 2048. Reaching expectedLength posts 2042, then writes 0xA8 to the connection after 900
 * ms. Overflowing the buffer counts as a timeout.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.connection.ConnectionException;
import com.norvefen.bloodpressure.RecordList;
import com.norvefen.bloodpressure.RecordParserFactory;
import com.norvefen.header.HeaderParserFactory;
import com.norvefen.header.ParseException2;
import com.norvefen.header.bloodglucose.BgmParserFactory;
import com.norvefen.header.bloodglucose.BgmRecord;

import java.util.Arrays;

public class MeasurementCommand extends BaseCommand {

    /**
     * Not allocated in this class, so its length must already be set when bytes arrive; that
     * length caps the reply.
     */
    protected byte[] receiveBuffer;
    protected int receivedLength;
    /**
     * Derived from byte 8 and sent as arg1 of both result messages.
     */
    protected int deviceType;
    /**
     * While this is zero the length test never matches, because the count is at least 1 when it
     * runs.
     */
    protected int expectedLength;
    protected byte[] command;

    @Override
    public void receiveByte(int value, Object sender) {
        // 從指定的服務及特徵收的資料或是由於支援限制沒有指定來源資訊，則將資料放入指定緩衝區
        if (sender == null
                || sender.toString().equalsIgnoreCase(
                "0000fff4-0000-1000-8000-00805f9b34fb")) {
            // 紀錄已經接收位元數
            receivedLength++;
            // 是否超出假設接收長度
            if (receivedLength > receiveBuffer.length) {
                //有錯誤發生，指令逾時
                notifyTimeout();
                //設定已經完成
                finished = true;
            } else {
                // 將位元存入緩衝區
                receiveBuffer[receivedLength - 1] = (byte) value;
                //解碼後得到是哪一種類的裝置傳資料上來
                if (receivedLength == 9) {
                    // Only the low 8 bits of byte 8 decide the type.
                    deviceType = HeaderParserFactory.getDeviceType(receiveBuffer[8] & 0xff);
                    Log.i("H&L-BaseLib-BlueTooth", "device type=" + deviceType);
                    //若是血糖計裝置，則改用 0xAE 指令
                    if (deviceType == 2) {
                        command = new byte[1];
                        command[0] = (byte) 0xAE; // 資料回傳指令
                        // Changing the frame at index 1 only alters what a later write sends; this
                        // method does not send it.
                        getFrames().get(1).setPayload(command);
                        expectedLength = 40;
                        Log.i("H&L-BaseLib-BlueTooth", "BGM , command changed to 0xAE");
                    }
                } else if (receivedLength == 33 || receivedLength == 34
                        || receivedLength == 35) {
                    //判斷是否已經達到資料封包尾端
                    if (receivedLength == 33 && (byte) value == (byte) 0xAE) {
                        //血壓計裝置且指令為 0xAE 時延長預期長度
                        if (deviceType == 1) {
                            // A 0xAE at position 33 from a type 1 device extends the expected
                            // length to 42.
                            expectedLength = 42;
                        }
                    }
                    // Any 0xFF at positions 33 to 35 ends the command immediately, even before
                    // expectedLength, and the return skips the checks below.
                    if ((((byte) value) & 0xff) == 0xff) {
                        //呼叫訊息回饋，已經取得數據
                        Message msg = handler.obtainMessage(2048, deviceType, -1);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(receiveBuffer, receivedLength));
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        //設定已經完成
                        finished = true;
                        return;
                    }
                }
                //血壓計裝置的標頭旗標符合時，改用 0xAD 指令
                if (receivedLength == 23 && (receiveBuffer[22] & 0x1f) == 0x08 && deviceType == 1) {
                    //command changed
                    command = new byte[1];
                    command[0] = (byte) 0xAD;
                    getFrames().get(1).setPayload(command);
                    // When the low five bits of byte 22 equal 8 on a type 1 device, the expected
                    // length becomes 65, replacing 42 if that was set.
                    expectedLength = 65;
                    Log.i("H&L-BaseLib-BlueTooth", "BPM , command changed to 0xAD");
                }
                //判斷是否已經達到預期資料長度
                if (receivedLength == expectedLength) {
                    //呼叫訊息回饋，已經取得數據
                    if (handler != null) {
                        // 代表取得測量數據
                        Message msg = handler.obtainMessage(2042,
                                deviceType, -1);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(receiveBuffer, receivedLength));
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        // 清除測量裝置上最後一筆測量記錄
                        byte[] cmmand = new byte[1];
                        cmmand[0] = (byte) 0xA8;
                        // The 900 ms sleep blocks the receiving thread before 0xA8 is written. A
                        // write failure is only printed, and the command still finishes.
                        try {
                            try {
                                Thread.sleep(900);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            connection.write(cmmand);
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        }
                        Log.d("H&L-BaseLib-BlueTooth", "get latest record command finished!"
                                + "write 0xA8 to erase last measurement data");
                    }

                    // Also set when there is no handler, in which case nothing is posted and 0xA8
                    // is not written.
                    finished = true;
                }
            }
        }
    }

    /**
     * 解析血壓計資料封包
     *
     * @param byteMergeReceived 血壓計資料封包
     * @return 血壓計紀錄結果
     * @throws ParseException2
     */
    public static RecordList parseBpmRecord(byte[] byteMergeReceived)
            throws ParseException2 {
        return RecordParserFactory.getInstance().parseRecords(byteMergeReceived);
    }

    /**
     * 解析血糖計資料封包
     *
     * @param byteMergeReceived 血糖計資料封包
     * @return 血糖計紀錄結果
     * @throws ParseException2
     */
    public static BgmRecord parseBgmRecord(byte[] byteMergeReceived)
            throws ParseException2 {
        return BgmParserFactory.newInstance().parseBackgroundRecord(byteMergeReceived);
    }

    @Override
    public boolean isComplete() {
        return finished;
    }

    @Override
    public void setInfo(BTInfo info) {
        this.info = info;
    }

    /**
     * 取得測量數據回應訊息通報逾時
     */
    @Override
    public void notifyTimeout() {
        // Posts 2043 at most once; receiveByte also calls this when the buffer overflows.
        if (!finished) {
            //呼叫訊息回饋
            if (handler != null) {
                Message msg = handler.obtainMessage(2043,
                        1, -1);
                Bundle bundle = new Bundle();
                bundle.putParcelable("BTInfo", info);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            finished = true;
        }
    }
}
