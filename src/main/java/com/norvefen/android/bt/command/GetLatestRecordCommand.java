/*
 * Reads a records download the way the full-records command does, but can redirect its request to
 * one person. When readLatest is set, at byte 30 it parses the header, asks it for a person index,
 * and replaces the second outgoing frame with "BT:" plus that index. Bytes arrive through
 * receiveByte into a doubling buffer. A 0xF7 0xF8 ending after more than 287 bytes posts the data
 * as message 2026. parseLatestRecord returns only the last record of the parsed list.
 */
package com.norvefen.android.bt.command;

import android.os.Bundle;
import android.os.Message;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.bloodpressure.RecordHeader;
import com.norvefen.bloodpressure.RecordList;
import com.norvefen.bloodpressure.RecordParserFactory;
import com.norvefen.header.HeaderParserFactory;
import com.norvefen.header.ParseException2;
import com.norvefen.header.bloodglucose.BgmHeader;
import com.norvefen.header.bloodglucose.BgmParserFactory;
import com.norvefen.header.bloodglucose.BgmRecordList;

import java.util.Arrays;

public class GetLatestRecordCommand extends BaseCommand {

    protected int receivedLength;
    protected byte[] receiveBuffer;
    private boolean readLatest;

    @Override
    public boolean isComplete() {
        return finished;
    }

    /**
     * 由所取得的標頭資料中解析得出記錄筆數
     *
     * @param headerRsc 標頭資料
     * @return 記錄筆數
     * @throws ParseException2
     */
    private int parseRecordCount(byte[] headerRsc) throws ParseException2 {
        // Only a blood pressure header yields a count; any other parsed header gives 0.
        int result = 0;
        Object header = parseHeader(headerRsc);
        if (header instanceof RecordHeader) {
            // The index comes from asking the header for the person entry that matches its own
            // user index.
            result = ((RecordHeader) header).getPersonIndex(((RecordHeader) header).getUserIndex());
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
                // The buffer grows to twice the current count, for example 2, then 6, then 14
                // bytes.
                receiveBuffer = Arrays.copyOf(
                        receiveBuffer == null ? new byte[0] : receiveBuffer, receivedLength * 2);
            }
            if (receivedLength <= receiveBuffer.length) {
                // 將位元存入緩衝區
                receiveBuffer[receivedLength - 1] = (byte) value;
                // ------- 假如有設定，依記錄筆數重新產生送出命令
                if (readLatest && receivedLength == 30) {
                    // 取得資料後開始判斷
                    int dataPart = 0;
                    // A parse failure posts message 7 with the exception text as Data and sets
                    // finished, so the end-marker check below no longer fires.
                    try {
                        dataPart = parseRecordCount(receiveBuffer);
                    } catch (ParseException2 ex) {
                        // 傳回資料封包解析錯誤訊息
                        Message msg = handler.obtainMessage(
                                7, 1, -1);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data", ex.getMessage()
                                .getBytes());
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        finished = true;
                    }
                    // 移除上一個指令
                    frames.remove(1);
                    CommandFrame frame = new CommandFrame();
                    frame.setPayload(("BT:" + dataPart).getBytes());
                    addFrame(frame);
                }
                // ------- 資料尾端靜止碼為 0xF7 及 0xF8
                if (receivedLength > 287 && !finished
                        && (byte) value == (byte) 0xF8
                        && receiveBuffer[receivedLength - 2] == (byte) 0xF7) {
                    // 資料傳輸結束，透過訊息代理程式送出資料
                    if (handler != null) {
                        //呼叫訊息回饋
                        Message msg = handler.obtainMessage(2026, 1, -1);
                        // Posted at most once, since finished is checked first; Data is trimmed to
                        // the received length.
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("Data",
                                Arrays.copyOf(receiveBuffer, receivedLength));
                        bundle.putParcelable("BTInfo", info);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    // 設定為已完成
                    finished = true;
                }
            }
        }
    }

    /**
     * 解析最後一筆記錄資料
     *
     * @param header         標頭資訊
     * @param mergedFrameRsc 第一筆檔案框架資料
     * @return 回傳實際記錄資料物件
     * @throws ParseException2
     */
    public static Object parseLatestRecord(Object header, byte[] mergedFrameRsc)
            throws ParseException2 {
        Object result = null;
        // For blood pressure, the slice runs from offset 40 to eight bytes before the end, and the
        // last point of the parsed list becomes the result.
        if (header instanceof RecordHeader) {
            RecordList list = RecordParserFactory.getInstance().parseMemoryRecords(
                    (RecordHeader) header,
                    RecordParserFactory.copyRange(mergedFrameRsc, 40,
                            mergedFrameRsc.length - 8));
            if (list != null && list.getPoints() != null
                    && list.getPoints().size() > 0) {
                result = list.getPoints().get(list.getPoints().size() - 1);
            }
        } else if (header instanceof BgmHeader) {
            // For glucose, count times 6 bytes from offset 40 are parsed, so a count of 3 gives
            // the range 40 to 58; the last record is returned.
            BgmRecordList list = BgmParserFactory.newInstance().parseRecords(
                    (BgmHeader) header,
                    BgmParserFactory.copyRange(mergedFrameRsc, 40,
                            ((BgmHeader) header).getCount() * 6 + 40));
            // null when a record does not parse
            if (list != null && list.getRecords().size() > 0) {
                result = list.getRecords().get(list.getRecords().size() - 1);
            }
        }
        // The result is null when the header is neither kind or no record was parsed.
        return result;
    }

    /**
     * 解析資料之標頭資訊
     *
     * @param firstFrameRsc 第一筆記錄框架資料
     * @return 標頭解析結果
     * @throws ParseException2
     */
    public static Object parseHeader(byte[] firstFrameRsc)
            throws ParseException2 {
        // Uses the same header slice as the full-records command, offsets 8 to 24.
        return HeaderParserFactory.getInstance().parseHeader(RecordParserFactory.copyRange(firstFrameRsc,
                8, 24));
    }

    @Override
    public void setInfo(BTInfo info) {
        this.info = info;
    }

    @Override
    public void notifyTimeout() {
        if (!finished) {
            // Timeout is reported as message 2027, posted at most once.
            Message msg = handler.obtainMessage(2027,
                    1, -1);
            Bundle bundle = new Bundle();
            bundle.putParcelable("BTInfo", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
            finished = true;
        }
    }
}
