/*
 * Holds the state every Bluetooth command shares: the outgoing frames, a snapshot of those frames,
 * the connection, the handler results are posted to, completion and active flags, a timeout value
 * and a start time. Subclasses implement receiveByte to collect the device's reply one byte at a
 * time, set finished, and post results or timeouts as Handler messages that carry the BTInfo.
 * addFrame keeps frameCopy in step with frames, and toString renders that snapshot for logging.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.bt.BtStateListener;
import com.norvefen.android.bt.connection.BtConnection;
import com.norvefen.bloodpressure.RecordParserFactory;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class BaseCommand {

    /**
     * Outgoing frames in send order; subclasses reach into it by index, for example index 1, so
     * the position of each frame matters.
     */
    protected ArrayList<CommandFrame> frames = new ArrayList();
    protected ArrayList<CommandFrame> frameCopy = new ArrayList();
    protected BTInfo info = null;
    protected boolean finished = false;
    protected boolean active = false;
    private int timeout = 0;
    protected BtConnection connection = null;
    protected Handler handler = null;
    protected BtStateListener listener = null;
    /**
     * Captured when the object is constructed; resetStartTime moves it to the current moment.
     */
    protected long startTime = Calendar.getInstance().getTimeInMillis();

    /**
     * 設定連線通道
     */
    public void setConnection(BtConnection connection) {
        this.connection = connection;
    }

    /**
     * 重設開始時間
     */
    public void resetStartTime() {
        startTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * 工作中標籤
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * 是否正在工作中
     */
    public boolean isActive() {
        return active;
    }

    /**
     * 設定接收資料後的訊息代理程式
     */
    public void setListener(BtStateListener l) {
        this.listener = l;
    }

    /**
     * 有資訊需要更新可使用此指令
     */
    public void sendInfoUpdate() {
        //有訊息回饋就傳訊
        if (handler != null) {
            //呼叫訊息回饋
            Message msg = handler.obtainMessage(1010, 1, -1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("BTInfo", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * 設定指令已經執行完成
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * 指令是否已經執行完成
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * 指令執行完被等待的時間
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 取得指令執行完被等待的時間
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * 附加指令欄
     */
    public void addFrame(CommandFrame fm) {
        // Each add replaces frameCopy with a fresh shallow clone of the whole list. The copy
        // therefore holds the same CommandFrame objects, so later payload changes show in both
        // lists. List edits made directly on frames, without addFrame, do not reach the copy.
        this.frames.add(fm);
        frameCopy = null;
        @SuppressWarnings("unchecked")
        ArrayList<CommandFrame> cfs = (ArrayList<CommandFrame>) frames.clone();
        frameCopy = cfs;
    }

    /**
     * 取得指令欄的前一份複本
     */
    public ArrayList<CommandFrame> getFrameCopy() {
        return frameCopy;
    }

    @Override
    public String toString() {
        // Each frame adds one line showing its payload as text in the platform charset and as hex;
        // an empty snapshot gives the empty string.
        String msg = "";
        for (CommandFrame frame : frameCopy) {
            msg = msg + "\nasc(" + new String(frame.getPayload()) + "),hex("
                    + RecordParserFactory.bytesToHex(frame.getPayload(), frame.getPayload().length) + ")";
        }
        return msg;
    }

    /**
     * 取得原本指令欄
     */
    public ArrayList<CommandFrame> getFrames() {
        return this.frames;
    }

    /**
     * 接收1byte
     */
    public abstract void receiveByte(int value, Object sender);

    /**
     * 設定控制資訊
     */
    public abstract void setInfo(BTInfo info);

    /**
     * 此指令是否執行完成
     */
    public abstract boolean isComplete();

    /**
     * 此指令執行逾時
     */
    public abstract void notifyTimeout();
}
