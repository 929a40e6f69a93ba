/*
 * Waits for a short version reply and posts it as message 2033 as soon as the byte before the
 * newest one is 0x44; a timeout posts 2034 instead. parseVersion keeps the low four bits of the
 * second byte.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;

import java.util.Arrays;

public class GetVersionCommand extends BaseCommand {

    protected int receivedLength;
    protected byte[] receiveBuffer;

    @Override
    public void receiveByte(int value, Object sender) {
        // 從指定的服務及特徵收的資料或是由於支援限制沒有指定來源資訊，則將資料放入指定緩衝區
        if (sender == null
                || sender.toString().equalsIgnoreCase(
                "0000fff4-0000-1000-8000-00805f9b34fb")) {
            // Bytes past the end of the buffer are still counted but are not stored.
            receivedLength++;
            if (receivedLength <= receiveBuffer.length) {
                receiveBuffer[receivedLength - 1] = (byte) value;
                Log.i("H&L-BaseLib-BlueTooth", "CommandGetVersion length=" + receivedLength
                        + ",data=" + value);
                // The test looks at the previous byte, so completion needs at least two bytes with
                // 0x44 second to last; 0x44 followed by 0x13 finishes after two bytes.
                if (!finished && receivedLength > 1
                        && receiveBuffer[receivedLength - 2] == 0x44) {
                    //呼叫訊息回饋
                    if (handler != null) {
                        //呼叫訊息回饋
                        Message msg = handler.obtainMessage(2033, 1, -1);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(receiveBuffer, receivedLength));
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    setFinished(true);
                }
            }//end of check index
        }//end of check accept uuid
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
     * 取得韌體版本
     */
    public static int parseVersion(byte[] rsc) {
        // A second byte of 0x13 returns 3.
        return (rsc[1] & 0x0f);
    }

    @Override
    public void notifyTimeout() {
        // The handler may be null here; finished is set either way.
        if (!finished) {
            if (handler != null) {
                //呼叫訊息回饋
                Message msg = handler.obtainMessage(2034, 1, -1);
                Bundle bundle = new Bundle();
                bundle.putParcelable("BTInfo", info);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            //設定此工作已經完成
            setFinished(true);
        }
    }
}
