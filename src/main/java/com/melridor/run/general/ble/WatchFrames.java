package com.melridor.run.general.ble;

import com.melridor.health.StepRecord3;
import com.melridor.run.general.model.WatchActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * The fields of a watch reply as the three sync services read them: frame 00, the reply code, the
 * sequence, the item, then its little-endian fields.
 */
final class WatchFrames {
	private WatchFrames() {}

	static int intAt(byte[] frame, int offset) {
		// Little-endian, so the bytes 01 00 00 00 read as 1.
		return ByteBuffer.wrap(frame, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** The record after the 4-byte head (summary and lap records). */
	static byte[] body(byte[] frame) {
		// Drops the first 4 bytes: frame 00, reply code, sequence and item.
		return Arrays.copyOfRange(frame, 4, frame.length);
	}

	/** Item 1 of reply 14: the length, then the text (the firmware version). */
	static String text(byte[] frame) {
		// The length byte sits at offset 4 and the text starts right after it, at 5.
		return new String(frame, 5, frame[4], StandardCharsets.UTF_8);
	}

	/** A daily step record: steps, distance and calories in two bytes each, then the watch's local time in seconds. */
	static StepRecord3 stepRecord(byte[] frame, String sourceName) {
		ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		StepRecord3 record = new StepRecord3();
		// Steps are masked to read unsigned, up to 65535; distance and calories stay signed.
		record.setSteps(in.getShort(5) & 0xFFFF);
		record.setDistance(in.getShort(7));
		record.setCalories(in.getShort(9));
		// The watch counts local seconds. Subtracting the zone offset gives UTC, so 08:00 local in
		// UTC+8 becomes 00:00 UTC.
		long local = in.getInt(11) * 1000L;
		record.setTimestamp(new Date(local - TimeZone.getDefault().getOffset(local)));
		record.setSourceName(sourceName);
		return record;
	}

	/** A track point (one per three NMEA records): latitude and longitude in millionths, time, speed, altitude. */
	static void addPoint(WatchActivity activity, byte[] frame) {
		ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		// Millionths to degrees: 31234567 becomes 31.234567.
		activity.addPoint(in.getInt(4) / 1E6, in.getInt(8) / 1E6, in.getInt(12), in.getFloat(16), in.getFloat(20));
	}
}
