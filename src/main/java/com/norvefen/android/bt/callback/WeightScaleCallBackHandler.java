/*
 * Dispatches weight scale Bluetooth messages posted to this Handler. Scan and connection events
 * forward the "BTInfo" from the message bundle, what 2039 parses the "Data" bytes into a
 * SensorReading, and parse failures and the length error both go to onWeightScaleError. Subclasses
 * must implement the two scan callbacks; the other hooks are empty, and unmatched what values are
 * ignored.
 */
package com.norvefen.android.bt.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norvefen.android.bt.BTInfo;
import com.norvefen.header.ParseException2;
import com.norvefen.sensor.SensorReading;

/**
 * 
 * WeightScale解析
 */
public abstract class WeightScaleCallBackHandler extends Handler
{
	Bundle bundle = null;
	BTInfo btInfo = null;
	byte[] byteData = null;
	
	@Override
	public void handleMessage(Message msg) 
	{
		switch (msg.what) {
		case 9:
		case 10:
			bundle = msg.getData();
			btInfo = bundle.getParcelable("BTInfo");
			onScanStateChanged(btInfo);
			break;
		case 12:
			bundle = msg.getData();
			btInfo = bundle.getParcelable("BTInfo");
			onScanCompleted(btInfo);
			break;
		case 2025:
			bundle = msg.getData();
			btInfo = bundle.getParcelable("BTInfo");
			
			try {
				// 稍作延遲再回調
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			
			onWeightScaleConnected(btInfo);
			
			break;
		case 2039:
			
			bundle = msg.getData();
			btInfo = bundle.getParcelable("BTInfo");
			byteData = bundle.getByteArray("Data");
			
			try {
				SensorReading weightData = SensorReading.parse(byteData);
				onWeightDataReceived(btInfo, weightData);
			} catch (ParseException2 e) {
				onWeightScaleError(btInfo, e.getMessage());
			}
			
			break;
			
		case 2040:
			bundle = msg.getData();
			btInfo = bundle.getParcelable("BTInfo");
			
			onWeightScaleError(btInfo, "Wrong weight scale Data Length");
			break;
		case 2046:
			
			bundle = msg.getData();
			btInfo = bundle.getParcelable("BTInfo");
			
			// arg1 values 4, 8 and 12 map to actions 0, 1 and 2; any other arg1 makes no callback.
			if(msg.arg1 == 4)
			{
				onUserIdCommitResult(btInfo, 0);
			}
			else if(msg.arg1 == 8)
			{
				onUserIdCommitResult(btInfo, 1);
			}
			else if(msg.arg1 == 12)
			{
				onUserIdCommitResult(btInfo, 2);
			}
			break;
		default:
			break;
		}
	}
	
	
	public void onWeightDataReceived(BTInfo info, SensorReading data) {
		
	}

	public void onWeightScaleError(BTInfo info, String msgText) {}
	
	
	public void onWeightScaleConnected(BTInfo btInfo2) {}
	
	public abstract void onScanCompleted(BTInfo btInfo2);
	public abstract void onScanStateChanged(BTInfo btInfo2);
	
	
	public void onUserIdCommitResult(BTInfo btInfo, int action){} //user id命令操作結果
}
