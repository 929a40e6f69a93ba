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

/** The band SDK as the app drives it: AceBandSDKManager over AceBandService and a GATT peer. */
@RunWith(RobolectricTestRunner.class)
public class AceBandSdkTest {
	static final String MAC = "C0:11:22:33:44:55";
	static final String NAME = "MelriDor_CARE2";

	Application app;
	AceBandSDKManager sdk;
	TestBand band;
	final List<String> events = new CopyOnWriteArrayList<String>();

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
		volatile String success;
		volatile String failed;
		public void onSuccess(String json) { success = json; }
		public void onFailed(String json) { failed = json; }
		boolean done() { return success != null || failed != null; }
	}

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		app = RuntimeEnvironment.getApplication();
		AceBandSerivceManager.getInstance().mContext = null;
		AceBandSerivceManager.getInstance().aceBandService = null;
		sdk = AceBandSDKManager.getInstance();
		sdk.init(app);
		sdk.registerDeviceStateListener(stateListener);
		band = new TestBand(MAC);
		AceBandService service = Robolectric.setupService(AceBandService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AceBandService.class),
				service.onBind(null));
	}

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

	/** Binds the band; the SDK connects, finds the band's service and sets the band's clock. */
	String[] bindAndConnect() {
		band.answer(0x01, TestBand.frame(0x01));
		final String[] devId = new String[1];
		sdk.bindDevice(MAC, NAME, new BindOrUnBindDeviceCallback() {
			public void onComplete(String id) { devId[0] = id; }
			public void onError(String msg) { devId[0] = "error " + msg; }
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(() -> events.contains("connect " + NAME) && band.lastWritten(0x01) != null);
		return devId;
	}

	@Test
	public void bindsConnectsAndSetsTheBandClock() {
		long before = System.currentTimeMillis() / 1000;
		String[] devId = bindAndConnect();

		assertEquals("C01122334455", devId[0]);
		assertTrue(sdk.isConnected());
		assertTrue(sdk.isHasBindDevice());
		byte[] time = band.lastWritten(0x01);
		int bandSeconds = NumberToByteArray.smallBytesToInt(new byte[] { time[1], time[2], time[3], time[4] });
		// the band keeps local time: UTC+8 here
		assertTrue(Math.abs(bandSeconds - (before + 8 * 3600)) < 5);
	}
}
