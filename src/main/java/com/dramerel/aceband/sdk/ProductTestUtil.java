/*
 * Offers product-test actions that each send a one-byte command to the band through a newly
 * started BLE command task.
 */
package com.dramerel.aceband.sdk;

import com.dramerel.aceband.ble.sync.BleCommandTask;
import com.dramerel.aceband.ble.sync.BleCommands;

public class ProductTestUtil {
	public static void testFont(BleTaskListener bleTaskListener){
		sendCmdToDeivce(bleTaskListener,BleCommands.buildSimpleCommand((byte) 0x30));
	}
	public static void testUVB(BleTaskListener bleTaskListener){
		
		sendCmdToDeivce(bleTaskListener,BleCommands.buildSimpleCommand((byte) 0x32));
	}
	public static void testGensor(BleTaskListener bleTaskListener){
		
		sendCmdToDeivce(bleTaskListener,BleCommands.buildSimpleCommand((byte) 0x31));
	}
	public static void testPowerDown(BleTaskListener bleTaskListener){
		
		sendCmdToDeivce(bleTaskListener,BleCommands.buildSimpleCommand((byte) 0x33));
	}
	
	/**
	 * Every call creates and starts its own BleCommandTask, so repeated tests run as separate
	 * tasks instead of reusing one.
	 */
	public static void sendCmdToDeivce(BleTaskListener bleTaskListener, byte[] commands) {
		new BleCommandTask(bleTaskListener, commands).start();
	}
	
}
