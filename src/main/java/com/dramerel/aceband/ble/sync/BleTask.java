/*
 * Base for band sync jobs that share static executors. start() queues the task on a single-thread
 * executor; run() waits up to 10 s for the service and up to 8 s for its TX characteristic, then
 * registers the task as GATT observer, calls the subclass's doWork and unregisters. GATT callbacks
 * arrive on another thread, pass each notification to the subclass's handleResponse and set the
 * volatile flags that doWork polls. Results reach the listener on the SDK handler through the
 * notify runnables.
 */
package com.dramerel.aceband.ble.sync;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.dramerel.aceband.ble.util.DateTimeUtil;
import com.dramerel.aceband.ble.util.Debug;
import com.dramerel.aceband.ble.util.DebugUtil;
import com.dramerel.aceband.ble.util.NumberToByteArray;
import com.dramerel.aceband.sdk.AceBandSDKManager;
import com.dramerel.aceband.sdk.BleTaskListener;
import com.dramerel.aceband.sdk.service.AceBandSerivceManager;
import com.dramerel.aceband.sdk.service.AceBandService;
import com.dramerel.aceband.sdk.service.BluetoothGattObserver;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public abstract class BleTask implements BluetoothGattObserver, Runnable {

	protected static ExecutorService bleExecutor;
	/** 工作线程池 */
	protected static ExecutorService workerPool;

	/** 任务执行线程 */
	protected static ExecutorService taskExecutor;

	private final long connectTimeout = 10000;
	private final long rwTimeout = 8000;
	protected final long syncTimeout = 60000;

	private BleTask observer;
	protected AceBandService aceBandService;
	protected Handler handler;
	protected BleTaskListener listener;
	/**
	 * Written by GATT callbacks and read by the task thread, hence volatile; connected is set in
	 * run and cleared on disconnect, and deviceResponded is set when handleResponse returns 0.
	 */
	protected volatile boolean connected;
	protected volatile boolean writeSucceeded;
	protected volatile boolean deviceResponded;
	protected byte[] receivedValue;

	public BleTask(BleTaskListener listener) {
		handler = AceBandSDKManager.getInstance().getmHandler();
		this.listener = listener;
		aceBandService = AceBandSerivceManager.getInstance().getAceBandService();
	}

	/**
	 * 在执行器线程执行任务
	 */
	public static void runOnExecutor(Runnable r) {
		// Builds the three-thread pool on first use when initExecutors has not run.
		if (workerPool == null) {
			workerPool = Executors.newFixedThreadPool(3);
		}
		workerPool.execute(r);
	}

	public static byte[] getCurrentTimeBytes(long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		TimeZone timeZone = TimeZone.getDefault();
		calendar.setTimeZone(timeZone);
		// Also stores the offset in the shared DateTimeUtil.timeOffSet, which HeartRateSyncTask
		// subtracts from band timestamps to get back to UTC seconds.
		DateTimeUtil.timeOffSet = TimeZone.getTimeZone(
				DateTimeUtil.getCurrentTimeZone()).getOffset(timeMillis) / 1000;
		DebugUtil.logBle("timeOffset is " + DateTimeUtil.timeOffSet);
		// Adds the offset in effect at timeMillis, so the band gets local-time seconds,
		// little-endian; daylight saving is included.
		int timeStamp = (int) (calendar.getTimeInMillis() / 1000)
				+ DateTimeUtil.timeOffSet;
		// At UTC+8 the offset is 28800, so 1700000000 s is sent as 1700028800.
		byte[] bytes = NumberToByteArray.intToBytesSmall(timeStamp);
		return bytes;
	}

	/**
	 * 初始化executor
	 */
	public static void initExecutors() {
		if (taskExecutor == null) {
			taskExecutor = Executors.newSingleThreadExecutor();
		}
		if (bleExecutor == null) {
			bleExecutor = Executors.newSingleThreadExecutor();
		}
		if (workerPool == null) {
			workerPool = Executors.newFixedThreadPool(3);
		}
	}

	/**
	 * 关闭任务执行器
	 */
	public static void shutdownExecutors() {
		// Interrupts running work and drops the references so the next start or initExecutors
		// builds fresh executors; workerPool keeps running.
		if (taskExecutor != null) {
			taskExecutor.shutdownNow();
			taskExecutor = null;
		}

		if (bleExecutor != null) {
			bleExecutor.shutdownNow();
			bleExecutor = null;
		}
	}

	/**
	 * 处理设备发回的响应数据
	 */
	public abstract int handleResponse(byte[] response);

	/**
	 * 在子线程中执行，进行读写设备
	 */
	public abstract void doWork();

	// ------------------回调---------------------------

	/**
	 * 通知成功
	 */
	public void notifySuccess(String result) {
		// Posted so the listener is called on the handler's thread, not on the task thread.
		handler.post(new SuccessNotifyRunnable(this, result));
	}

	// -----------------------------------------------

	/**
	 * 在executor中执行任务，先连接，再处理
	 */
	public void start() {

		// Built here when initExecutors has not run; being single-threaded, queued tasks run one
		// after another in submission order.
		if (taskExecutor == null) {
			if (taskExecutor == null) {
				taskExecutor = Executors.newSingleThreadExecutor();
			}
		}
		taskExecutor.execute(this);
	}

	// ------------------回调---------------------------
	/**
	 * 通知失败
	 */
	public void notifyFailure(int errorCode) {
		handler.post(new FailedNotifyRunnable(this, errorCode));
	}

	/**
	 * 发送数据
	 */
	public void sendData(byte[] data) {
		// 取出输入特征
		BluetoothGattCharacteristic txCharacteristic = aceBandService.characteristicMap
				.get(AceBandService.UUID_BLE_SHIELD_TX);
		// Without the TX characteristic nothing can be written, so the task fails with -1005;
		// otherwise the write status arrives later in bandOnCharacteristicWrite.
		if (txCharacteristic == null) {
			Debug.logBleByTag("AceBandService",
					"characteristic tx is null can not send data to device");
			notifyFailure(-1005);
		} else {
			// 设置发送的值
			txCharacteristic.setValue(data);
			aceBandService.writeCharacteristic(txCharacteristic);
		}
	}

	@Override
	public void bandConnected() {

	}

	@Override
	public void bandDisConnect() {
		connected = false;
		// Clearing connected ends HeartRateSyncTask's packet wait; shutdownNow interrupts work on
		// the BLE executor.
		bleExecutor.shutdownNow();
	}

	@Override
	public void bandOnCharacteristicChange(BluetoothGatt bluetoothGatt,
			BluetoothGattCharacteristic characteristic) {
		// The subclass parses the packet here on the callback thread; a status of 0 means the
		// device answered, which waitForResponse watches for.
		receivedValue = characteristic.getValue();
		int status = handleResponse(receivedValue);
		if (status == 0) {
			deviceResponded = true;
		}
	}

	@Override
	public void bandOnCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
	}

	@Override
	public void bandOnCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			writeSucceeded = true;
		} else {
			writeSucceeded = false;
		}
	}

	@Override
	public void bandOnReadRemoteRssi(int rssi, int status) {

	}

	@Override
	public void bandOnServicesDiscovered(BluetoothGatt gatt, int status) {

	}

	public boolean waitForResponse(int timeout) {
		// Polls every 10 ms for timeout/10 passes: with 2000 ms, times starts at 200 and at most
		// 199 sleeps (about 1990 ms) run. The result is true only if deviceResponded was set
		// before the count reached zero; an interrupt is logged and polling goes on.
		int times = timeout / 10;
		while (--times > 0 && !deviceResponded) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return times > 0;
	}

	/**
	 * 通知完成
	 */
	public void notifyDone() {
		handler.post(new DoneNotifyRunnable(this));
	}

	/**
	 * 准备读取蓝牙数据
	 */
	public void registerObserver() {
		observer = this;
		if (aceBandService != null) {
			aceBandService.registerObserver(observer);
		}

	}

	public void unregisterObserver() {
		if (aceBandService != null) {
			aceBandService.unRegisterObserver(observer);
		}

	}

	@Override
	public void run() {

		// The outer loop keeps fetching the service until connectTimeout; the inner loop then
		// waits up to rwTimeout for the TX characteristic.
		long startts = System.currentTimeMillis();
		while (true) {
			if (aceBandService != null) {
				BluetoothGattCharacteristic tx = aceBandService.characteristicMap
						.get(AceBandService.UUID_BLE_SHIELD_TX);
				long waitstart = System.currentTimeMillis();
				while (true) {
					// tx is read again on each pass, until it appears or the 8-second timeout
					// hits.
					if (tx != null) {
						connected = true;
						registerObserver();
						doWork();
						unregisterObserver();
						break;
					} else {
						tx = aceBandService.characteristicMap
								.get(AceBandService.UUID_BLE_SHIELD_TX);
						if (System.currentTimeMillis() - waitstart > rwTimeout) {
							tx = aceBandService.characteristicMap
									.get(AceBandService.UUID_BLE_SHIELD_TX);
							Debug.logBle("获取读写服务超时，任务失败");
							notifyFailure(-1002);
							connected = false;
							unregisterObserver();
							break;
						}
					}
				}
				// Leaves the outer loop whether doWork ran or the characteristic wait failed, so
				// only one failure is reported.
				break;
			} else {
				aceBandService = AceBandSerivceManager.getInstance()
						.getAceBandService();
			}

			if (System.currentTimeMillis() - startts > connectTimeout) {
				Debug.logBle("连接bleservice，超时，任务失败");
				unregisterObserver();
				notifyFailure(-1002);
				break;
			}
		}
	}

}
