/*
 * Turns Bluetooth command results posted to this Android Handler into typed callbacks.
 * handleMessage switches on msg.what, and for what 2001 also on msg.arg1. It takes the "BTInfo"
 * parcelable and often a "Data" byte array from the message Bundle, runs the matching command,
 * response or status parser, and calls one on... method with the result. Subclasses must implement
 * onUnhandledMessage, which gets unmatched what values, and onError, which gets parser messages
 * and fixed error texts; every other callback is an empty hook to override. The three fields keep
 * the last message's bundle, device info and payload, so cases that skip the bundle reuse them,
 * and all dispatch runs on the Handler's Looper thread.
 */
package com.norvefen.android.bt.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvefen.android.DeviceType;
import com.norvefen.android.bt.BTInfo;
import com.norvefen.android.bt.command.GetDeviceRecordsCommand;
import com.norvefen.android.bt.command.GetLatestRecordCommand;
import com.norvefen.android.bt.command.GetVersionCommand;
import com.norvefen.android.bt.command.MeasurementCommand;
import com.norvefen.android.bt.command.ReadTextCommand;
import com.norvefen.android.bt.response.RemoteStartingResponse;
import com.norvefen.android.bt.response.ReservationInfoResponse;
import com.norvefen.bloodpressure.CodeStore;
import com.norvefen.bloodpressure.RecordHeader;
import com.norvefen.bloodpressure.RecordList;
import com.norvefen.bloodpressure.RecordParserFactory;
import com.norvefen.bloodpressure.TrackPoint;
import com.norvefen.header.HeaderParserFactory;
import com.norvefen.header.ParseException2;
import com.norvefen.header.TextRecord;
import com.norvefen.header.bloodglucose.BgmHeader;
import com.norvefen.header.bloodglucose.BgmRecord;
import com.norvefen.header.bloodglucose.BgmRecordList;
import com.norvefen.status.StatusFrame;
import com.norvefen.status.StatusParser;

/**
 * 指令回調, 依Message分派至各回調方法
 */
public abstract class CommandCallBackHandler extends Handler
{
	/**
	 * Last Bundle taken from a message; every case that calls msg.getData() overwrites it.
	 */
	Bundle bundle = null;
	/**
	 * Device info from the most recent message that carried "BTInfo"; what 2006, 2038, 2043, 2048
	 * and 2050 pass this field on without reading the bundle, so they get whatever an earlier
	 * message left, or null if none has set it.
	 */
	BTInfo btInfo = null;
	/**
	 * Raw payload of the last message read with getByteArray("Data"); what 2015 reads "Data" as an
	 * int instead and leaves this field unchanged.
	 */
	byte[] byteData = null;
	
	@Override
	public void handleMessage(Message msg) 
	{
		String error = null;
		
		switch (msg.what)
		{
			case 6:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				onTestCompleted(btInfo);
				break;
				
			case 2001:
				
				// Only arg1 1001 is handled; any other arg1 under what 2001 is dropped without
				// reaching onUnhandledMessage.
				switch(msg.arg1)
				{
					case 1001:
						bundle = msg.getData();
						btInfo = bundle.getParcelable("BTInfo");
						byteData = bundle.getByteArray("Data");
						
						Object bbmiDHeader;
						try {
							// The header is parsed first, and its runtime type decides how the
							// payload is read and which callback follows; on a ParseException2 the
							// break leaves the whole outer switch after onError.
							bbmiDHeader = GetDeviceRecordsCommand.parseHeader(byteData);
						} catch (ParseException2 e) {
							onError(e.getMessage());
							e.printStackTrace();
							break;
						}
						if(bbmiDHeader instanceof RecordHeader) {
							Object bbmirList;
							try {
								
								// parseDataFrame gets the parsed header plus the full payload, and
								// its result is cast to the list type that matches the header.
								bbmirList = GetDeviceRecordsCommand.parseDataFrame(bbmiDHeader, byteData);
								onBpmRecordsReceived(btInfo, (RecordHeader)bbmiDHeader, (RecordList)bbmirList);
								
							} catch (ParseException2 e) {
								onError(e.getMessage());
								break;
							}
							
						} else if(bbmiDHeader instanceof BgmHeader) {
							
							Object bgmRecords;
							try {
								bgmRecords = GetDeviceRecordsCommand.parseDataFrame(bbmiDHeader, byteData);
								onBgmRecordsReceived(btInfo, (BgmHeader)bbmiDHeader, (BgmRecordList)bgmRecords);
							} catch (ParseException2 e) {
								onError(e.getMessage());
								break;
							}
						} else {
							// Reached when a header parsed but is neither a RecordHeader nor a
							// BgmHeader, so no records callback is made.
							error = "Not BPM or BGM";
							onError(error);
						}
						
						break;
					
					default:
						break;
				}
				break;
				
			case 2003:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				// The text record goes to onFirmwareVersionReceived before its model string is
				// logged; btInfo is read here but not passed on.
				TextRecord version = ReadTextCommand.parseText(byteData);
				
				onFirmwareVersionReceived(version);
				
				Log.i("H&L-BaseLib-BlueTooth-CommandCallBackHandler", "Firmware Version : " + version.getModel());
					
				break;
			case 2004:
				//韌體無版本資訊
				onFirmwareVersionMissing();
				Log.e("H&L-BaseLib-BlueTooth-CommandCallBackHandler", "Firmware no version information");
				break;
			case 2005:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onDeviceInfoRefreshed(btInfo);
				break;
			case 2006:
				onDeviceInfoFailed(btInfo);
				break;
			case 2007:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				// For what 2007 to 2010, 2021 and 2022 the value travels in msg.arg1, not in the
				// bundle.
				onMaxRecordPerDateRefreshed(btInfo, msg.arg1);
				break;
				
			case 2008:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onFeatureCodeRefreshed(btInfo, msg.arg1);
				break;
			
			case 2009:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onPowerRefreshed(btInfo, msg.arg1);
				break;
				
			case 2010:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onTimeZoneRefreshed(btInfo, msg.arg1);
				break;
				
			case 2021:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onDayLightControlRefreshed(btInfo, msg.arg1);
				break;
				
			case 2022:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				onKeyVolumeRefreshed(btInfo, msg.arg1);
				break;
				
			case 2011:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				// This message also carries a DeviceType parcelable under the key "DeviceType".
				DeviceType deviceType = bundle.getParcelable("DeviceType");
				onInitData(btInfo, deviceType);
				break;
			case 2012:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onDeviceStartRefreshed(btInfo);
				break;
				
			case 2014:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onDataStartRefreshed(btInfo);
				break;
				
			case 2015:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				// Here "Data" holds an int count, not the byte array that other cases read under
				// the same key.
				int data = bundle.getInt("Data");
				onDataAmountRefreshed(btInfo, data);
				
				break;
			
			case 2016:
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				TrackPoint remoteStartBPMRecord;
				try {
					// The payload parses into a single TrackPoint; a ParseException2 goes to
					// onError and no record callback is made.
					remoteStartBPMRecord = RemoteStartingResponse.parseResponse(byteData);
					onRemoteStartingRecordReceived(btInfo, remoteStartBPMRecord);
				} catch (ParseException2 e) {
					onError(e.getMessage());
					break;
				}
				
				break;
				
			case 2045:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onDeviceDataEnd(btInfo);
				break;
				
			case 2020:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onDeviceEnd(btInfo);
				break;
				
			case 2018:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				onDeviceFailed(btInfo);
				break;
				
			case 2017:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				onDataRetry(btInfo);
				break;
				
			case 2019:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onDataRecordRefreshed(btInfo, msg.arg1);
				break;
				
			case 2031:
				
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				CodeStore reservationInfo = ReservationInfoResponse.parseReservationInfo(byteData);
				onReservationInfoReceived(btInfo, reservationInfo);
				break;
			case 2032:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				
				onDeviceRecordEnd(btInfo);
				break;
				
				
			case 2033:
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				// The version arrives as the int that parseVersion extracts from the payload,
				// unlike what 2003, which yields a TextRecord.
				int version2 = GetVersionCommand.parseVersion(byteData);
				onDeviceFirmwareVersionReceived(btInfo, version2);
				break;
				
			case 2034:
				
				// What 2034 to 2037 store the payload in byteData but pass only btInfo, plus arg1
				// for 2037, to their callbacks.
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				onDeviceReset(btInfo);
				break;
				
			case 2035:
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				onDeviceDateTimeSet(btInfo);
				break;
				
			case 2036:
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				onDefaultDeviceSettingSet(btInfo);
				break;
				
			case 2037:
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				onAckCommandResult(btInfo, msg.arg1);
				break;
				
			case 2038:
				onDeviceSetForSport(btInfo, msg.arg1);
				break;
				
			case 2026:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				Object latestHeader;
				try {
					// Same header-first parsing as what 2001 with arg1 1001, but parseLatestRecord
					// yields one TrackPoint or BgmRecord instead of a list.
					latestHeader = GetLatestRecordCommand.parseHeader(byteData);
				} catch (ParseException2 e) {
					onError(e.getMessage());
					break;
				}
				
				if(latestHeader instanceof RecordHeader) {
					
					Object latestRecord;
					try {
						latestRecord = GetLatestRecordCommand.parseLatestRecord(latestHeader, byteData);
						onLatestBpmRecordReceived(btInfo, (RecordHeader)latestHeader, (TrackPoint)latestRecord);
					} catch (ParseException2 e) {
						onError(e.getMessage());
						break;
					}
					
				} else if(latestHeader instanceof BgmHeader) {
					
					Object latestBgmRecord;
					try {
						latestBgmRecord = GetLatestRecordCommand.parseLatestRecord(latestHeader, byteData);
						onLatestBgmRecordReceived(btInfo, (BgmHeader)latestHeader, (BgmRecord)latestBgmRecord);
					} catch (ParseException2 e) {
						onError(e.getMessage());
						break;
					}
					
				} else {
					onError("Not BPM or BGM");
				} 
				
				break;
				
			case 2027:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				onDeviceRecordsSynced(btInfo);
				break;
				
			case 2042:
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				Log.i("H&L-BaseLib-BlueTooth-CommandCallBackHandler", "CommandGetDeviceLatestRecord msg.arg1(DeviceType)=" + msg.arg1);
				
				try {
					// arg1 picks the parser: 1 gives a blood pressure RecordList and 2 a single
					// BgmRecord; any other value is only logged and makes no callback.
					if(msg.arg1 == 1) {
						//bpm
						RecordList bpmRecords = MeasurementCommand.parseBpmRecord(byteData);
						onBpmMeasurementReceived(btInfo, bpmRecords);
					} else if (msg.arg1 == 2) {
						//bgm
						BgmRecord bgmRecord = MeasurementCommand.parseBgmRecord(byteData);
						onBgmMeasurementReceived(btInfo, bgmRecord);
					}
				} catch (ParseException2 e) {
					onError(e.getMessage());
					break;
				}
				
				
				break;
				
			case 2043:
				onAllRecordsCleared(btInfo);
				break;
				
			case 2044:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				Object headerPacket;
				try {
					// The header occupies bytes 8 up to 24 of the payload.
					headerPacket = HeaderParserFactory.getInstance().parseHeader(RecordParserFactory.copyRange(byteData, 8, 24));
				} catch (ParseException2 e1) {
					onError(e1.getMessage());
					break;
				}
				
				// Collects the records of every user block parsed below, so the callback fires
				// once with all of them.
				RecordList rList = new RecordList();
				
				if(headerPacket instanceof RecordHeader) {
					try {
						
						int highIndex = 0; 		//起始index
						int lowIndex = 0; 		//結束index
						int recordSize = 0;
						
						// getPersonCount gives the number of user blocks and getRecordLimit the
						// records per block; each block spans recordSize*8 + 8 bytes of the
						// payload.
						int receiveAmount = ((RecordHeader)headerPacket).getPersonCount();
						recordSize = ((RecordHeader)headerPacket).getRecordLimit();
						
						//由最後一筆往前解析
						for(int i=receiveAmount - 1; i>=0; i--) {
							
							Log.i("H&L-BaseLib-BlueTooth-CommandCallBackHandler", RecordParserFactory.bytesToHex(byteData, byteData.length));
							
							((RecordHeader)headerPacket).setUserIndex(i);
							
							// Blocks begin after a 32-byte lead and are spaced 8 bytes apart; e.g.
							// recordSize 2 gives block 0 the range 40 to 64 and block 1 the range
							// 72 to 96.
							highIndex = 32 + recordSize*8*i + i*8 + 8*(i+1);
							lowIndex = highIndex + recordSize*8 + 8;
							
							RecordList rlist = RecordParserFactory.getInstance().parseMemoryRecords(((RecordHeader)headerPacket), RecordParserFactory.copyRange(byteData, highIndex, lowIndex));
							
							// Because i runs downward, the highest user index's records come first
							// in rList.
							rList.getPoints().addAll(rlist.getPoints());
						}
						
						onRemoteBpmRecordsReceived(btInfo, (RecordHeader) headerPacket, rList);
					} catch (ParseException2 e) {
						onError(e.getMessage());
						break;
					} catch (Exception e) {
						onError("integer convert error!");
						break;
					}
					
					
				} else {
					// Only a RecordHeader leads to record parsing here; any other header type
					// reports through onError.
					onError("not BPM data");
				}
				
				break;
				
			case 2048:
				onCommand2048(btInfo);
				break;
				
			case 2050:
				onCommand2050(btInfo);
				break;
				
			case 2049:
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				// byteData[0] is read in this log call before the try, so an empty payload throws
				// ArrayIndexOutOfBoundsException here, and a missing one throws
				// NullPointerException, outside the guarded block.
				Log.i("H&L-BaseLib-BlueTooth-CommandCallBackHandler", "CommandGetBatteryStatus byteData="+byteData[0]);
				try
				{
					// Only the lowest bit of the first byte is kept, so status is 0 or 1; e.g.
					// 0x03 gives 1 and 0x02 gives 0.
					int status = byteData[0] & 0x01;
					onBatteryStatus(status);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				
				break;
				
				
			case 5000:
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				// What 5000 carries a failure status and 5003 a record-page status; both are
				// parsed with the same StatusFrame format.
				StatusFrame commandFailed;
				try {
					commandFailed = StatusParser.create().parse(byteData);
				} catch (ParseException2 e) {
					onError(e.getMessage());
					break;
				}
				onErrorStatus(btInfo, commandFailed);
				break;
				
			case 5003:
				
				bundle = msg.getData();
				btInfo = bundle.getParcelable("BTInfo");
				byteData = bundle.getByteArray("Data");
				
				StatusFrame deviceRecordCommandSuccess;
				try {
					deviceRecordCommandSuccess = StatusParser.create().parse(byteData);
				} catch (ParseException2 e) {
					onError(e.getMessage());
					break;
				}
				onRecordPageStatus(btInfo, deviceRecordCommandSuccess);
				break;
				
			default:
				// Every what value that matches no case above reaches the subclass here.
				onUnhandledMessage(msg);
				break;
		}
	}

	public abstract void onUnhandledMessage(Message msg);//未處理的Message時呼叫此方法
	
	/**
	 * Receives ParseException2 messages and fixed texts such as "Not BPM or BGM", "not BPM data"
	 * and "integer convert error!".
	 */
	public abstract void onError(String errorMsg);//出現異常時會呼叫, 帶有異常訊息
	
	/**
	 * The non-abstract on... methods do nothing by default, so a subclass overrides only the
	 * events it needs.
	 */
	public void onRecordPageStatus(BTInfo btInfo2, StatusFrame deviceRecordCommandSuccess) {}
	public void onErrorStatus(BTInfo btInfo2, StatusFrame commandFailed) {}

	
	public void onTestCompleted(BTInfo btInfo2) {}
	public void onInitData(BTInfo btInfo2, DeviceType deviceType) {}
	public void onDataStartRefreshed(BTInfo btInfo)
	{}
	
	public void onFirmwareVersionReceived(TextRecord version) {}
	
	public void onBpmRecordsReceived(BTInfo btInfo, RecordHeader header, RecordList rList){}
	public void onBgmRecordsReceived(BTInfo btInfo, BgmHeader header, BgmRecordList bgmList) {}
	
	public void onAckCommandResult(BTInfo btInfo, int i){};
	public void onDeviceSetForSport(BTInfo btInfo, int i) {}
	public void onMaxRecordPerDateRefreshed(BTInfo btInfo, int msg)
	{}
	public void onFeatureCodeRefreshed(BTInfo btInfo, int msg)
	{}
	public void onPowerRefreshed(BTInfo btInfo, int msg)
	{}
	public void onTimeZoneRefreshed(BTInfo btInfo, int msg)
	{}
	public void onDayLightControlRefreshed(BTInfo btInfo, int msg)
	{}
	public void onKeyVolumeRefreshed(BTInfo btInfo, int msg)
	{}
	public void onDeviceStartRefreshed(BTInfo btInfo)
	{}

	public void onDeviceRecordEnd(BTInfo btInfo)
	{}
	public void onDeviceFirmwareVersionReceived(BTInfo btInfo, int msg)
	{}
	public void onDataAmountRefreshed(BTInfo btInfo, int dataAmount)
	{}
	
	
	public void onDeviceRecordsSynced(BTInfo btInfo)
	{}
	
	public void onDataRecordRefreshed(BTInfo btInfo, int position) {}
	public void onBpmMeasurementReceived(BTInfo btInfo, RecordList records) {}
	public void onBgmMeasurementReceived(BTInfo btInfo, BgmRecord record) {};
	public void onLatestBpmRecordReceived(BTInfo btInfo, RecordHeader headerPacket, TrackPoint record) {}
	public void onLatestBgmRecordReceived(BTInfo btInfo, BgmHeader headerPacket, BgmRecord latestBgmRecord) {}
	public void onRemoteBpmRecordsReceived(BTInfo btInfo, RecordHeader headerPacket, RecordList records) {}
	
	public void onDeviceReset(BTInfo btInfo) {}
	public void onDeviceDateTimeSet(BTInfo btInfo) {}
	public void onDefaultDeviceSettingSet(BTInfo btInfo) {}
	public void onRemoteStartingRecordReceived(BTInfo btInfo, TrackPoint record) {}
	public void onCommand2050(BTInfo btInfo) {}
	public void onReservationInfoReceived(BTInfo btInfo, CodeStore reservationInfo) {}
	
	public void onDeviceInfoRefreshed(BTInfo btInfo) {}
	public void onDeviceInfoFailed(BTInfo btInfo) {}
	public void onAllRecordsCleared(BTInfo btInfo) {}
	public void onCommand2048(BTInfo btInfo) {}
	public void onDeviceDataEnd(BTInfo btInfo) {}
	public void onDataRetry(BTInfo btInfo) {}
	public void onDeviceEnd(BTInfo btInfo) {}
	public void onDeviceFailed(BTInfo btInfo) {}
	
	public void onFirmwareVersionMissing() {}
	
	public void onBatteryStatus(int status) {};
	
}
