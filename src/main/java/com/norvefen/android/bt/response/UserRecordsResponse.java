/*
 * Downloads a device's stored records into a 2048-byte buffer. The constructor queues "BT:9" and
 * "BT:0". receiveByte then reads the user count and record limit from the header, writes "BT:1"
 * and "BT:2" as earlier user blocks end, and posts the whole buffer as 2044 once the expected size
 * is reached. Each block ends with the bytes 0xF7 0xF8, and a 22000 timeout reports 2045 if no
 * final block arrives.
 */
package com.norvefen.android.bt.response;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.bt.command.BaseCommand;
import com.norvefen.android.bt.command.CommandFrame;
import com.norvefen.android.connection.ConnectionException;
import com.norvefen.bloodpressure.RecordParserFactory;

import java.util.Arrays;

public class UserRecordsResponse extends BaseCommand {
	protected boolean bFinished2 = false;
	protected int iDataLength = 0;
	protected byte[] bData = null;

	/**
	 * These values hold until byte 25 is read; before then, the final check needs at least 287
	 * bytes.
	 */
	protected int iTotalUsers = 1;
	protected int iMaxRecords = 0;
	protected int iTotalSize = 287;

	public UserRecordsResponse() {
		CommandFrame cmd = new CommandFrame();
		cmd.setPayload("BT:9".getBytes());
		cmd.setValue(1400);
		addFrame(cmd);

		cmd = new CommandFrame();
		cmd.setPayload("BT:0".getBytes());
		addFrame(cmd);

		setTimeout(22000);
		reset();
	}

	private void reset() {
		bFinished2 = false;
		iDataLength = 0;
		bData = new byte[2048];
	}

	@Override
	public boolean isComplete() {
		return finished;
	}

	@Override
	public void receiveByte(int b, Object obj) {
		if (obj == null
				|| obj.toString().equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
			iDataLength++;

			// Bytes past 2048 are counted but dropped, which also keeps the end-marker lookback
			// inside the buffer.
			if (iDataLength > bData.length) {
				return;
			}

			bData[iDataLength - 1] = (byte) b;

			// byte 22 of the header holds the user and record layout
			if (iDataLength == 25) {
				// Only the low five bits of the type byte are used; the size is a 32-byte header
				// plus 16 bytes per user and 8 per record, less 8, so 2 users with 60 records give
				// 32 + 32 + 960 - 8 = 1016.
				iTotalUsers = RecordParserFactory.getPersonCountForType(bData[22] & 0x1f);
				iMaxRecords = RecordParserFactory.getRecordLimitForType(bData[22] & 0x1f);
				iTotalSize = 32 + iTotalUsers * 16 + iTotalUsers * iMaxRecords
						* 8 - 8;

				Log.i("Acme-BaseLib-BlueTooth", "iTotalUsers=" + iTotalUsers
						+ ",iMaxRecords=" + iMaxRecords + ",totalsize="
						+ iTotalSize);
			}

			// end of the first user's block: request the second user's records
			if ((iTotalUsers == 2 || iTotalUsers == 3)
					&& (iDataLength >= 32 + iMaxRecords * 8 + 8)
					&& (iDataLength < 32 + 24 + iMaxRecords * 2 * 8)
					&& (!finished) && (byte) b == (byte) 0xF8
					&& bData[iDataLength - 2] == (byte) 0xF7) {
				// With 60 records, this window runs from byte 520 to byte 1015.
				Log.d("Acme-BaseLib-BlueTooth", "BT:1");
				try {
					connection.write("BT:1".getBytes());
				} catch (ConnectionException e) {
					// A failed write is only printed.
					e.printStackTrace();
				}
			}

			// end of the second user's block: request the third user's records
			if ((iTotalUsers == 3)
					&& (iDataLength >= 32 + 24 + iMaxRecords * 2 * 8)
					&& (iDataLength < iTotalSize) && (!finished)
					&& (byte) b == (byte) 0xF8
					&& bData[iDataLength - 2] == (byte) 0xF7) {
				// For 3 users with 60 records, this window runs from byte 1016 up to the total of
				// 1512.
				Log.d("Acme-BaseLib-BlueTooth", "BT:2");
				try {
					connection.write("BT:2".getBytes());
				} catch (ConnectionException e) {
					e.printStackTrace();
				}
			}

			// Completion needs both the expected length and the end marker, and the message
			// carries exactly the bytes received.
			if ((iDataLength >= iTotalSize) && (!finished)
					&& (byte) b == (byte) 0xF8
					&& bData[iDataLength - 2] == (byte) 0xF7) {
				if (handler != null) {
					Message msg = null;
					msg = handler.obtainMessage(2044,
							1, -1);

					Bundle bundle = new Bundle();
					bundle.putByteArray("Data",
							Arrays.copyOf(bData, iDataLength));
					bundle.putParcelable("BTInfo", info);
					msg.setData(bundle);

					handler.sendMessage(msg);
				}
				finished = true;
			}

		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void setInfo(BTInfo info) {
		this.info = info;
	}

	@Override
	public void notifyTimeout() {
		// Sends 2045 once if the final marker never arrived.
		if (finished == false) {
			Message msg = null;
			msg = handler.obtainMessage(2045, 1, -1);

			Bundle bundle = new Bundle();
			bundle.putParcelable("BTInfo", info);
			msg.setData(bundle);
			handler.sendMessage(msg);
			finished = true;
		}
	}

}
