/*
 * Sends a two-byte request, 0xA9 followed by the low byte of the given code, and waits for the
 * device's 0x59 reply. Any 0x59 among the first five received bytes posts message 2007 with the
 * code as arg1; a timeout posts 2008. Results go to the handler given through setHandler.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.bloodpressure.RecordParserFactory;

import java.util.Arrays;

public class RemoteStartCommand extends BaseCommand {

    protected int receivedLength = 0;
    protected byte[] receiveBuffer = null;
    protected byte[] command = null;
    protected int commandCode = 0;

    /**
     * The private no-argument constructor would leave the command with no frame and no buffer, so
     * outside code must supply a code.
     */
    private RemoteStartCommand() {

    }

    public RemoteStartCommand(int code) {
        // 設定無線傳輸通訊協定的指令
        commandCode = code;
        CommandFrame frame = new CommandFrame();
        command = new byte[2];
        command[0] = (byte) 0xA9;
        // The cast keeps only the low 8 bits, so a code of 257 sends 0x01.
        command[1] = (byte) code;
        Log.i("H&L-BaseLib-BlueTooth", "CommandRemoteStarting cmd = " + RecordParserFactory.bytesToHex(command, command.length));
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
        // Five bytes form the whole reply window; later bytes are counted but ignored.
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
            if (receivedLength <= receiveBuffer.length) {
                // 將位元存入緩衝區
                receiveBuffer[receivedLength - 1] = (byte) value;
                // 回應碼為 0x59
                if (!finished && (byte) value == 0x59) {
                    //命令送達裝置，透過訊息代理程式通報使用者
                    if (handler != null) {
                        //呼叫訊息回饋
                        Message msg = handler.obtainMessage(2007, commandCode, -1);
                        // Data holds every byte up to and including the 0x59.
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", Arrays.copyOf(receiveBuffer, receivedLength));
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    // 設定指令為已完成
                    setFinished(true);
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
        // Reports the timeout as 2008 with the code, a single time.
        if (!finished) {
            //發出訊息回報，已經逾時未完成
            Message msg = handler.obtainMessage(2008, commandCode, -1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("BTInfo", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
            setFinished(true);
        }
    }

}
