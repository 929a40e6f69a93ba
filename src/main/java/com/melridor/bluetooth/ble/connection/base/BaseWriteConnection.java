package com.melridor.bluetooth.ble.connection.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melridor.contract.DeviceContract;
import com.melridor.customizeclass.BinaryPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Connection to a device with one service holding a notify characteristic and a write
 * characteristic, both matched by UUID substring keys. Longer payloads go through a queue: each
 * is cut into 20-byte frames, and the next frame goes out only when the device acknowledges the
 * last one; a frame without an ack is sent again after 1 s, at most MAX_RETRIES times.
 */
public class BaseWriteConnection extends ConnectionTypes {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int FRAME_SIZE = 20;
    private static final int MAX_RETRIES = 3;

    protected BluetoothGattCharacteristic notifyCharacteristic = null;
    protected BluetoothGattCharacteristic writeCharacteristic = null;
    private final UUID notifyUuid;
    private final String serviceUuidKey;
    private final String notifyUuidKey;
    private final String writeUuidKey;
    /**
     * Descriptor writes still to start, taken from the front as each one completes.
     */
    private final List<BluetoothGattCharacteristic> notificationsToEnable = new ArrayList<>();

    /** Set from connect until the device has accepted the pairing. */
    protected boolean isPairing = false;

    // Frame layout: header and payload sizes of the first frame and of the later ones.
    protected int headerFirst = 5;
    /**
     * A 20-byte frame carries 15 payload bytes first, then 17 per later frame.
     */
    protected int payloadFirst = FRAME_SIZE - 5;
    protected int headerNext = 3;
    protected int payloadNext = FRAME_SIZE - 3;

    /**
     * The head is the payload in flight; later ones wait behind it.
     */
    protected final List<BinaryPayload> packetQueue = new ArrayList<>();
    protected int offset = 0;
    protected int counter = 0;
    /**
     * A byte, so it wraps from 127 to -128.
     */
    protected byte sequence = 0;
    protected int retryCount = 0;
    protected long lastSendTime = 0L;
    /**
     * Timeouts and resends run on the main thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            // Counted before the check: one send plus three resends, then the fourth timeout drops
            // the queue.
            retryCount++;
            if (retryCount > MAX_RETRIES) {
                finish();
            } else if (offset == 0) {
                sendNextPacket();
            } else {
                resendPacket();
            }
        }
    };

    public BaseWriteConnection(DeviceContract.DeviceModel deviceModel, String deviceName, String notifyGattUuid,
                               String serviceGattUuidKey, String notifyGattUuidKey, String writeGattUuidKey,
                               String actionDisconnected, String actionDiscoverServiceFailed,
                               String actionDataAvailable, String actionBatteryData, String actionDataWrite,
                               String actionGetRssi, int notificationId, String deviceTag) {
        super(deviceModel, deviceName, actionDisconnected, actionDiscoverServiceFailed, actionDataAvailable,
                actionBatteryData, actionDataWrite, actionGetRssi, notificationId, deviceTag);
        // Must be a full UUID string or construction throws; the keys are lowercased to match the
        // lowercased UUIDs they are searched in.
        this.notifyUuid = UUID.fromString(notifyGattUuid);
        this.serviceUuidKey = serviceGattUuidKey.toLowerCase();
        this.notifyUuidKey = notifyGattUuidKey.toLowerCase();
        this.writeUuidKey = writeGattUuidKey.toLowerCase();
    }

    @Override
    protected void onServicesDiscovered3(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && onServicesListed(gatt.getServices())) {
            // Cleared so a repeated discovery does not keep earlier entries.
            notificationsToEnable.clear();
            notificationsToEnable.addAll(getNotifyCharacteristics());
            enableNextNotification();
        } else {
            onGetServiceError2();
        }
    }

    /** The characteristics whose notifications are turned on after discovery, in order. */
    protected List<BluetoothGattCharacteristic> getNotifyCharacteristics() {
        return Collections.singletonList(notifyCharacteristic);
    }

    // One descriptor write at a time: the next starts from its callback. When all are on, the
    // link is ready.
    private void enableNextNotification() {
        // Android runs one GATT operation at a time, so each descriptor write waits for the last;
        // an empty list means ready, and a write that cannot start fails the setup.
        if (notificationsToEnable.isEmpty()) {
            onDeviceConnected();
        } else if (!setCharacteristicNotification(notificationsToEnable.remove(0), true)) {
            onGetServiceError2();
        }
    }

    @Override
    protected void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            enableNextNotification();
        } else {
            onGetServiceError2();
        }
    }

    @Override
    protected boolean onServicesListed(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService service : gattServices) {
            if (service.getUuid().toString().toLowerCase().contains(serviceUuidKey)) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    matchCharacteristic(characteristic, characteristic.getUuid().toString().toLowerCase());
                }
            }
        }
        return isReadyToSend();
    }

    protected void matchCharacteristic(BluetoothGattCharacteristic characteristic, String uuid) {
        // Independent checks: one characteristic may take both roles, and a later match replaces
        // an earlier one.
        if (uuid.contains(notifyUuidKey)) {
            notifyCharacteristic = characteristic;
        }
        if (uuid.contains(writeUuidKey)) {
            writeCharacteristic = characteristic;
        }
    }

    @Override
    protected boolean isReadyToSend() {
        return notifyCharacteristic != null && writeCharacteristic != null;
    }

    @Override
    protected void onReset() {
        // Cleared so isReadyToSend stays false until services are found again.
        notifyCharacteristic = null;
        writeCharacteristic = null;
        resetState();
    }

    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == null || mBluetoothGatt == null) {
            return false;
        }
        // This only enables local delivery; the device starts sending once the descriptor is
        // written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            return false;
        }
        if (!enable) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if (!characteristic.getUuid().equals(notifyUuid)
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            // Other characteristics that support indication get indications; the main notify
            // characteristic always gets notifications.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    protected void writeData(byte[] data) {
        writeTo(writeCharacteristic, data);
    }

    protected boolean writeTo(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic == null || mBluetoothGatt == null) {
            return false;
        }
        characteristic.setValue(data);
        // Marked before the call, including when the call returns false.
        writePending = true;
        writeStartTime = System.currentTimeMillis();
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Writes one command as it is; with the link not ready, listeners get the disconnected action.
     */
    public void write(byte[] data) {
        if (isReadyToSend()) {
            writeData(data);
        } else {
            broadcastCharacteristic(disconnectAction, null);
        }
    }

    /** The packet id for the next command: the sequence the device last gave, plus one. */
    public byte nextPacketId() {
        // Wraps from 127 to -128.
        sequence = (byte) (sequence + 1);
        return sequence;
    }

    public byte getSequence() {
        return sequence;
    }

    /** Queues a payload; it is sent at once when nothing else is waiting for an ack. */
    public void sendPayload(BinaryPayload payload) {
        packetQueue.add(payload);
        // Size 1 means the queue was empty, so nothing is awaiting an ack.
        if (packetQueue.size() == 1) {
            startNextPacket();
        }
    }

    protected void startNextPacket() {
        // Each payload starts with a fresh retry budget.
        retryCount = 0;
        sendNextPacket();
    }

    protected boolean isFinished() {
        // A dropped link counts as finished, so the queue is discarded.
        return packetQueue.isEmpty() || !isReadyToSend();
    }

    /** Ends the transfer: the timeout stops and whatever is still queued is dropped. */
    protected void finish() {
        handler.removeCallbacks(resendRunnable);
        packetQueue.clear();
        offset = 0;
        retryCount = 0;
    }

    public void resetState() {
        finish();
        // counter survives finish and is zeroed only here.
        counter = 0;
    }

    /**
     * Sends the first frame of the queue head: a header of headerFirst bytes (frame byte, sequence,
     * type, length low and high) and then as much payload as fits.
     */
    protected void sendNextPacket() {
        // The first frame always starts at payload byte 0, also when sent again.
        offset = 0;
        if (isFinished()) {
            finish();
            return;
        }
        BinaryPayload packet = packetQueue.get(0);
        byte[] header = new byte[headerFirst];
        header[0] = DeviceContract.packetHeaderByte(packet.getData(), payloadFirst, payloadNext, offset, counter);
        header[1] = sequence;
        header[2] = (byte) packet.getType();
        // Length is 16-bit little-endian: 300 bytes gives 0x2C, 0x01.
        header[3] = (byte) packet.getDataLength();
        header[4] = (byte) (packet.getDataLength() >> 8);
        sendFrame(header, packet, payloadFirst);
    }

    /** Sends the frame of the queue head that starts at the current offset. */
    protected void resendPacket() {
        // Removed first so only the timeout posted by this send remains.
        handler.removeCallbacks(resendRunnable);
        if (isFinished()) {
            finish();
            return;
        }
        BinaryPayload packet = packetQueue.get(0);
        byte[] header = new byte[headerNext];
        header[0] = DeviceContract.packetHeaderByte(packet.getData(), payloadFirst, payloadNext, offset, counter);
        sendFrame(header, packet, payloadNext);
    }

    private void sendFrame(byte[] header, BinaryPayload packet, int payloadSize) {
        // A 40-byte payload goes as 15 bytes, then 17 at offset 15, then 8 at offset 32; past the
        // end the frame is header only.
        int length = Math.max(0, Math.min(payloadSize, packet.getDataLength() - offset));
        byte[] frame = new byte[header.length + length];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(packet.getData(), offset, frame, header.length, length);
        lastSendTime = System.currentTimeMillis();
        // With the link down write only broadcasts; the timeout then finds isFinished and clears
        // the queue.
        write(frame);
        // Every frame arms a 1 s timeout that resends it unless removed first.
        handler.postDelayed(resendRunnable, 1000);
    }
}
