/*
 * Drives the band SDK end to end under Robolectric. AceBandSDKManager talks to an AceBandService
 * bound in setUp. That service talks through the shadowed Bluetooth stack to a Care2HrBand object,
 * which records every frame written to it and can push frames back. Each test starts with
 * bindAndConnect, then calls an SDK method with a listener and polls through await, which keeps
 * draining the main looper so service callbacks reach the test thread. Assertions read the band's
 * recorded frames and settings, the listener's events list, or JSON read back from the SDK's local
 * store. The default time zone is pinned to UTC+8 so the band's local-second arithmetic stays
 * fixed.
 */
package com.dramerel.aceband.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.dramerel.aceband.ble.util.NumberToByteArray;
import com.dramerel.aceband.sdk.AceBandSDKManager;
import com.dramerel.aceband.sdk.BindOrUnBindDeviceCallback;
import com.dramerel.aceband.sdk.BleTaskListener;
import com.dramerel.aceband.sdk.DeviceStateListener;
import com.melridor.host.Care2HrBand;
import com.melridor.host.SuotaBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The band SDK as the app drives it: AceBandSDKManager over AceBandService and the Care 2 HR band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AceBandSdkTest {
	/**
	 * MAC is the address Care2HrBand answers on; NAME is passed to bindDevice and is also what the
	 * connect event reports.
	 */
	static final String MAC = "C0:11:22:33:44:55";
	static final String NAME = "MelriDor_CARE2";

	Application app;
	AceBandSDKManager sdk;
	Care2HrBand band;
	/**
	 * Copy-on-write because listener callbacks add to it from other threads while the test thread
	 * reads and iterates it.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * Turns each DeviceStateListener callback into one string in events, so tests can assert on
	 * text such as "battery 200".
	 */
	final DeviceStateListener stateListener = new DeviceStateListener() {
		public void connect(String mac) { events.add("connect " + mac); }
		public void disConnect(String mac) { events.add("disConnect " + mac); }
		public void rssiChange(int rssi) { events.add("rssi " + rssi); }
		public void pushBatteryPower(int power) { events.add("battery " + power); }
		public void pushHeartRateData(String json) { events.add("heart " + json); }
		public void pushSportData(String json) { events.add("sport " + json); }
		public void takePhoto() { events.add("photo"); }
		public void deviceFindPhone() { events.add("findPhone"); }
	};

	/** Collects one task's result. */
	static class Result implements BleTaskListener {
		/**
		 * Volatile because BLE worker threads set these fields while await reads them on the test
		 * thread.
		 */
		volatile String success;
		volatile String failed;
		public void onSuccess(String json) { success = json; }
		public void onFailed(String json) { failed = json; }
		/**
		 * True once either callback has fired; await waits on this without caring which one it
		 * was.
		 */
		boolean done() { return success != null || failed != null; }
	}

	@Before
	public void setUp() {
		// Fixes the offset at +8 hours so the bandSeconds and bandMidnight arithmetic below holds
		// on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		app = RuntimeEnvironment.getApplication();
		// Clears the service manager singleton's context and service so that this test binds
		// afresh instead of reusing the previous test's service.
		AceBandSerivceManager.getInstance().mContext = null;
		AceBandSerivceManager.getInstance().aceBandService = null;
		sdk = AceBandSDKManager.getInstance();
		sdk.init(app);
		sdk.registerDeviceStateListener(stateListener);
		band = new Care2HrBand(MAC);
		// setupService creates the service through its lifecycle. Registering its binder with the
		// shadow application makes the SDK's bindService call receive that binder on the next
		// looper idle.
		AceBandService service = Robolectric.setupService(AceBandService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AceBandService.class),
				service.onBind(null));
	}

	@org.junit.After
	public void tearDown() {
		// Stops the SDK's BLE task executors and the band's radio thread so that no worker from
		// this test keeps running into the next one.
		com.dramerel.aceband.ble.sync.BleTask.shutdownExecutors();
		band.radio.shutdownNow();
	}

	/**
	 * Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main looper
	 * on each turn so posted callbacks run. It idles once more at the end, then fails with "timed
	 * out" if the condition is still false.
	 */
	static void await(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The last frame the app wrote whose first byte is command. */
	byte[] lastWritten(int command) {
		// Scans from newest to oldest so the most recent frame wins. Null means no frame with that
		// command byte was written; tests use this both as a wait condition and to assert that
		// nothing was sent.
		for (int i = band.written.size() - 1; i >= 0; i--) {
			if (band.written.get(i)[0] == (byte) command) {
				return band.written.get(i);
			}
		}
		return null;
	}

	/**
	 * Narrows each int with a byte cast, so values above 127 wrap to negative bytes just as they
	 * do in the written frames.
	 */
	static byte[] frame(int... values) {
		byte[] f = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			f[i] = (byte) values[i];
		}
		return f;
	}

	/** Binds the band; the SDK connects, finds the band's service and sets the band's clock. */
	String[] bindAndConnect() {
		// A one-element array so the anonymous callback can store into it; it holds the id on
		// success, or "error " plus the message.
		final String[] devId = new String[1];
		sdk.bindDevice(MAC, NAME, new BindOrUnBindDeviceCallback() {
			public void onComplete(String id) { devId[0] = id; }
			public void onError(String msg) { devId[0] = "error " + msg; }
		});
		// Advances the paused main-looper clock by three seconds so that connect steps the SDK
		// posted with a delay can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The connect event carries NAME rather than MAC, and a 0x01 frame in the record shows
		// that the clock write has gone out.
		await(() -> events.contains("connect " + NAME) && lastWritten(0x01) != null);
		return devId;
	}

	@Test
	public void bindsConnectsAndSetsTheBandClock() {
		// Real epoch seconds taken before binding. The band's clock should read this plus 28800 (8
		// × 3600), give or take a few seconds.
		long before = System.currentTimeMillis() / 1000;
		String[] devId = bindAndConnect();

		// The device id is the MAC with its colons removed.
		assertEquals("C01122334455", devId[0]);
		assertTrue(sdk.isConnected());
		assertTrue(sdk.isHasBindDevice());
		byte[] time = lastWritten(0x01);
		// Bytes 1 to 4 of the 0x01 frame hold the band's seconds, combined by smallBytesToInt.
		int bandSeconds = NumberToByteArray.smallBytesToInt(new byte[] { time[1], time[2], time[3], time[4] });
		// the band keeps local time: UTC+8 here
		assertTrue(Math.abs(bandSeconds - (before + 8 * 3600)) < 5);
	}

	@Test
	public void sendsSettingsAsBandFrames() {
		bindAndConnect();
		Result alarm = new Result();
		// Puts an alarm in slot 2 at 07:30, with the first five day flags set and the label "Run".
		sdk.setAlarm(alarm, 2, 7, 30, 3, new int[] { 1, 1, 1, 1, 1, 0, 0 }, "Run", true);
		await(alarm::done);
		assertEquals("{\"code\":0}", alarm.success);
		// The expected frame is 20 bytes: command, slot, hour, minute, the 3, seven day flags,
		// then eight zero bytes. The label is not in the frame; the band keeps it separately per
		// slot.
		assertArrayEquals(frame(0x0d, 2, 7, 30, 3, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
				band.alarms.get(2));
		assertEquals("Run", band.alarmLabels.get(2));

		Result steps = new Result();
		sdk.setTargetSteps(steps, 10000);
		await(steps::done);
		// targetSteps reads the goal back from what the band stored.
		assertEquals(10000, band.targetSteps());

		Result sitting = new Result();
		sdk.setLongSittigTime(sitting, 60, 9, 18, 0, 30);
		Result autoHeart = new Result();
		sdk.autoTestHeartRate(autoHeart, true, 8, 0, 22, 15);
		// Both settings are requested before either one is awaited, so the SDK handles two tasks
		// in flight.
		await(() -> sitting.done() && autoHeart.done());
		// 3600 s packed without its zero bytes, then the hours and minutes
		assertArrayEquals(new byte[] { 0x08, 0x10, 0x0e, 0, 0, 9, 18, 0, 30 }, java.util.Arrays.copyOf(band.settings.get(0x08), 9));
		// The start hour and minute come first, then the end hour and minute, then the on flag 1
		// last.
		assertArrayEquals(new byte[] { 0x19, 8, 0, 22, 15, 1 }, java.util.Arrays.copyOf(band.settings.get(0x19), 6));
	}

	@Test
	public void aSettingTheBandDoesNotAnswerFails() {
		bindAndConnect();
		// The band stops answering, so the setting's task gets no reply.
		band.silent = true;
		Result steps = new Result();
		sdk.setTargetSteps(steps, 8000);
		await(steps::done);
		// A missing answer is reported through onFailed with code -1003.
		assertEquals("{\"code\":-1003}", steps.failed);

		// unbind-and-reset hears of it too, and the band stays bound
		final String[] unbound = new String[1];
		sdk.unBindDeviceAndResetDevice(new BindOrUnBindDeviceCallback() {
			public void onComplete(String id) { unbound[0] = id; }
			public void onError(String msg) { unbound[0] = "error " + msg; }
		});
		await(() -> unbound[0] != null);
		assertEquals("error {\"code\":-1003}", unbound[0]);
		// The failed reset leaves the binding in place.
		assertTrue(sdk.isHasBindDevice());
	}

	@Test
	public void bandPushesReachTheDeviceStateListener() {
		bindAndConnect();
		// 200 is above 100, yet the listener receives it unchanged.
		band.battery = 200;
		band.pushBattery();
		band.pushHeartRate(72);
		band.findPhone();
		band.shutter();
		// Five events are expected: the connect from bindAndConnect plus the four pushes.
		await(() -> events.size() >= 5);

		assertTrue(events.contains("battery 200"));
		boolean heart = false;
		for (String e : events) {
			// Only the start and end of the heart JSON are checked, the start being today's local
			// date and a space, so the time of day is left free.
			heart |= e.startsWith("heart {\"time\":\"" + java.time.LocalDate.now() + " ") && e.endsWith(",\"heartRateCount\":72}");
		}
		assertTrue(events.toString(), heart);
		assertTrue(events.contains("findPhone"));
		assertTrue(events.contains("photo"));
	}

	@Test
	public void heartRateTestIsNotStartedWhenTheBandIsNotWorn() {
		bindAndConnect();
		band.worn = false;
		Result result = new Result();
		sdk.openHeartrateTest(result, 30);
		await(result::done);
		// When the band is not worn, the SDK reports through onFailed with code 0 rather than an
		// error code, and lastWritten shows that no 0x14 frame was ever sent.
		assertEquals("{\"code\":0}", result.failed);
		assertEquals(null, lastWritten(0x14));

		band.worn = true;
		Result worn = new Result();
		sdk.openHeartrateTest(worn, 30);
		await(worn::done);
		// Once the band is worn, the 0x14 frame goes out with the 30 as its second byte.
		assertArrayEquals(new byte[] { 0x14, 30, 0, 0, 0 }, java.util.Arrays.copyOf(band.settings.get(0x14), 5));
	}

	/** Today's local midnight as the band counts time (local seconds). */
	static int bandMidnight() {
		// Reads local midnight's wall-clock fields as if they were UTC, which gives local seconds.
		// In UTC+8 this is 28800 more than the true epoch second of midnight.
		return (int) java.time.LocalDate.now().atStartOfDay().toEpochSecond(java.time.ZoneOffset.UTC);
	}

	@Test
	public void syncsSportAndSleepIntoTheStoreAndReadsThemBack() throws Exception {
		bindAndConnect();
		int midnight = bandMidnight();
		// Adds fifteen one-minute entries of each kind: steps of 10 to 24 from 08:00, quiet sleep
		// from 02:00 and restless sleep from 03:00.
		for (int i = 0; i < 15; i++) {
			band.addSteps(midnight + 8 * 3600 + i * 60, 10 + i);
			// ten deep minutes then five light ones, all quiet (value 40, below the resting rate)
			band.addSleep(midnight + 2 * 3600 + i * 60, i < 10 ? 2 : 1, 40);
			// a restless segment (value 160, above the resting rate) is not sleep
			band.addSleep(midnight + 3 * 3600 + i * 60, 1, 160);
		}
		final List<String> progress = new CopyOnWriteArrayList<String>();
		final Result result = new Result();
		sdk.syncSportSleepData(new com.dramerel.aceband.sdk.BleSyncProgressListener() {
			public void progress(int p) { progress.add("" + p); }
			public void syctodayDataOver() { progress.add("today"); }
			public void onSuccess(String json) { result.onSuccess(json); }
			public void onFailed(String json) { result.onFailed(json); }
		});
		await(result::done);
		org.json.JSONObject synced = new org.json.JSONObject(result.success);
		assertEquals(0, synced.getInt("code"));
		assertEquals(30, synced.getJSONArray("steps").length());
		// Only the 15 quiet minutes come back as sleep records.
		assertEquals(15, synced.getJSONArray("sleeps").length());
		// The listener hears both that today's data is over and a progress of 100.
		assertTrue(progress.toString(), progress.contains("today") && progress.contains("100"));

		Result day = new Result();
		sdk.getDaySportInfo(System.currentTimeMillis(), day);
		await(day::done);
		// The 15 sleep minutes come from the quiet segments, and the steps add up as 10 + 11 + … +
		// 24 = 255.
		assertEquals("{\"totalSleepTimeInMinutes\":15,\"totalSteps\":255}", day.success);

		// True epoch milliseconds of local midnight, unlike the local seconds from bandMidnight.
		long dayStart = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond() * 1000;
		Result records = new Result();
		sdk.getSportDataByTime(dayStart, dayStart + 86400000L, records);
		await(records::done);
		org.json.JSONObject first = new org.json.JSONArray(records.success).getJSONObject(0);
		assertEquals(10, first.getInt("step"));
		// The first record ends at 08:01 in true epoch seconds, so the store has shifted the
		// band's local seconds back by the 8 hours.
		assertEquals(dayStart / 1000 + 8 * 3600 + 60, first.getLong("end_ts"));
	}

	@Test
	public void aMinuteOfMoreThan127StepsIsStoredAsItsCount() throws Exception {
		bindAndConnect();
		// Adds 150 steps in the 09:00 minute; read as a signed byte, 150 would be -106.
		band.addSteps(bandMidnight() + 9 * 3600, 150);
		final Result result = new Result();
		sdk.syncSportSleepData(new com.dramerel.aceband.sdk.BleSyncProgressListener() {
			public void progress(int p) { }
			public void syctodayDataOver() { }
			public void onSuccess(String json) { result.onSuccess(json); }
			public void onFailed(String json) { result.onFailed(json); }
		});
		await(result::done);
		long nine = java.time.LocalDate.now().atTime(9, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond() * 1000;
		Result records = new Result();
		sdk.getSportDataByTime(nine, nine + 60000L, records);
		await(records::done);
		org.json.JSONArray steps = new org.json.JSONArray(records.success);
		// The last record in the 09:00 window ends at 09:01 and holds the full count of 150.
		assertEquals(nine / 1000 + 60, steps.getJSONObject(steps.length() - 1).getLong("end_ts"));
		assertEquals(150, steps.getJSONObject(steps.length() - 1).getInt("step"));
	}

	@Test
	public void syncsHeartRateIntoTheStoreAndReadsItBack() throws Exception {
		bindAndConnect();
		int midnight = bandMidnight();
		for (int i = 0; i < 12; i++) {
			// Adds twelve samples 10 s apart from 08:00, with values 60 to 71.
			band.addHeartRate(midnight + 8 * 3600 + i * 10, 60 + i);
		}
		Result result = new Result();
		sdk.syncHeartRateData(result);
		await(result::done);
		// The sync answer lists all twelve samples it read.
		assertEquals(12, new org.json.JSONArray(result.success).length());

		Result stored = new Result();
		// The range 0 to 86399 covers every second of the day given by the current time.
		sdk.getHeartRateDataByTime(System.currentTimeMillis(), 0, 86399, stored);
		await(stored::done);
		org.json.JSONArray heart = new org.json.JSONArray(stored.success);
		assertEquals(12, heart.length());
		long eight = java.time.LocalDate.now().atTime(8, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
		assertEquals(60, heart.getJSONObject(0).getInt("heart"));
		assertEquals(eight, heart.getJSONObject(0).getLong("stamps"));
		assertEquals(71, heart.getJSONObject(11).getInt("heart"));
		// The twelfth sample is 11 × 10 = 110 s after 08:00 and is stored in true epoch seconds.
		assertEquals(eight + 110, heart.getJSONObject(11).getLong("stamps"));
	}

	@Test
	public void updatesTheFirmwareInBlocksThroughSuota() throws Exception {
		bindAndConnect();
		java.io.File file = java.io.File.createTempFile("band", ".img");
		file.deleteOnExit();
		// Fills the image with known bytes to compare against what the peer receives.
		byte[] content = new byte[500];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 7);
		}
		java.nio.file.Files.write(file.toPath(), content);
		// SuotaBand answers at the same MAC and name. Adding it as a scan result lets the update's
		// LE scan find it.
		SuotaBand peer = new SuotaBand(MAC, NAME);
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
				.addScanResult(new android.bluetooth.le.ScanResult(peer.device, null, -50, 0));
		final List<String> ota = new CopyOnWriteArrayList<String>();
		sdk.updateFirmare(new com.dramerel.aceband.sdk.OtaCallback() {
			public void onProgress(int p) { ota.add("progress " + p); }
			public void onStart(String msg) { ota.add("start"); }
			public void onFailed(String msg) { ota.add("failed " + msg); }
			public void onSuccess() { ota.add("success"); }
			public void onPrepareUpdate(String msg) { ota.add("prepare"); }
			public void onPostUpdateRestart(String msg) { ota.add("restart"); }
		}, file.getPath());
		// Waits for onPrepareUpdate, then advances the looper clock six seconds so that delayed
		// steps before the transfer can run.
		await(() -> ota.contains("prepare"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Once the end signal reaches memDevWrites, four more seconds of looper time let the
		// restart and the success callback follow.
		await(() -> peer.memDevWrites.contains(Statics_END));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		await(() -> ota.contains("success"));

		byte[] sent = peer.image.toByteArray();
		// 501 bytes arrive: the 500-byte image plus one checksum byte, the XOR of every image byte
		// as computed below.
		assertEquals(501, sent.length);
		assertArrayEquals(content, java.util.Arrays.copyOf(sent, 500));
		byte crc = 0;
		for (byte b : content) {
			crc ^= b;
		}
		assertEquals(crc, sent[500]);
		// Since 501 = 2 × 240 + 21, the patch length is set to 240 for the full blocks and then to
		// 21 for the tail.
		assertEquals(java.util.Arrays.asList(240, 21), peer.patchLengths);
		// memDev receives exactly three writes in this order, with the end signal second.
		assertEquals(java.util.Arrays.asList(0x13000000, Statics_END, 0xfd000000), peer.memDevWrites);
		// start must come before progress 33, and progress must reach 100.
		assertTrue(ota.toString(), ota.indexOf("start") < ota.indexOf("progress 33") && ota.contains("progress 100"));
	}

	@Test
	public void theLicenceServerRefusesTheAppIdAndNothingIsCached() throws Exception {
		// Starts a local licence server. The system property sends the SDK's authorize request
		// there, and it is cleared in finally even when an assertion fails.
		com.dramerel.aceband.host.LicenceServer licence = new com.dramerel.aceband.host.LicenceServer();
		System.setProperty("aceband.server", licence.url());
		try {
			final Exception[] error = new Exception[1];
			final String[] granted = new String[1];
			// The server refuses these placeholder credentials.
			sdk.authorize("YOUR_APP_ID", "YOUR_APP_KEY", "YOUR_APP_SECRET", new com.dramerel.aceband.sdk.AuthorizeCallback() {
				public void onComplete(String scode, String expire) { granted[0] = scode; }
				public void onError(Exception e) { error[0] = e; }
			});
			await(() -> error[0] != null || granted[0] != null);
			assertEquals(null, granted[0]);
			assertTrue(error[0].getMessage(), error[0].getMessage().contains("not licensed"));
			// Reading back the default shows that no authorization result was stored under this
			// key.
			assertEquals("", com.dramerel.aceband.ble.net.PrefUtil.readPreference("key_appidresult", ""));
		} finally {
			System.clearProperty("aceband.server");
			licence.stop();
		}
	}

	@Test
	public void sendsATextReminderInNumberedPackets() {
		bindAndConnect();
		Result result = new Result();
		String text = "Meeting at ten in the small room!!!!!!!!"; // 40 bytes: three content packets
		sdk.sendTextRemind(result, 1, "Mom", text);
		await(result::done);
		assertEquals("{\"code\":0}", result.success);

		List<byte[]> sent = new java.util.ArrayList<byte[]>();
		for (byte[] w : band.written) {
			if (w[0] == 0x12) {
				sent.add(w);
			}
		}
		// Five 0x12 frames go out: a header, one frame holding the name, and three frames of up to
		// 16 text bytes each.
		assertEquals(5, sent.size());
		for (int i = 0; i < 5; i++) {
			// Byte 1 holds the packet count of 5, and byte 2 holds the packet's 1-based index.
			assertEquals(5, sent.get(i)[1]);
			assertEquals(i + 1, sent.get(i)[2]);
		}
		// Header byte 4 carries the type 1 passed to sendTextRemind.
		assertEquals(1, sent.get(0)[4]);
		assertEquals("Mom", new String(sent.get(1), 3, 3));
		assertEquals(text.substring(0, 16), new String(sent.get(2), 3, 16));
		// The last packet holds text bytes 32 to 39, followed by eight zero bytes that fill it to
		// 16.
		assertEquals(text.substring(32) + "\0\0\0\0\0\0\0\0", new String(sent.get(4), 3, 16));
	}

	@Test
	public void theStoreReplacesResyncedRecordsAndFindsTheMorningWakeUp() {
		String uid = "u1";
		// True epoch seconds of local midnight.
		int day = (int) (java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond());
		List<com.dramerel.aceband.ble.database.entity.SleepRecord> night = new java.util.ArrayList<>();
		// light from 23:00 the evening before to 01:00, deep to 06:30; a nap after noon is not the wake-up
		night.add(new com.dramerel.aceband.ble.database.entity.SleepRecord(uid + (day - 3600), "d", day, day - 3600, day + 3600, 1, 0, uid));
		// Deep sleep runs from 01:00 to 06:30: 23400 − 3600 = 19800 s, or 330 minutes.
		night.add(new com.dramerel.aceband.ble.database.entity.SleepRecord(uid + (day + 3600), "d", day, day + 3600, day + 23400, 2, 0, uid));
		// The nap runs from 13:00 to 13:30 as 30 minutes of light sleep.
		night.add(new com.dramerel.aceband.ble.database.entity.SleepRecord(uid + (day + 46800), "d", day, day + 46800, day + 48600, 1, 0, uid));
		// Each id is the uid plus the start second, so saving the deep record a second time
		// replaces it and the count below stays at 3.
		com.dramerel.aceband.ble.database.op.SleepRecordOp.saveSleepRecordList(night);
		com.dramerel.aceband.ble.database.op.SleepRecordOp.saveSleepRecordList(night.subList(1, 2));

		com.dramerel.aceband.ble.database.entity.DaySleepInfo info = com.dramerel.aceband.ble.database.op.SleepRecordOp
				.getDaySleepInfo(uid, day - 7 * 3600, day + 17 * 3600, day + 12 * 3600, day);
		// Light sleep totals the 120 minutes from 23:00 to 01:00 plus the 30-minute nap.
		assertEquals(120 + 30, info.getLightDuration());
		assertEquals(330, info.getDeepDuration());
		// The wake-up is 06:30, the end of the deep record, and not the end of the nap.
		assertEquals(day + 23400, info.getMorningWakeUpTime());
		assertEquals(day - 3600, info.getRecordBeginTime());
		assertEquals(3, com.dramerel.aceband.ble.database.op.SleepRecordOp.loadSleepRecordsByUidAndTime(uid, day - 86400, day + 86400).size());
	}

	/**
	 * The SUOTA end signal from Statics, which must appear in memDevWrites before the transfer
	 * counts as finished.
	 */
	static final int Statics_END = com.dialog.suota.data.Statics.END_SIGNAL;
}
