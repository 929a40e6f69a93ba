/*
 * Finds three characteristics, called control, status and data, inside a GATT service and
 * subscribes to them one at a time, then reports the device as connected and sends outgoing bytes
 * to the control characteristic. onServicesDiscovered3 clears the characteristic fields, resets
 * discoveryStep and enables indication on control. Each later onDescriptorWritten callback
 * advances discoveryStep to enable status, then data, and at step 3 stamps readyTime and calls
 * onDeviceConnected. The characteristic fields are shared by discovery, the readiness check, reset
 * and writeControl.
 */
package com.melridor.bluetooth.ble.connection.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melridor.contract.DeviceContract;

import java.util.List;
import java.util.UUID;

public class GattDeviceConnection extends ConnectionTypes {

    /**
     * UUID.fromString needs full UUID text for the three UUID arguments and throws
     * IllegalArgumentException otherwise, while the four key arguments are only substrings matched
     * later.
     */
    public GattDeviceConnection(DeviceContract.DeviceModel model, String deviceName, String indicationGattUuid, String notifyGattUuid,
                                String secondNotifyGattUuid, String serviceGattUuidKey, String controlGattUuidKey,
                                String statusGattUuidKey, String dataGattUuidKey,
                                String ACTION_GATT_DISCONNECTED, String ACTION_DISCOVER_SERVICE_FAILED,
                                String ACTION_DATA_AVAILABLE, String ACTION_BATTERY_DATA, String ACTION_DATA_WRITE,
                                String ACTION_GET_RSSI, int packetLength, String debugTag) {
        super(model, deviceName, ACTION_GATT_DISCONNECTED, ACTION_DISCOVER_SERVICE_FAILED,
                ACTION_DATA_AVAILABLE, ACTION_BATTERY_DATA, ACTION_DATA_WRITE, ACTION_GET_RSSI,
                packetLength, debugTag);
        this.indicationUuid = UUID.fromString(indicationGattUuid);
        this.notifyUuid = UUID.fromString(notifyGattUuid);
        this.secondNotifyUuid = UUID.fromString(secondNotifyGattUuid);
        this.serviceUuidKey = serviceGattUuidKey;
        this.controlUuidKey = controlGattUuidKey;
        this.statusUuidKey = statusGattUuidKey;
        this.dataUuidKey = dataGattUuidKey;
    }

    /**
     * These stay null until onServicesListed matches them, and onReset or a new discovery clears
     * them again.
     */
    private BluetoothGattCharacteristic controlCharacteristic = null;
    private BluetoothGattCharacteristic statusCharacteristic = null;
    private BluetoothGattCharacteristic dataCharacteristic = null;

    private UUID indicationUuid;
    private UUID notifyUuid;
    private UUID secondNotifyUuid;
    /**
     * Each key is matched case-insensitively as a substring of a UUID's text form, not as a whole
     * UUID.
     */
    private String serviceUuidKey;
    private String controlUuidKey;
    private String statusUuidKey;
    private String dataUuidKey;

    /**
     * Clearing the characteristics makes writeControl a silent no-op until services are found
     * again.
     */
    @Override
    protected void onReset() {
        super.onReset();
        controlCharacteristic = null;
        statusCharacteristic = null;
        dataCharacteristic = null;
    }

    /**
     * When not connected, no write is tried; the disconnect action is broadcast with a null
     * payload instead.
     */
    public void sendData(byte[] data) {
        if (isConnected()) {
            writeData(data);
        } else
            broadcastCharacteristic(disconnectAction, null);
    }

    /**
     * Counts successful descriptor writes since the last discovery: 0 means control is pending, 1
     * status, 2 data, 3 setup done.
     */
    private int discoveryStep = 0;

    /** When the last setup finished, in ms. */
    protected long readyTime = 0L;

    @Override
    protected void onServicesDiscovered3(BluetoothGatt gatt, int status) {
        boolean isSuccess = false;
        controlCharacteristic = null;
        statusCharacteristic = null;
        dataCharacteristic = null;

        // Restarts the sequence that onDescriptorWritten walks through. Each instance keeps its
        // own counter.
        discoveryStep = 0;
        if (onServicesListed(mBluetoothGatt.getServices())) {
            log("getGattCharacteristic success");
            // Setup only starts if control supports indication; otherwise isSuccess stays false
            // and the service error path runs.
            if ((controlCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                isSuccess = setCharacteristicNotification(controlCharacteristic, true);
            }
        }

        if (!isSuccess) {
            onGetServiceError2();
        } else {
            log("onServicesDiscovered(), isSuccess = true");
            // Setup continues in onDescriptorWritten()
        }
    }

    @Override
    protected void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        boolean isSuccess = false;
        // A failed write leaves the counter unchanged, so the same case runs again; for example, a
        // failure after step 1 re-enables status rather than moving to data.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            discoveryStep++;
        }
        switch (discoveryStep) {
            case 1:
                if (onServicesListed(mBluetoothGatt.getServices())) {
                    log("getServices() success, status connected");
                    if ((statusCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        isSuccess = setCharacteristicNotification(statusCharacteristic, true);
                    }
                }
                if (!isSuccess) {
                    onGetServiceError2();
                }
                // Wait for the next descriptor write callback
                break;
            case 2:
                if (onServicesListed(mBluetoothGatt.getServices())) {
                    log("getServices() success, status connected");
                    if ((dataCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        isSuccess = setCharacteristicNotification(dataCharacteristic, true);
                    }
                }
                if (!isSuccess) {
                    onGetServiceError2();
                }
                break;
            // Reached only after three successful writes, so all three characteristics are
            // subscribed when onDeviceConnected runs.
            case 3:
                readyTime = System.currentTimeMillis();
                onDeviceConnected();
                break;
        }
    }

    @Override
    protected boolean onServicesListed(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService mGattService : gattServices) {
            // For example, a key of "ABCD" matches a service whose UUID starts "0000abcd-",
            // because both sides are lowercased first.
            if (mGattService.getUuid().toString().toLowerCase().contains(serviceUuidKey.toLowerCase())) {
                for (BluetoothGattCharacteristic mGattCharacteristic : mGattService.getCharacteristics()) {
                    boolean check = false;
                    if (mGattCharacteristic.getUuid().toString().toLowerCase().contains(controlUuidKey.toLowerCase())) {
                        controlCharacteristic = mGattCharacteristic;
                        check = true;
                    } else if (mGattCharacteristic.getUuid().toString().toLowerCase().contains(statusUuidKey.toLowerCase())) {
                        statusCharacteristic = mGattCharacteristic;
                        check = true;
                    } else if (mGattCharacteristic.getUuid().toString().toLowerCase().contains(dataUuidKey.toLowerCase())) {
                        dataCharacteristic = mGattCharacteristic;
                        check = true;
                    }

                    // Returns as soon as all three fields are set, so the scan stops early; fields
                    // found on an earlier call also count toward the check.
                    if (check && isReadyToSend()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isReadyToSend() {
        return (controlCharacteristic != null &&
                statusCharacteristic != null &&
                dataCharacteristic != null);
    }

    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {

        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor mGattDescriptor;
        boolean status = false;

        // The descriptor to write is chosen by exact UUID match: the indication UUID gets the
        // indication value, either notify UUID gets the notify value for enable.
        if (indicationUuid.equals(characteristic.getUuid())) {
            mGattDescriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            mGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

            status = mBluetoothGatt.writeDescriptor(mGattDescriptor);
        } else if (notifyUuid.equals(characteristic.getUuid()) || secondNotifyUuid.equals(characteristic.getUuid())) {
            mGattDescriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            mGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            status = mBluetoothGatt.writeDescriptor(mGattDescriptor);
        }

        // Stays false if the UUID matches none of the three, so the caller treats it as a setup
        // failure.
        return status;
    }

    protected void writeData(byte[] data) {
        writeControl(data);
    }

    private void writeControl(byte[] data) {
        if (controlCharacteristic == null) {
            return;
        }

        boolean isSuccess = controlCharacteristic.setValue(data);
        if (isSuccess) {
            // The value is set locally first, and the write is only attempted if that succeeded
            // and a GATT handle exists.
            isSuccess = (mBluetoothGatt == null) ? false : mBluetoothGatt.writeCharacteristic(controlCharacteristic);
        }
        String dataHexString = "";
        // Masking with 0xFF logs each byte as unsigned decimal, so {0x01, (byte) 0xFF} logs as "1
        // 255 ".
        for (byte b : data) {
            int test = b & 0xFF;
            dataHexString += String.valueOf(test) + " ";
        }
        log("Control_Write_without_Response(), writeCharacteristic success? " + isSuccess + ", data = " + dataHexString);
    }
}
