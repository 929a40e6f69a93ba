/*
 * Wraps one BluetoothGatt link as a BtConnection and runs meter commands over it in order. connect
 * sets state 2 and opens GATT. Once connected, discovery finds the service with the notify
 * characteristic and takes its write characteristic, then notifications are enabled; the
 * descriptor write sets state 3. Queued commands start one by one: a timeout is armed and frame 0
 * is written. Each write confirmation schedules the next frame, and notified bytes go to the
 * current command until it completes or times out. stop, and any disconnect, clear the queue and
 * the current command.
 */
package com.norvefen.android.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvefen.android.bt.command.BaseCommand;
import com.norvefen.android.bt.connection.BtConnection;
import com.norvefen.android.connection.ConnectionException;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link to one meter. It runs the commands one at a time: writes each command's frames,
 * feeds it every notified byte and times it out. Link changes go to its handler: 9 connected,
 * 10 connection failed, 12 connection lost.
 */
public class BtStateListener extends BluetoothGattCallback implements BtConnection {

    /**
     * A service counts as a meter service only when it has a characteristic with this UUID.
     */
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BTInfo info;
    private final Context context;
    /**
     * Read by connect when it calls connectGatt, so it must be set before connect.
     */
    private boolean autoConnect = false;
    /**
     * When null, report sends nothing.
     */
    private Handler handler = null;
    /**
     * Also serves as the identity check in the callbacks, so events from a link that stop has
     * dropped are ignored.
     */
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * 0 before connect and after stop, 2 after connect, 3 once notifications are enabled; write
     * and isConnected both require 3.
     */
    private int state = 0;

    /**
     * All command work runs on the main looper, whichever thread the GATT callbacks come on.
     */
    private final Handler worker = new Handler(Looper.getMainLooper());
    /**
     * Commands waiting behind current. sendCommand adds to it only from a runnable on the worker.
     */
    private final LinkedList<BaseCommand> queue = new LinkedList<>();
    private BaseCommand current = null;
    /**
     * Index of the next frame of current to write. It advances only after a write confirmation.
     */
    private int nextFrame = 0;
    /**
     * True from handing a frame to write until its confirmation. A confirmation while it is false
     * does not advance nextFrame.
     */
    private boolean frameWritePending = false;

    public BtStateListener(BTInfo info, Context context) {
        this.info = info;
        this.context = context;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void connect() {
        state = 2;
        gatt = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(info.getDeviceAddress()).connectGatt(context, autoConnect, this);
    }

    /**
     * Drops the link and every pending command, without reporting.
     */
    public void stop() {
        // Clearing gatt first is what keeps stop silent: the disconnect callback compares its gatt
        // with this field and returns.
        BluetoothGatt old = gatt;
        gatt = null;
        state = 0;
        // Removes every pending worker runnable, including the timeout check, frame pauses, queued
        // sendCommand posts and notification deliveries.
        worker.removeCallbacksAndMessages(null);
        queue.clear();
        // The dropped command gets neither notifyTimeout nor setActive(false).
        current = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    public boolean isConnected() {
        return state == 3;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        // Throws before discovery has found a write characteristic and notifications are on, and
        // after stop.
        if (state != 3 || writeCharacteristic == null) {
            throw new ConnectionException("meter not connected");
        }
        writeCharacteristic.setValue(data);
        // BluetoothGatt.writeCharacteristic returns false when the stack does not accept the
        // write; that case becomes the exception here.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            throw new ConnectionException("write refused");
        }
    }

    public void sendCommand(final BaseCommand command) {
        // Queuing happens on the worker, so queue and current change on one thread, whichever
        // thread calls this.
        worker.post(new Runnable() {
            @Override
            public void run() {
                queue.add(command);
                // A new command starts at once only when none is running; otherwise finishCurrent
                // starts it later.
                if (current == null) {
                    startNext();
                }
            }
        });
    }

    private void startNext() {
        current = queue.poll();
        if (current == null) {
            return;
        }
        // Each command is bound to this meter and connection just before it runs, and its start
        // time is reset here.
        current.setInfo(info);
        current.setConnection(this);
        current.setListener(this);
        current.resetStartTime();
        current.setActive(true);
        nextFrame = 0;
        // The timeout covers the whole command, not each frame, and is in milliseconds as
        // postDelayed expects.
        worker.postDelayed(timeoutCheck, current.getTimeout());
        writeNextFrame();
    }

    private void writeNextFrame() {
        // Nothing is written once every frame has been sent; the command then waits for bytes or
        // its timeout.
        if (current == null || nextFrame >= current.getFrames().size()) {
            return;
        }
        try {
            frameWritePending = true;
            write(current.getFrames().get(nextFrame).getPayload());
        } catch (ConnectionException e) {
            // After a refused write no confirmation advances nextFrame. The command then ends when
            // incoming bytes complete it or when the timeout fires.
            frameWritePending = false;
            e.printStackTrace();
        }
    }

    private void finishCurrent() {
        // Removing the timeout first keeps it from firing against the next command.
        worker.removeCallbacks(timeoutCheck);
        current.setActive(false);
        startNext();
    }

    private final Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            // Runs once per command at its timeout. A command already complete by then is finished
            // without notifyTimeout.
            if (current != null) {
                if (!current.isComplete()) {
                    current.notifyTimeout();
                }
                finishCurrent();
            }
        }
    };

    private final Runnable frameWritten = new Runnable() {
        @Override
        public void run() {
            if (current != null && frameWritePending) {
                frameWritePending = false;
                // A frame's value is the pause in ms before the next frame goes out.
                int pause = current.getFrames().get(nextFrame).getValue();
                // For example, with frame values 50 and 0, frame 1 goes out 50 ms after frame 0's
                // write is confirmed.
                nextFrame++;
                worker.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeNextFrame();
                    }
                }, pause);
            }
        }
    };

    private void report(int what) {
        if (handler != null) {
            // Each report carries the meter's BTInfo under "BTInfo", so the receiver can tell
            // which meter it concerns.
            Message msg = handler.obtainMessage(what);
            Bundle bundle = new Bundle();
            bundle.putParcelable("BTInfo", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
        // handled on the worker, in the order the link changes came
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Ignores callbacks from a gatt that stop has cleared or that a newer connect has
                // replaced.
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Nothing is reported yet; ready is reported only after notifications are set
                    // up.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // state is read before stop resets it. A drop from state 3 reports a lost
                    // link; any earlier drop reports a failed connection.
                    boolean wasConnected = state == 3;
                    stop();
                    report(wasConnected ? 12 : 10);
                }
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt g, int status) {
        // Only the first service that has the notify characteristic is used. Within it, the last
        // characteristic with a write property wins.
        for (BluetoothGattService service : g.getServices()) {
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            if (notify == null) {
                continue;
            }
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                // Either write property qualifies, with or without response.
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    writeCharacteristic = c;
                }
            }
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(config);
            } else {
                // Without the descriptor, onDescriptorWrite is called directly with a null
                // descriptor, so ready is reported at once.
                onDescriptorWrite(g, null, BluetoothGatt.GATT_SUCCESS);
            }
            return;
        }
        // not a meter: no notify characteristic
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (g != gatt) {
                    return;
                }
                // No service had the notify characteristic, so the link is dropped and reported as
                // a failed connection.
                stop();
                report(10);
            }
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // This callback is not posted to the worker. The state check makes it report ready only
        // once per connection.
        if (g == gatt && state != 3) {
            state = 3;
            report(9);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Any write confirmation, whatever its status, triggers frameWritten.
        worker.post(frameWritten);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // The value is copied here because the characteristic's value can change before the worker
        // runs.
        final byte[] data = c.getValue().clone();
        final UUID sender = c.getUuid();
        worker.post(new Runnable() {
            @Override
            public void run() {
                if (current == null) {
                    return;
                }
                for (byte b : data) {
                    // Bytes are passed one at a time as 0 to 255 with the sender's UUID, so byte
                    // -1 arrives as 255.
                    current.receiveByte(b & 0xFF, sender);
                }
                // Completion is checked only after the whole notification. Bytes past the end of a
                // command in the same packet still go to it.
                if (current.isComplete()) {
                    finishCurrent();
                }
            }
        });
    }
}
