/*
 * Runs the SUOTA transfer as a state machine fed one broadcast at a time through processStep,
 * where each GATT result triggers the next write. blockIndex, patchLength and the current chunks
 * carry the position between calls, and endSignalSent tells the final CMP_OK apart from a block's.
 * Progress goes out as "ProgressUpdate" broadcasts. The outcome goes through SpiUpdateUtil's
 * onUpdateSuccess or onUpdateError, after which finished or error stops any further steps.
 */
package com.dialog.suota.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;

import com.dialog.suota.data.Statics;

import java.util.UUID;

/**
 * SUOTA升级的步骤：<br>
 * 0 服务已发现 -> initMainScreen；1 打开SERV_STATUS通知；写MEM_DEV(存储类型)，手环通知IMG_STARTED；
 * 写GPIO_MAP；写PATCH_LEN(块长度)；逐块写PATCH_DATA(每包20字节)，每块手环通知CMP_OK；
 * 最后一块长度不同时先重写PATCH_LEN；全部发完写结束命令，CMP_OK后读MEM_INFO，升级成功
 */
public class SuotaManager extends BluetoothManager {
    private final SpiUpdateUtil spiUpdateUtil;
    /**
     * Index of the block being sent; it equals the block count once every block is confirmed.
     */
    private int blockIndex;
    private int chunkIndex;
    /**
     * Last length written to PATCH_LEN, compared with the next block's length so it is only
     * rewritten when it changes.
     */
    private int patchLength;
    private byte[][] chunks;
    /**
     * Set when END_SIGNAL is written, so the next CMP_OK ends the upgrade instead of counting a
     * block.
     */
    private boolean endSignalSent;

    public SuotaManager(Context context, SpiUpdateUtil spiUpdateUtil) {
        super(context);
        this.spiUpdateUtil = spiUpdateUtil;
    }

    @Override
    public void processStep(Intent intent) {
        // After a failure or success every later event is ignored.
        if (error || finished) {
            return;
        }
        int step = intent.getIntExtra("step", -1);
        String descriptor = intent.getStringExtra("descriptor");
        String written = intent.getStringExtra("written");
        String read = intent.getStringExtra("characteristic");
        int status = intent.getIntExtra("status", -1);
        // Branches are tried in this order, and each intent from Callback carries one kind of
        // extra, so at most one step runs per event.
        if (step == 0) {
            spiUpdateUtil.initMainScreen();
        } else if (step == 1) {
            enableStatusNotification();
        } else if (descriptor != null) {
            // Notifications are on, so select SPI memory: 0x13 << 24 goes out as {0x00, 0x00,
            // 0x00, 0x13}, and the band replies with IMG_STARTED.
            writeInt(Statics.SPOTA_MEM_DEV_UUID, memoryType << 24);
        } else if (status >= 0) {
            onStatus(status);
        } else if (written != null) {
            // A missing gattStatus counts as success.
            if (intent.getIntExtra("gattStatus", BluetoothGatt.GATT_SUCCESS) != BluetoothGatt.GATT_SUCCESS) {
                fail("write failed: " + written);
                return;
            }
            onWritten(UUID.fromString(written));
        } else if (read != null) {
            if (Statics.SPOTA_MEM_INFO_UUID.equals(UUID.fromString(read))) {
                byte[] v = intent.getByteArrayExtra("value");
                // MEM_INFO arrives as little-endian bytes, e.g. {0x10, 0x27, 0, 0} logs 10000; the
                // value needs at least four bytes.
                spiUpdateUtil.logMemInfoValue((v[0] & 0xff) | (v[1] & 0xff) << 8 | (v[2] & 0xff) << 16 | (v[3] & 0xff) << 24);
                finished = true;
                spiUpdateUtil.onUpdateSuccess();
            } else {
                // Any other read result just starts the next queued read.
                readNextCharacteristic();
            }
        }
    }

    private void enableStatusNotification() {
        BluetoothGattCharacteristic status = spota(Statics.SPOTA_SERV_STATUS_UUID);
        if (status == null) {
            fail("device has no SUOTA service");
            return;
        }
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        // This only enables delivery on the phone; the descriptor write below asks the band to
        // notify, and its completion drives the next step.
        gatt.setCharacteristicNotification(status, true);
        BluetoothGattDescriptor descriptor = status.getDescriptor(Statics.SPOTA_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void onStatus(int status) {
        if (status == Statics.SPOTAR_IMG_STARTED) {
            writeInt(Statics.SPOTA_GPIO_MAP_UUID, gpioMiso << 24 | gpioMosi << 16 | gpioCs << 8 | gpioSck);
        } else if (status == Statics.SPOTAR_CMP_OK && endSignalSent) {
            BluetoothGattCharacteristic memInfo = BluetoothGattSingleton.getSpotaMemInfoCharacteristic();
            if (memInfo != null) {
                BluetoothGattSingleton.getGatt().readCharacteristic(memInfo);
            } else {
                // With no saved MEM_INFO characteristic, the upgrade finishes without reading it.
                finished = true;
                spiUpdateUtil.onUpdateSuccess();
            }
        } else if (status == Statics.SPOTAR_CMP_OK) {
            blockIndex++;
            // Percent of blocks done, e.g. with 3 blocks it reports 33, 66, then 100.
            context.sendBroadcast(new Intent("ProgressUpdate").setPackage(context.getPackageName())
                    .putExtra("progess", blockIndex * 100 / getFile().getNumberOfBlocks()));
            if (blockIndex == getFile().getNumberOfBlocks()) {
                endSignalSent = true;
                writeInt(Statics.SPOTA_MEM_DEV_UUID, Statics.END_SIGNAL);
            } else if (getFile().getBlockLength(blockIndex) != patchLength) {
                writePatchLength();
            } else {
                sendBlock();
            }
        } else {
            // Any other status value fails the upgrade.
            fail("SUOTA status " + status);
        }
    }

    private void onWritten(UUID uuid) {
        if (Statics.SPOTA_GPIO_MAP_UUID.equals(uuid)) {
            writePatchLength();
        } else if (Statics.SPOTA_PATCH_LEN_UUID.equals(uuid)) {
            sendBlock();
        } else if (Statics.SPOTA_PATCH_DATA_UUID.equals(uuid)) {
            // Each PATCH_DATA write completion sends the next chunk; after the last chunk nothing
            // is written, and the band's CMP_OK for the block moves things on.
            chunkIndex++;
            if (chunkIndex < chunks.length) {
                write(Statics.SPOTA_PATCH_DATA_UUID, chunks[chunkIndex]);
            }
        }
    }

    private void writePatchLength() {
        patchLength = getFile().getBlockLength(blockIndex);
        // Two bytes, low first, e.g. 240 gives {0xF0, 0x00}.
        write(Statics.SPOTA_PATCH_LEN_UUID, new byte[]{(byte) patchLength, (byte) (patchLength >> 8)});
    }

    private void sendBlock() {
        chunks = getFile().getBlock(blockIndex);
        chunkIndex = 0;
        // Only the first chunk is written here; onWritten sends the rest as each write completes.
        write(Statics.SPOTA_PATCH_DATA_UUID, chunks[0]);
    }

    private void fail(String msg) {
        error = true;
        spiUpdateUtil.onUpdateError(msg);
    }
}
