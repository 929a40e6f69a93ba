/*
 * Collects a ten-byte reservation reply and, when its first byte is 49, hands a copy to the
 * Handler as message 2031; otherwise only the timeout, reported as 2032, ends the command.
 * parseReservationInfo separately turns such a reply into three time codes.
 */
package com.norvefen.android.bt.response;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.bt.command.BaseCommand;
import com.norvefen.bloodpressure.CodeStore;

import java.util.Arrays;

public class ReservationInfoResponse extends BaseCommand {
	protected byte[] data = new byte[10];
	protected int dataLength;

	@Override
	public void receiveByte(int b, Object obj) {
		if (obj == null
				|| obj.toString().equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
			// Bytes past the tenth are counted but dropped, so the buffer never overflows.
			dataLength++;

			if (dataLength > data.length) {
				return;
			}

			data[dataLength - 1] = (byte) b;

			// Only the tenth byte can pass, since later ones return above; with no handler, the
			// command stays unfinished until it times out.
			if ((dataLength >= 10) && (!finished) && (data[0] == 49)
					&& handler != null) {
				Message msg = handler.obtainMessage(2031,
						1, -1);

				Bundle bundle = new Bundle();
				bundle.putByteArray("Data",
						Arrays.copyOf(data, dataLength));
				bundle.putParcelable("BTInfo", info);
				msg.setData(bundle);

				handler.sendMessage(msg);

				finished = true;
			}

		}
	}

	/**
	 * Needs at least ten bytes. Slot n uses data[3n-2] as its flag, followed by the hour and
	 * minute, and values under 10 are zero-padded, so hour 7 and minute 5 give "0705", while hour
	 * 12 and minute 30 give "1230".
	 */
	public static CodeStore parseReservationInfo(byte[] data) {
		CodeStore result = new CodeStore();
		Log.i("Acme-BaseLib-BlueTooth",
				"CommandGetReservationInfo parseValuesHexData byte 1 = "
						+ data[1]);

		// each slot is a flag byte followed by hour and minute; unset slots become "FFFF"
		if (data[1] == 1) {
			String hour1 = data[2] < 10 ? ("0" + data[2]) : ("" + data[2]);
			String minute1 = data[3] < 10 ? ("0" + data[3]) : ("" + data[3]);
			result.setCode(1, hour1 + minute1);
		} else {
			result.setCode(1, "FFFF");
		}

		if (data[4] == 1) {
			String hour2 = data[5] < 10 ? ("0" + data[5]) : ("" + data[5]);
			String minute2 = data[6] < 10 ? ("0" + data[6]) : ("" + data[6]);
			result.setCode(2, hour2 + minute2);
		} else {
			result.setCode(2, "FFFF");
		}

		if (data[7] == 1) {
			String hour3 = data[8] < 10 ? ("0" + data[8]) : ("" + data[8]);
			String minute3 = data[9] < 10 ? ("0" + data[9]) : ("" + data[9]);
			result.setCode(3, hour3 + minute3);
		} else {
			result.setCode(3, "FFFF");
		}

		return result;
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
		// Sends 2032 only if the reply never completed, then blocks any repeat.
		if (!finished) {
			Message msg = handler.obtainMessage(2032,
					1, -1);

			Bundle bundle = new Bundle();
			bundle.putParcelable("BTInfo", info);
			msg.setData(bundle);

			handler.sendMessage(msg);

			finished = true;
		}
	}

}
