/*
 * Sends two commands to the band in order, the alarm schedule and then its label. It waits up to
 * 2000 ms for each reply whose first byte matches that command's first byte, and reports done only
 * when both replies arrive.
 */
package com.dramerel.aceband.ble.sync;

import com.dramerel.aceband.sdk.BleTaskListener;

/**
 * 设置闹钟(0x0d)，手环回包后再设置闹钟的提示文字(0x1c)
 */
public class AlarmTask extends BaseSyncTask {

	private final byte[] alarmCmd;
	private final byte[] labelCmd;
	/**
	 * The first byte of the command now in flight; handleResponse compares each reply against it.
	 */
	private byte expected;

	public AlarmTask(BleTaskListener listener, int alarmId, int hour, int minute, int type, int[] weekRepeatArray,
			String alarmName, boolean isOpen) {
		super(listener);
		alarmCmd = BleCommands.buildWeekSchedule(alarmId, hour, minute, type, weekRepeatArray, isOpen);
		// The name is encoded in the platform default charset; a null alarmName throws here.
		labelCmd = BleCommands.buildDataChunk(alarmId, alarmName.getBytes());
	}

	@Override
	public int handleResponse(byte[] response) {
		// Returns 0 for a reply whose first byte equals expected, and -1000 for anything else,
		// including empty or null replies.
		return response != null && response.length > 0 && response[0] == expected ? 0 : -1000;
	}

	@Override
	public void doWork() {
		for (byte[] cmd : new byte[][] { alarmCmd, labelCmd }) {
			// Clears deviceResponded and receivedValue before each send, so the reply to the alarm
			// command cannot count for the label.
			super.doWork();
			expected = cmd[0];
			sendData(cmd);
			waitForResponse(2000);
			if (!deviceResponded) {
				// A timeout on either command reports -1003; if it is the alarm command, the label
				// is never sent.
				notifyFailure(-1003);
				return;
			}
		}
		notifyDone();
	}
}
