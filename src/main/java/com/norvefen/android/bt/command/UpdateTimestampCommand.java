/*
 * Sends the phone's current local date and time to the device as a seven-byte frame and waits for
 * a 0x66 acknowledgment, reported as message 2005, or a timeout, reported as 2006. The frame and a
 * five-byte reply buffer are built in the constructor, so the time sent is the moment of
 * construction rather than the moment of sending. Results go to the handler given through
 * setHandler.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.bloodpressure.RecordParserFactory;

import java.util.Arrays;
import java.util.Calendar;

public class UpdateTimestampCommand extends BaseCommand {

    protected int receivedLength = 0;
    protected byte[] receiveBuffer = null;
    protected byte[] command = null;

    public UpdateTimestampCommand() {
        // 設定無線傳輸通訊協定的指令
        CommandFrame frame = new CommandFrame();
        command = new byte[7];
        command[0] = (byte) 0xA1;
        Calendar calendar = Calendar.getInstance();
        // The year is sent as an offset from 2000 so it fits in one byte.
        command[1] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        // Calendar months start at 0, so the month index 2 is sent as 3.
        command[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
        command[3] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        // Uses the 24-hour field, so this byte ranges from 0 to 23.
        command[4] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        command[5] = (byte) (calendar.get(Calendar.MINUTE));
        command[6] = (byte) (calendar.get(Calendar.SECOND));
        Log.i("H&L-BaseLib-BlueTooth", "CommandUpdateDeviceTimestamp cmd = " + RecordParserFactory.bytesToHex(command, command.length));
        frame.setPayload(command);
        addFrame(frame);
        setTimeout(3000);
        // 初始化資料接收緩衝區
        initBuffer();
    }

    /**
     * 初始化資料接收緩衝區
     */
    private void initBuffer() {
        receivedLength = 0;
        // Five bytes form the reply window; bytes after the fifth are counted but not stored.
        receiveBuffer = new byte[5];
    }

    public void setHandler(Handler h) {
        this.handler = h;
    }

    @Override
    public void receiveByte(int value, Object sender) {
        // 從指定的服務及特徵收的資料或是由於支援限制沒有指定來源資訊，則將資料放入指定緩衝區
        if (sender == null
                || sender.toString().equalsIgnoreCase(
                "0000fff4-0000-1000-8000-00805f9b34fb")) {
            // 紀錄已經接收位元數
            receivedLength++;
            // Any 0x66 within the first five bytes completes the command; Data holds the bytes up
            // to and including it.
            if (receivedLength <= receiveBuffer.length) {
                // 將位元存入緩衝區
                receiveBuffer[receivedLength - 1] = (byte) value;
                // 回應碼為 0x66
                if (!finished && (byte) value == (byte) 0x66) {
                    //呼叫訊息回饋
                    if (handler != null) {
                        //呼叫訊息回饋
                        Message msg = handler.obtainMessage(2005, 1, -1);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(receiveBuffer, receivedLength));
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    //設定指令已完成
                    finished = true;
                }
            }
        }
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
            // With no handler nothing is posted, but finished is still set so later calls do
            // nothing.
            if (handler != null) {
                //呼叫訊息回饋
                Message msg = handler.obtainMessage(2006,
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
