/*
 * Writes each packet in turn, polling writeSucceeded up to 100 times at 10 ms before the next,
 * then waits 2000 for the band's reply: any reply gives done, none gives failure -1003.
 */
package com.dramerel.aceband.ble.sync;

import com.dramerel.aceband.sdk.BleTaskListener;

import java.util.List;

/**
 * 依次发送文本提醒的各个包(0x12)，手环收齐后以 0x12 回包
 */
public class TextRemindTask extends BaseSyncTask {

	private final List packets;

	public TextRemindTask(BleTaskListener listener, List packets) {
		super(listener);
		this.packets = packets;
	}

	@Override
	public int handleResponse(byte[] response) {
		// A null, empty or other reply scores -1000.
		return response != null && response.length > 0 && response[0] == 0x12 ? 0 : -1000;
	}

	@Override
	public void doWork() {
		super.doWork();
		for (Object packet : packets) {
			writeSucceeded = false;
			sendData((byte[]) packet);
			// 等上一包写完再写下一包
			for (int i = 0; i < 100 && !writeSucceeded; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the task here without calling notifyDone or notifyFailure.
					return;
				}
			}
		}
		waitForResponse(2000);
		if (deviceResponded) {
			notifyDone();
		} else {
			notifyFailure(-1003);
		}
	}
}
