/*
 * Sends a two-byte select-user command, 0xA5 plus a code for the index, with a timeout of 2000,
 * then reports the device's answer. A 0xA6 or 0x67 byte among the first two reply bytes gives
 * message 2037, and a timeout gives 2038; both carry the user index as arg1.
 */
package com.norvefen.android.bt.response;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.bt.command.BaseCommand;
import com.norvefen.android.bt.command.CommandFrame;
import com.norvefen.bloodpressure.RecordParserFactory;

import java.util.Arrays;

public class SetCurrentUserCommand extends BaseCommand {

	protected int dataLength = 0;

	protected byte[] data = null;

	protected byte[] command = null;
	protected int userIndex = 0;

	/**
	 * Kept private so that every instance is built with a user index and a queued frame.
	 */
	private SetCurrentUserCommand() {

	}

	public SetCurrentUserCommand(int iUserIndex) {
		CommandFrame cmd = new CommandFrame();
		command = new byte[2];
		command[0] = (byte) 0xA5;

		// Indexes 0, 1 and 2 map to 0x04, 0x08 and 0x0C; any other index leaves the second byte at
		// 0.
		userIndex = iUserIndex;
		// iUserIndex begin with index 0
		if (iUserIndex == 0) {
			command[1] = (byte) 0x04;
		} else if (iUserIndex == 1) {
			command[1] = (byte) 0x08;
		} else if (iUserIndex == 2) {
			command[1] = (byte) 0x0C;
		}
		Log.i("Acme-BaseLib-BlueTooth", "CommandSetDeviceCurrentUser cmd = "
				+ RecordParserFactory.bytesToHex(command, command.length));
		cmd.setPayload(command);
		addFrame(cmd);
		setTimeout(2000);
		// Allocates the two-byte reply buffer; data starts out null, so receiveByte relies on this
		// call.
		reset();
	}

	private void reset() {
		dataLength = 0;
		data = new byte[2];
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void receiveByte(int b, Object obj) {
		if (obj == null
				|| obj.toString().equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {

			dataLength++;

			// Only the first two reply bytes are stored or inspected; later ones return here.
			if (dataLength > data.length) {
				return;
			}

			data[dataLength - 1] = (byte) b;

			if ((!finished)
					&& (((byte) b == (byte) 0xA6) || ((byte) b == (byte) 0x67))) {
				// finished is set even without a handler, so the command then completes but its
				// result is not reported.
				if (handler != null) {
					Message msg = null;

					msg = handler.obtainMessage(2037,
							userIndex, -1);

					Bundle bundle = new Bundle();
					bundle.putByteArray("Data",
							Arrays.copyOf(data, dataLength));
					bundle.putParcelable("BTInfo", info);
					msg.setData(bundle);

					handler.sendMessage(msg);
				}

				finished = true;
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
		// Sends 2038 with the user index only if no answer byte arrived.
		if (!finished) {
			Message msg = null;
			msg = handler.obtainMessage(2038,
					userIndex, -1);

			Bundle bundle = new Bundle();
			bundle.putParcelable("BTInfo", info);
			msg.setData(bundle);
			handler.sendMessage(msg);
			finished = true;
		}

	}

}
