/*
 * Turns the byte stream answering a remote start into Handler messages, and takes bytes only when
 * the source object is null or names the 0000fff4 characteristic. The first byte must be 0x50,
 * which is reported as message 2013. Each later byte feeds a small frame parser whose opening byte
 * picks a command status. Frames led by 0x54 repeat, and each yields a decoded value as message
 * 2015. A 0x53, 0x57 or 0x67 byte, a two-byte 0x56 frame or a ten-byte 0x55 frame ends the
 * command. The shared finished flag drops all later input, and notifyTimeout reports 2014 only if
 * nothing ended the command.
 */
package com.norvefen.android.bt.response;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.bt.command.BaseCommand;
import com.norvefen.android.connection.ConnectionException;
import com.norvefen.bloodpressure.RecordParserFactory;
import com.norvefen.bloodpressure.TrackPoint;
import com.norvefen.header.ParseException2;

import java.util.Arrays;

public class RemoteStartingResponse extends BaseCommand {

	/**
	 * Passed as arg1 of message 2013.
	 */
	protected int startMode;
	/**
	 * Counts every accepted byte, so a value of 1 means the acknowledgement byte.
	 */
	protected int dataLength;
	/**
	 * The 1-based position of the current byte inside its frame; it restarts at 1 once the frame's
	 * length is exceeded.
	 */
	protected int realTimeCount;
	protected byte[] data = new byte[1];
	/**
	 * Holds the current frame; ten bytes fit the longest frame, the one opened by 0x55.
	 */
	protected byte[] realTimeData = new byte[10];
	/**
	 * The decoded value of a 0x54 frame, built from its second and third bytes.
	 */
	protected int realTimeValue;
	/**
	 * status becomes 1 when a 0x54 frame's digits are out of range or can't be parsed, which
	 * suppresses its 2015 message; commandStatus is the code chosen by the frame's first byte and
	 * decides how the following bytes are handled.
	 */
	protected int status, commandStatus;

	@Override
	public void receiveByte(int b, Object obj) {
		if (obj == null
				|| obj.toString().equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
			if (finished) {
				return;
			}

			dataLength++;

			// everything after the first byte is only handled once the device acknowledged with 0x50
			if (dataLength > 1 && data[0] != 0x50) {
				return;
			}

			if (dataLength > 1) {

				// The first byte after the acknowledgement is position 1 of the first frame.
				realTimeCount++;

				// start a new real-time frame: 3 bytes long, or 10 bytes for status 0x37
				if (commandStatus != 0x37 && realTimeCount > 3) {
					realTimeCount = 1;
					realTimeValue = 0;
					commandStatus = 0;
					status = 0;
				} else if (commandStatus == 0x37 && realTimeCount > 10) {
					realTimeCount = 1;
					realTimeValue = 0;
					commandStatus = 0;
					status = 0;
				}

				// The byte is stored before the checks below so that realTimeData[1] and the
				// copies sent with messages include it.
				realTimeData[realTimeCount - 1] = (byte) b;

				// In a 0x54 frame, byte 2 gives the hundreds and must be at most 0x03, and byte 3
				// gives the rest; each byte's byteToHex text is parsed as a decimal integer, so a
				// NumberFormatException flags the frame. If the texts are "02" and "35", the value
				// is 2 * 100 + 35 = 235.
				if (commandStatus == 0x36) {
					if (realTimeCount == 2
							&& (((byte) b & 0xff) > 0x03)) {
						status = 1;
					} else if (realTimeCount == 2) {
						try {
							realTimeValue = Integer.parseInt(RecordParserFactory
									.byteToHex(realTimeData[realTimeCount - 1])) * 100;
						} catch (NumberFormatException e) {
							Log.e("Acme-BaseLib-BlueTooth", "not integer", e);
							status = 1;
						}
					}

					if (realTimeCount == 3) {
						try {
							realTimeValue += Integer.parseInt(RecordParserFactory
									.byteToHex(realTimeData[realTimeCount - 1]));
						} catch (NumberFormatException e) {
							Log.e("Acme-BaseLib-BlueTooth", "not integer", e);
							status = 1;
						}
					}

					// The value is reported only after the third byte, and only if neither byte
					// flagged the frame; status and the value are cleared when the next frame
					// starts.
					if (realTimeCount == 3 && status == 0) {
						Message msg = handler.obtainMessage(2015,
								1, -1);

						Bundle bundle = new Bundle();
						bundle.putInt("Data", realTimeValue);
						bundle.putParcelable("BTInfo", info);
						msg.setData(bundle);

						handler.sendMessage(msg);
					}

				}

				// 55 equals 0x37, the code set by a 0x55 first byte; after all ten bytes the whole
				// frame goes out as 2016, 0xAB is written when the connection state is 3, and the
				// command ends.
				if (commandStatus == 55 && realTimeCount == 10) {
					Message msg = handler.obtainMessage(2016,
							1, -1);

					Bundle bundle = new Bundle();
					bundle.putByteArray(
							"Data",
							Arrays.copyOf(realTimeData,
									realTimeCount));
					bundle.putParcelable("BTInfo", info);
					msg.setData(bundle);

					handler.sendMessage(msg);

					// A failed write is only printed, and the command still ends.
					if (connection != null
							&& connection.getState() == 3) {
						byte cmd[] = new byte[1];
						cmd[0] = (byte) 0xAB;
						try {
							connection.write(cmd);
						} catch (ConnectionException e) {
							e.printStackTrace();
						}
					}

					finished = true;
				}

				// A 0x56 frame ends at its second byte, which is passed as arg1 after sign
				// extension, so 0xFF arrives as -1.
				if (commandStatus == 0x38 && realTimeCount == 2) {
					Message msg = handler.obtainMessage(2019,
							(int) realTimeData[1], -1);

					Bundle bundle = new Bundle();
					bundle.putByteArray(
							"Data",
							Arrays.copyOf(realTimeData,
									realTimeCount));
					bundle.putParcelable("BTInfo", info);
					msg.setData(bundle);

					handler.sendMessage(msg);

					if (connection != null
							&& connection.getState() == 3) {
						byte cmd[] = new byte[1];
						cmd[0] = (byte) 0xAB;
						try {
							connection.write(cmd);
						} catch (ConnectionException e) {
							e.printStackTrace();
						}
					}

					finished = true;
				}

				// the first byte of a frame selects the command status
				if (realTimeCount == 1) {
					// These checks run after the ones above, so the code chosen here affects only
					// the frame's later bytes; 0x53, 0x57 and 0x67 end the command at once with a
					// one-byte message (2017, 2018 or 2020).
					if ((byte) b == (byte) 0x53) {
						Message msg = handler.obtainMessage(2017,
								1, -1);

						Bundle bundle = new Bundle();
						bundle.putByteArray(
								"Data",
								Arrays.copyOf(realTimeData,
										realTimeCount));
						bundle.putParcelable("BTInfo", info);
						msg.setData(bundle);

						handler.sendMessage(msg);

						commandStatus = 0x35;
						finished = true;
					} else if ((byte) b == (byte) 0x57) {
						commandStatus = 0x39;
						Message msg = handler.obtainMessage(2018,
								1, -1);

						Bundle bundle = new Bundle();
						bundle.putByteArray(
								"Data",
								Arrays.copyOf(realTimeData,
										realTimeCount));
						bundle.putParcelable("BTInfo", info);
						msg.setData(bundle);

						handler.sendMessage(msg);

						finished = true;
					} else if ((byte) b == (byte) 0x67) {
						commandStatus = 0x43;
						Message msg = handler.obtainMessage(2020,
								1, -1);

						Bundle bundle = new Bundle();
						bundle.putByteArray(
								"Data",
								Arrays.copyOf(realTimeData,
										realTimeCount));
						bundle.putParcelable("BTInfo", info);
						msg.setData(bundle);

						handler.sendMessage(msg);

						finished = true;
					} else if ((byte) b == (byte) 0x56) {
						// Codes 0x38, 0x36 and 0x37 wait for more bytes; any other first byte
						// clears the code, so the rest of that three-byte frame is ignored.
						commandStatus = 0x38;
					} else if ((byte) b == (byte) 0x54) {
						commandStatus = 0x36;
					} else if ((byte) b == (byte) 0x55) {
						commandStatus = 0x37;
					} else {
						commandStatus = 0;
					}
				}
				Log.i("Acme-BaseLib-BlueTooth", "iStatus = " + status
						+ ",iCommandStatus =" + commandStatus
						+ ",iRealTimeDataLength=" + realTimeCount);
			}

			// The first byte skips the frame block above and is handled here; only 0x50 is
			// reported, and any other value makes the earlier check drop every later byte, which
			// leaves the timeout as the only way to end.
			if ((dataLength == 1)) {
				data[dataLength - 1] = (byte) b;

				Log.i("Acme-BaseLib-BlueTooth",
						"CommandRemoteStarting length=" + dataLength
								+ ",data=" + b);

				if ((!finished) && ((byte) b == (byte) 0x50)) {
					Message msg = handler.obtainMessage(2013, startMode, -1);

					Bundle bundle = new Bundle();
					bundle.putByteArray("Data",
							Arrays.copyOf(data, dataLength));
					bundle.putParcelable("BTInfo", info);
					msg.setData(bundle);

					handler.sendMessage(msg);
				}

			}

		}
	}

	/**
	 * Delegates to the shared RecordParserFactory instance; parse failures surface as
	 * ParseException2.
	 */
	public static TrackPoint parseResponse(byte[] data)
			throws ParseException2 {
		return RecordParserFactory.getInstance().parseMeasurementPacket(data);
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
	 * Sends 2014 with only the device info when no reply ended the command, then marks it finished
	 * so that a late byte or a second timeout does nothing.
	 */
	@Override
	public void notifyTimeout() {
		Log.d("Acme-BaseLib-BlueTooth", "handleTimeout() ,bFinished="
				+ finished + ",data length=" + dataLength);
		if (!finished) {
			Message msg = handler.obtainMessage(2014,
					1, -1);
			Bundle bundle = new Bundle();
			bundle.putParcelable("BTInfo", info);
			msg.setData(bundle);
			handler.sendMessage(msg);
			finished = true;
		}
	}

}
