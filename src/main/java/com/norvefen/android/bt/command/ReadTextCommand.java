/*
 * Gathers a text reply into a buffer that starts at 64 bytes and doubles as needed. It posts the
 * reply as message 2003 once at least 10 bytes have arrived and the last two are 0x42 then 0x54.
 * parseText turns every given byte into a String in the platform charset and stores it as a
 * TextRecord's model.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Message;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.header.TextRecord;

import java.util.Arrays;

public class ReadTextCommand extends BaseCommand {

    protected int receivedLength;
    protected byte[] receiveBuffer;

    @Override
    public void receiveByte(int value, Object sender) {
        // 從指定的服務及特徵收的資料或是由於支援限制沒有指定來源資訊，則將資料放入指定緩衝區
        if (sender == null
                || sender.toString().equalsIgnoreCase(
                "0000fff4-0000-1000-8000-00805f9b34fb")) {
            // 紀錄已經接收位元數
            receivedLength++;
            if (receiveBuffer == null) {
                // Allocated on the first byte; later growth doubles the current size, so byte 65
                // grows it from 64 to 128.
                receiveBuffer = new byte[64];
            } else if (receivedLength > receiveBuffer.length && !finished) {
                // Growth stops once finished is true, so overflow bytes after completion are
                // counted but not stored.
                receiveBuffer = Arrays.copyOf(receiveBuffer, receiveBuffer.length * 2);
            }
            if (receivedLength <= receiveBuffer.length) {
                // 將位元存入緩衝區
                receiveBuffer[receivedLength - 1] = (byte) value;
                // ------- 最後兩個byte (0x42 0x54) 表示封包結束
                if (receivedLength >= 10 && !finished
                        && (byte) value == 0x54
                        && receiveBuffer[receivedLength - 2] == (byte) 0x42) {
                    //呼叫訊息回饋
                    if (handler != null) {
                        //呼叫訊息回饋
                        Message msg = handler.obtainMessage(2003, 1, -1);
                        // Data keeps the closing 0x42 0x54 pair, because the copy runs up to the
                        // current count.
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(receiveBuffer, receivedLength));
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    //設定已經完成
                    finished = true;
                }
            }
        }
    }

    /**
     * 回傳Text字串
     *
     * @param rsc received raw data
     * @return Text Data
     */
    public static TextRecord parseText(byte[] rsc) {
        TextRecord record = new TextRecord();
        record.setModel(new String(rsc));
        return record;
    }

    @Override
    public boolean isComplete() {
        return finished;
    }

    @Override
    public void setInfo(BTInfo info) {
        this.info = info;
    }

    @Override
    public void notifyTimeout() {
        if (!finished) {
            // Posts 2004 at most once.
            Message msg = handler.obtainMessage(2004, 1, -1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("BTInfo", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
            finished = true;
        }
    }
}
