/*
 * Handles a write-capable device connection that sends queued payloads in 20-byte chunks and also
 * reacts to events the device starts. Outgoing data flows from packetQueue through two paths:
 * sendNextPacket writes a payload's first chunk with a five-byte header, and resendPacket writes
 * each chunk at the current offset with a three-byte header. An ack advances offset and counter
 * and, once a payload is fully sent, removes it and starts the next. Each chunk arms
 * resendRunnable for one second, and the next ack or completion event cancels it. Incoming events
 * also cover the handshake and firmware version, battery reads, a remote camera shutter,
 * find-my-phone vibration and battery-message notifications.
 */
package com.melridor.bluetooth.ble.connection.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.melridor.bluetooth.ble.connection.base.BaseWriteConnection;
import com.melridor.bluetooth.ble.connection.base.ConnectionTypes.ConnectionState;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.BinaryPayload;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;
import com.melridor.service.MelriDorNotificationListenerService;
import com.melridor.ui.activity.RemoteCamera;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RemoteConnection extends BaseWriteConnection {

    /**
     * Each pair is 400 ms of waiting followed by 600 ms of vibration, and row k holds k + 1 pairs,
     * so it lasts k + 1 seconds. A row is picked by the stored seconds value minus one, so that
     * value must lie between 1 and 10.
     */
    private final long[][] vibrationPatterns = {
            {400, 600},
            {400, 600, 400, 600},
            {400, 600, 400, 600, 400, 600},
            {400, 600, 400, 600, 400, 600, 400, 600},
            {400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            {400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            {400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            {400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            {400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600},
            {400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400, 600}
    };

    public RemoteConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String notifyGattUuid, String serviceGattUuidKey, String notifyGattUuidKey, String writeGattUuidKey, String actionDisconnected, String actionDiscoverServiceFailed, String actionDataAvailable, String actionBatteryData, String actionDataWrite, String actionGetRssi, int notificationId, String deviceTag) {
        super(deviceModel, deviceName, notifyGattUuid, serviceGattUuidKey, notifyGattUuidKey, writeGattUuidKey, actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable, actionBatteryData, actionDataWrite, actionGetRssi, notificationId, deviceTag);
        initTimings();
    }

    /**
     * Every chunk is 20 bytes. The first chunk of a payload spends 5 bytes on header and carries
     * 15 payload bytes; each later chunk spends 3 and carries 17. A 40-byte payload therefore goes
     * out as bytes 0-14, 15-31 and 32-39, with offset stepping 0, 15, 32 and then 49, which ends
     * it.
     */
    private void initTimings() {
        headerFirst = 5;
        payloadFirst = 20 - headerFirst;
        headerNext = 3;
        payloadNext = 20 - headerNext;
    }

    @Override
    protected void onConnect() {
        isPairing = true;
        connectionState = ConnectionState.Pairing;
        updateNotification();
        // Pairing state is set and waitingForReply raised before the first write, so the 19, 3 and
        // 14 replies that follow are acted on.
        waitingForReply = true;
        sendInitialPacket();
    }

    @Override
    public void write(byte[] data) {
        // When the link is not ready, a disconnect broadcast with a null characteristic replaces
        // the write.
        if (isReadyToSend()) {
            writeData(data);
        } else {
            broadcastCharacteristic(disconnectAction, null);
        }
    }

    private void sendInitialPacket() {
        // A configured pairingRequest is sent as it is; a null or empty one is replaced by the
        // one-byte default.
        byte[] defaultPacket = new byte[]{0x01};
        write(pairingRequest != null && pairingRequest.length != 0 ? pairingRequest : defaultPacket);
    }

    @Override
    protected void sendNextPacket() {
        // Each payload starts from offset 0. counter is not reset here and keeps running across
        // payloads.
        offset = 0;
        if (!isFinished()) {
            BinaryPayload outgoingPacket = packetQueue.get(0);
            // Layout: the 0x2C marker, sequence, a header byte derived from the data, offset and
            // counter, the payload type, and its length cast to one byte, followed by up to 15
            // data bytes. Unused tail bytes stay zero.
            byte[] headerString = new byte[20];
            headerString[0] = 0x2C;
            headerString[1] = sequence;
            headerString[2] = DeviceContract.packetHeaderByte(outgoingPacket.getData(), payloadFirst, payloadNext, offset, counter);
            headerString[3] = (byte) outgoingPacket.getType();
            headerString[4] = (byte) outgoingPacket.getDataLength();
            // The copy stops at the payload's end, so a payload shorter than 15 bytes fills only
            // part of the chunk.
            for (int i = headerFirst; i < 20; i++) {
                if (offset + i - headerFirst >= outgoingPacket.getDataLength()) {
                    break;
                }
                headerString[i] = outgoingPacket.getData()[offset + i - headerFirst];
            }
            write(headerString);
            // The resend timer is armed after each write. An ack (45) or a completion event (20)
            // cancels it.
            handler.postDelayed(resendRunnable, 1000);
        } else {
            finish();
        }
    }

    @Override
    protected void resendPacket() {
        // The pending timer is removed first so that only one is armed at a time, and lastSendTime
        // records this send.
        log("incomingEventIndicationSupportPSTAck");
        handler.removeCallbacks(resendRunnable);
        lastSendTime = System.currentTimeMillis();
        // With an empty or finished queue nothing is written and finish() is called.
        if (!(packetQueue.size() == 0)) {
            if (!isFinished()) {
                BinaryPayload outgoingPacket = packetQueue.get(0);
                // Continuation chunks drop the type and length bytes, so data starts at index 3
                // and up to 17 bytes are copied from the current offset.
                byte[] headerString = new byte[20];
                headerString[0] = 0x2C;
                headerString[1] = sequence;
                headerString[2] = DeviceContract.packetHeaderByte(outgoingPacket.getData(), payloadFirst, payloadNext, offset, counter);
                for (int i = headerNext; i < 20; i++) {
                    if (offset + i - headerNext >= outgoingPacket.getDataLength()) {
                        break;
                    }
                    headerString[i] = outgoingPacket.getData()[offset + i - headerNext];
                }
                write(headerString);
                handler.postDelayed(resendRunnable, 1000);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void broadcastCharacteristic(String uuid, BluetoothGattCharacteristic characteristic) {
        super.broadcastCharacteristic(uuid, characteristic);
        if (characteristic != null && characteristic.getValue().length != 0) {
            // readAction values carry the battery level in their first byte, stored as a signed
            // decimal string, so 0x64 becomes "100". The details JSON is parsed and written back
            // unchanged.
            if (uuid.equals(readAction)) {
                try {
                    DeviceRecord cachedDevice;
                    byte[] value = characteristic.getValue();
                    cachedDevice = MelridorUtils.getDatabase(getContext()).getDeviceInfo(DEVICE_NAME);
                    JSONObject jsonSetting = new JSONObject(cachedDevice.getDetails());
                    cachedDevice.setLastBatteryInfo(String.format(Locale.getDefault(), "%d", value[0]));
                    cachedDevice.setDetails(jsonSetting.toString());
                    MelridorUtils.getDatabase(getContext()).saveDeviceInfo(cachedDevice, cachedDevice.getMacAddress());
                } catch (Exception exception) {
                } finally {
                    // The clock sync is sent even when the record is missing or saving throws.
                    CareCommand.syncClock(deviceType);
                }
            } else if (uuid.equals(notifyAction)) {
                byte[] value = characteristic.getValue();
                // notifyAction events are keyed by their first byte as a signed value; unknown
                // keys are ignored.
                switch (value[0]) {
                    case 45:
                        // A 45 acknowledges the last chunk: the retry count is reset and the timer
                        // is cancelled before the next step.
                        retryCount = 0;
                        handler.removeCallbacks(resendRunnable);
                        if (packetQueue.size() != 0) {
                            // offset advances by 15 after the first chunk and by 17 after each
                            // later one, and counter wraps to 0 once it reaches MAX_COUNTER. If
                            // offset is still inside the payload, the next chunk goes out;
                            // otherwise the payload is dropped and the next one, if any, is
                            // started.
                            offset = offset == 0 ? payloadFirst : offset + payloadNext;
                            counter = counter >= DeviceContract.MAX_COUNTER ? 0 : counter + 1;
                            if (offset < packetQueue.get(0).getDataLength()) {
                                resendPacket();
                            } else {
                                if (packetQueue.size() != 0) {
                                    packetQueue.remove(0);
                                    if (packetQueue.size() != 0) {
                                        startNextPacket();
                                    }
                                }
                            }
                        } else {
                            finish();
                        }
                        break;
                    case 2:
                        // A 2 resets the state, adopts the sequence byte when present and sends
                        // the disconnect command.
                        resetState();
                        if (value.length > 1) {
                            sequence = value[1];
                        }
                        CareCommand.disconnect(deviceType);
                        break;
                    case 54:
                        // A 54 needs at least three bytes and a context. value[2] chooses the
                        // action: 1 for the camera shutter, 2 for find-my-phone, and anything else
                        // does nothing.
                        if (value.length >= 3 && getContext() != null) {
                            switch (value[2]) {
                                case 1:
                                    // With a camera already open, a picture is taken at once.
                                    // Otherwise the RemoteCamera screen is started directly only
                                    // when the app is in the foreground and the keyguard is
                                    // unlocked. In every other case, including any exception, a
                                    // notification offers the screen instead.
                                    if (MelridorUtils.getCamera() != null) {
                                        MelridorUtils.takePicture(MelridorUtils.pictureCallback);
                                    } else {
                                        try {
                                            if (AlarmScheduler.getAppContext() != null && MelridorUtils.isAppInForeground(AlarmScheduler.getAppContext()) && !MelridorUtils.isKeyguardLocked(AlarmScheduler.getAppContext())) {
                                                Intent intent = new Intent(getContext(), RemoteCamera.class);
                                                // FLAG_ACTIVITY_NEW_TASK is needed because the
                                                // activity is started from the application context
                                                // rather than from an Activity.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                AlarmScheduler.getAppContext().startActivity(intent);
                                            } else {
                                                showCameraNotification();
                                            }
                                        } catch (Exception exception) {
                                            showCameraNotification();
                                        }
                                    }
                                    break;
                                case 2:
                                    // Find-my-phone is on by default. findMyPhoneSecond defaults
                                    // to 3, which selects row 2 of vibrationPatterns: three pairs
                                    // lasting three seconds. The pattern plays once, since -1
                                    // means no repeat, and a default ringtone plays too unless
                                    // findMyPhoneSound is off.
                                    if (getContext().getSharedPreferences("findMyPhone", 0).getBoolean("findMyPhoneOnOff", true)) {
                                        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                        long[] pattern = vibrationPatterns[getContext().getSharedPreferences("findMyPhone", 0).getInt("findMyPhoneSecond", 3) - 1];
                                        vibrator.vibrate(pattern, -1);
                                        if (getContext().getSharedPreferences("findMyPhone", 0).getBoolean("findMyPhoneSound", true)) {
                                            RingtoneManager.getRingtone(getContext(), RingtoneManager.getDefaultUri(2)).play();
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    case 19:
                        if (waitingForReply) {
                            // A 19 while waiting sends the option-one command rather than a
                            // firmware request.
                            CareCommand.setOptionOne(deviceType);
                        }
                        break;
                    case 3:
                        // A 3 ends the wait. The sequence byte sits at index 9, so only events of
                        // ten or more bytes update it.
                        waitingForReply = false;
                        if (value.length > 9) {
                            sequence = value[9];
                        }
                        break;
                    case 14:
                        if (waitingForReply) {
                            // The wait ends as soon as a 14 arrives. Only a well-formed reply is
                            // decoded: sub-opcode 0x01 at index 2, a non-negative length at index
                            // 3 that fits the packet, and text starting at index 4.
                            waitingForReply = false;
                            if (value.length > 3 && value[2] == 0x01 && value[3] >= 0 && value.length >= 4 + value[3]) {
                                byte[] versionStr = new byte[value[3]];
                                for (int i = 0; i < versionStr.length; i++) {
                                    versionStr[i] = value[3 + 1 + i];
                                }
                                // firmwareVersion starts empty so that the finally block has a
                                // value if decoding throws.
                                String firmwareVersion = "";
                                try {
                                    firmwareVersion = new String(versionStr, "UTF-8");
                                    List<DeviceRecord> devices = MelridorUtils.getDatabase(getContext()).getDeviceInfos();
                                    DeviceRecord recentDevice = null;
                                    // Keep the first record with this name and delete the duplicates
                                    for (DeviceRecord device2 : devices) {
                                        if (device2.getProductLine().equals(DEVICE_NAME)) {
                                            if (recentDevice != null) {
                                                MelridorUtils.getDatabase(getContext()).deleteDeviceInfoByMac(device2.getMacAddress());
                                            } else {
                                                recentDevice = device2;
                                            }
                                        }
                                    }
                                    if (recentDevice != null) {
                                        JSONObject jsonSetting = new JSONObject(recentDevice.getDetails());
                                        jsonSetting.put("firmwareVersion", firmwareVersion);
                                        recentDevice.setDetails(jsonSetting.toString());
                                        MelridorUtils.getDatabase(getContext()).saveDeviceInfo(recentDevice, recentDevice.getMacAddress());
                                    }
                                } catch (Exception exception) {
                                } finally {
                                    // This runs whether or not the database step failed. The
                                    // version goes to the shared preferences named after
                                    // DEVICE_NAME and, for two specific device names, to the
                                    // notification listener service.
                                    getContext().getSharedPreferences(DEVICE_NAME, 0).edit().putString("firmwareVersion", firmwareVersion).apply();
                                    if (DEVICE_NAME.equals("MelriDor_CARE")) {
                                        MelriDorNotificationListenerService.setCareVersion(firmwareVersion);
                                    } else if (DEVICE_NAME.equals("MelriDor_CAREX")) {
                                        MelriDorNotificationListenerService.setCareXVersion(firmwareVersion);
                                    }
                                }
                            }
                        }
                        break;
                    case 23:
                        waitingForReply = false;
                        connectionState = ConnectionState.Disconnected;
                        updateNotification();
                        break;
                    case 20:
                        // A 20 marks the current payload done without further chunks: the timer is
                        // cancelled, the head of the queue is removed and the next payload, if
                        // any, begins.
                        retryCount = 0;
                        handler.removeCallbacks(resendRunnable);
                        if (packetQueue.size() != 0) {
                            packetQueue.remove(0);
                        }
                        if (packetQueue.size() != 0) {
                            startNextPacket();
                        }
                        break;
                    case 84:
                        // An 84 carries text from byte 2 onward, decoded as UTF-8 and shown in a
                        // notification that opens the app's launch activity. The fixed
                        // notification ID makes each new message replace the previous one, and any
                        // failure is swallowed.
                        if (getContext() != null) {
                            try {
                                byte[] data = Arrays.copyOfRange(value, 2, value.length);
                                String content = new String(data, "UTF-8");
                                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                Notification.Builder builder = new Notification.Builder(getContext());
                                builder.setSmallIcon(R.drawable.connectcare_pic_battery);
                                builder.setContentTitle("MESSAGE BATTERY");
                                builder.setContentText(content);
                                builder.setAutoCancel(true);
                                builder.setOngoing(false);
                                Intent pushIntent = new Intent(getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()));
                                PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, pushIntent, 0);
                                builder.setContentIntent(contentIntent);
                                Notification notification = builder.build();
                                notification.priority = Notification.PRIORITY_DEFAULT;
                                notificationManager.notify(9487, notification);
                            } catch (Exception ex) {
                            }
                        }
                        break;
                }
            }
        }
    }

    private void showCameraNotification() {
        // The TaskStackBuilder gives RemoteCamera its declared parent stack behind it. The request
        // code and notification ID, both 1025, together with FLAG_UPDATE_CURRENT, mean repeated
        // shutter events update one PendingIntent and replace one notification.
        Intent resultIntent = new Intent(getContext().getApplicationContext(), RemoteCamera.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext().getApplicationContext());
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(RemoteCamera.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1025, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder newNoticeBuilder = new Notification.Builder(getContext().getApplicationContext());
        newNoticeBuilder.setSmallIcon(R.drawable.notification_icon_camera);
        newNoticeBuilder.setContentTitle(getContext().getString(R.string.GoRUN_AppName));
        newNoticeBuilder.setContentText(getContext().getString(R.string.String_Notification_Care_Shutter));
        newNoticeBuilder.setContentIntent(resultPendingIntent);
        NotificationManager nMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification newNotification = newNoticeBuilder.build();
        nMgr.notify(1025, newNotification);
    }
}
