/*
 * Runs a firmware upload to a paired wearable as a started Android service, driven by the device's
 * replies. onStartCommand picks a connection profile from the device type, parses the image once
 * for its size and CRC, reopens it for streaming and starts connecting. From then on
 * broadcastReceiver moves the flow forward: each accepted device response triggers the next write
 * (start, init parameters, packet notification number, chunk upload, validate, activate and
 * reset), and each write arms a response timeout on a main-thread Handler. Progress and errors go
 * back as local broadcasts whose value is a percentage, a negative state or a code at or above
 * errorBase. Upload state lives in fields shared by these callbacks.
 */
package com.melridor.service.dfu.v20160706;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.handler.RemoteConnection;
import com.melridor.bluetooth.command.CareCommand;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.health.DeviceRecord;
import com.melridor.service.dfu.v20140707.FirmwareFormatException;
import com.melridor.service.dfu.v20140707.FirmwareInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class DfuService extends Service {

    /**
     * Chosen in onStartCommand from the device type; it stays unset unless the type is one of the
     * two strings matched there.
     */
    private RemoteConnection deviceConnection;
    /**
     * Keys read from the starting intent; EXTRA_DATA is the key for the value in both the progress
     * and the error broadcast.
     */
    public final String EXTRA_DEVICE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_TYPE";
    public final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    public final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    public final String ACTION_BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    /**
     * Error codes start at 256 so reportStatus can tell them apart from percentages 0 to 100 and
     * negative states; errorDisconnect is 256 and ERROR_UNEXPECTED_RESPONSE is 261.
     */
    public final int errorBase = 256;
    public final int errorDisconnect = errorBase + 0;
    public final int ERROR_FILE_NOT_FOUND = errorBase + 1;
    public final int ERROR_INVALID_FILE = errorBase + 2;
    public final int ERROR_INVALID_HEX = errorBase + 3;
    public final int ERROR_READ_FAILED = errorBase + 4;
    public final int ERROR_UNEXPECTED_RESPONSE = errorBase + 5;
    /**
     * This bit is cleared before an error is broadcast, so 1024 + 257 = 1281 would go out as 257.
     */
    public final int ERROR_FLAG = 1024;
    public final String ACTION_BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    /**
     * Public states are negative so they never collide with a 0 to 100 percentage sent under the
     * same extra.
     */
    public final int STATE_NONE = -1;
    public final int STATE_READY = -2;
    public final int STATE_ERROR = -4;
    public final int STATE_COMPLETED = -5;
    public final int STATE_RESET = -6;
    public final int STATE_ABORTED = -7;
    /**
     * Connection states kept in mConnectionState; two of them are also passed to reportStatus, so
     * listeners receive -1 for STATE_CONNECTING and -2 for STATE_CONNECTED, the same numbers as
     * STATE_NONE and STATE_READY.
     */
    private final int STATE_DISCONNECTED = 0;
    private final int STATE_CONNECTING = -1;
    private final int STATE_CONNECTED = -2;
    private final int STATE_DISCOVERING = -3;
    private final int STATE_DISCONNECTING = -4;
    private final int STATE_VALIDATING = -5;
    private final int GATT_MTU = 20;
    /**
     * 16 payload bytes per chunk; the write confirmation handler likewise subtracts 4 from each
     * written frame's length to count payload bytes.
     */
    private final int CHUNK_SIZE = GATT_MTU - 4;
    /**
     * After this many chunks are written the upload stops and waits for the device's status
     * response; the value is also sent to the device in sendPacketNotificationNumber. Zero or less
     * would remove the pause.
     */
    private int packetNotificationNumber = 10;
    private final int OP_START_DFU = 0x01;
    private final int OP_INIT_PARAMS = 0x02;
    private final int OP_RECEIVE_NOTIFY = 0x01;
    private int mConnectionState;
    private String deviceType;
    /**
     * 30 s to see the device connect, then 3 s for each response.
     */
    private int CONNECT_TIMEOUT_MS = 30000;
    private int RESPONSE_TIMEOUT_MS = 3000;
    /**
     * Created by initialize() on every start; it is null until the first start, which is why
     * onDestroy and broadcastError check it.
     */
    private Handler mHandler = null;
    /**
     * Fresh reader positioned at the start of the image and read chunk by chunk; left unassigned
     * when opening or parsing fails.
     */
    private FirmwareInputStream imageReader;
    /**
     * Filled by the parse pass in openImage; used as the denominator of progress and as the
     * end-of-image test.
     */
    private int imageSize;
    private int imageCrc;
    /**
     * packetsSent counts chunks since the last status response; bytesUploaded counts payload bytes
     * confirmed written.
     */
    private int packetsSent;
    private int bytesUploaded;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole life so device events reach the flow as soon as
        // connecting starts.
        registerReceiver(broadcastReceiver, createIntentFilter());
        // Lets other code see that an upload service instance exists; reset in onDestroy.
        DeviceContract.dfuServiceRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MelridorUtils.unregisterReceiverSafely(this, broadcastReceiver);
        if (mHandler != null) {
            // Pending timeouts would otherwise still fire and broadcast an error after the service
            // is gone.
            mHandler.removeCallbacks(connectTimeoutTask);
            mHandler.removeCallbacks(responseTimeoutTask);
        }
        DeviceContract.dfuServiceRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding is not supported.
        return null;
    }

    /**
     * Action strings come from the connection layer for two device variants; the receiver treats
     * each variant's pair of actions the same way.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DISCONNECT_CARE_X");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X");
        intentFilter.addAction("ACTION_DATA_WRITE_CARE_X");
        intentFilter.addAction("ACTION_DISCONNECT_CARE_X_HR");
        intentFilter.addAction("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR");
        intentFilter.addAction("ACTION_DATA_AVAILABLE_CARE_X_HR");
        intentFilter.addAction("ACTION_DATA_WRITE_CARE_X_HR");
        return intentFilter;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize();

        // The extra must be present, because deviceType is dereferenced right away and again in
        // connectDevice.
        deviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE);
        if (deviceType.equals("MelriDor_CAREX")) {
            deviceConnection = CareXProfiles.profile;
        } else if (deviceType.equals("MelriDor_CAREXPlusHR")) {
            deviceConnection = CareXHrProfiles.profile;
        }

        final String deviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);

        mConnectionState = STATE_DISCONNECTED;

        // On failure openImage broadcasts its own error code, so nothing else needs reporting
        // here.
        openImage(filePath);
        // An image that did not open is reported as an error, and there is nothing to upload.
        if (imageReader != null) {
            startConnection();
        }

        log("deviceAddress: " + deviceAddress + ", filePath: " + filePath);

        // Not sticky: after the process dies the system would restart the service with a null
        // intent, which names no device or image to update.
        return START_NOT_STICKY;
    }

    private void initialize() {
        mHandler = new Handler(getMainLooper());
    }

    /**
     * A stream cannot be rewound, so the image is parsed in one pass to get its size and CRC,
     * closed, and opened again for the upload. FileNotFoundException is an IOException and so must
     * be caught first; each failure broadcasts an error code directly instead of going through
     * reportStatus.
     */
    private void openImage(final String filePath) {
        try {
            FirmwareInputStream image = createImageReader(filePath);
            image.parse();
            imageSize = image.getImageSize();
            imageCrc = image.getCrc();
            image.close();
            imageReader = createImageReader(filePath);
            log("Image file opened (" + imageSize + " bytes)");
        } catch (final FileNotFoundException e) {
            log("An exception occurred while opening file: " + e);
            broadcastError(ERROR_FILE_NOT_FOUND);
        } catch (final FirmwareFormatException e) {
            log(".hex validation failed: " + e);
            broadcastError(ERROR_INVALID_FILE);
        } catch (final IOException e) {
            log("An exception occurred while calculating file size: " + e);
            broadcastError(ERROR_INVALID_FILE);
        }
    }

    /**
     * Only the file open can fail here; format errors surface later from parse or readPacket.
     */
    private FirmwareInputStream createImageReader(final String filePath) throws FileNotFoundException {
        FileInputStream is = new FileInputStream(filePath);
        return new FirmwareInputStream(is);
    }

    /**
     * The connect timeout is armed before connecting and is cleared only when a data broadcast
     * with first byte 2 arrives; otherwise it reports errorDisconnect after 30 s.
     */
    private void startConnection() {
        mConnectionState = STATE_CONNECTING;

        reportStatus(STATE_CONNECTING);

        mHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);

        connectDevice();
    }

    /**
     * Builds a 10-byte id code from the stored pair data: bytes 0 and 1 are 1, pairTime goes in
     * from index 2 as a little-endian int, and bytes 6 to 9 hold the four digits of pairCode, so
     * "4721" becomes 4, 7, 2, 1. Without a record, readable details, a 4-character code and a
     * non-empty time nothing is connected, and only the connect timeout ends the attempt.
     */
    private void connectDevice() {

        DeviceRecord deviceRecord = null;
        if (deviceType.equals("MelriDor_CAREX")) {
            deviceRecord = MelridorUtils.getDatabase(this).getDeviceInfo("MelriDor_CAREX");
        } else if (deviceType.equals("MelriDor_CAREXPlusHR")) {
            deviceRecord = MelridorUtils.getDatabase(this).getDeviceInfo("MelriDor_CAREXPlusHR");
        }

        if (deviceRecord != null) {

            String details = deviceRecord.getDetails();
            JSONObject detailsObject = null;
            // A JSON error is swallowed; detailsObject stays null, pairCode stays empty and the
            // connection step is skipped.
            try {
                detailsObject = new JSONObject(details);
            } catch (JSONException e) {
            }
            String pairCode = "";
            String pairTime = "";
            if (detailsObject != null) {
                pairCode = detailsObject.optString("pairCode");
                pairTime = detailsObject.optString("pairTime");
            }
            if (pairCode.length() == 4 && pairTime.length() != 0) {
                byte[] idCodeBytes = new byte[10];
                // A non-numeric pairTime makes valueOf throw NumberFormatException out of this
                // method; for "1000" (0x3E8) the low byte 0xE8 is the first one copied to index 2.
                byte[] pairTimeBytes = MelridorUtils.intToBytes(Integer.valueOf(pairTime), ByteOrder.LITTLE_ENDIAN);

                idCodeBytes[0] = 1;
                idCodeBytes[1] = 1;

                for (int i = 0; i < pairTimeBytes.length; i++) {
                    idCodeBytes[i + 2] = pairTimeBytes[i]; //2,3,4,5
                }

                if (pairCode.length() == 4) {
                    // Each digit becomes one raw byte value 0 to 9, not an ASCII character; a
                    // non-digit throws NumberFormatException.
                    idCodeBytes[6] = (byte) Integer.parseInt(pairCode.substring(0, 1));
                    idCodeBytes[7] = (byte) Integer.parseInt(pairCode.substring(1, 2));
                    idCodeBytes[8] = (byte) Integer.parseInt(pairCode.substring(2, 3));
                    idCodeBytes[9] = (byte) Integer.parseInt(pairCode.substring(3, 4));
                }

                // The shared profile object is reset before reuse so callbacks and connect
                // progress from earlier use do not interfere.
                deviceConnection.setAppContext(this);
                deviceConnection.cancelPendingCallbacks();
                deviceConnection.clearConnectFlowProgress();

                if (!deviceConnection.isConnected()) {
                    // Any half-open link is dropped before the new address and id code are set and
                    // a fresh connect begins.
                    deviceConnection.disconnectDevice2();

                    deviceConnection.setMacAddress(deviceRecord.getMacAddress(), idCodeBytes);
                    deviceConnection.connectDevice2(true, true);
                }
            }
        }
    }

    /**
     * Fires 30 s after startConnection unless cleared; errorDisconnect (256) is routed by
     * reportStatus to broadcastError, which also cancels both timeouts.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(connectTimeoutTask);
            mConnectionState = STATE_DISCONNECTED;

            reportStatus(errorDisconnect);
        }
    };

    /**
     * Each send arms this for 3 s and each response handler removes it first, so it fires only
     * when the device stays silent after a write.
     */
    private Runnable responseTimeoutTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(responseTimeoutTask);
            mConnectionState = STATE_DISCONNECTED;

            reportStatus(errorDisconnect);
        }
    };

    /**
     * Logs bytes 2 to 4 of the reply, so the array needs at least five bytes, then broadcasts
     * error 261, which also cancels the timeouts and stops the flow.
     */
    private void reportUnexpectedResponse(final byte[] value) {
        log("responseCode = " + (value[2] & 0xFF) + ", requestOpCode = " + (value[3] & 0xFF) + ", responseValue = " + (value[4] & 0xFF));
        reportStatus(ERROR_UNEXPECTED_RESPONSE);
    }

    /**
     * Every send follows the same order: cancel the pending response timeout, write a frame with
     * the connection's next packet id, then arm a new timeout for the reply.
     */
    private void sendStartDfu() {
        mHandler.removeCallbacks(responseTimeoutTask);
        deviceConnection.write(CareCommand.buildQueryVersion(deviceConnection.nextPacketId()));
        log("sent DFU Start (Op Code " + OP_START_DFU + ")");
        mHandler.postDelayed(responseTimeoutTask, RESPONSE_TIMEOUT_MS);
    }

    private void sendInitParameters() {
        mHandler.removeCallbacks(responseTimeoutTask);
        // The image size and CRC from openImage's parse pass travel in this frame.
        deviceConnection.write(CareCommand.buildEmptyFrame(deviceConnection.nextPacketId(), imageSize, imageCrc));
        log("sent DFU init Parameter (Op Code = " + OP_INIT_PARAMS + ")");
        mHandler.postDelayed(responseTimeoutTask, RESPONSE_TIMEOUT_MS);

    }

    private void sendPacketNotificationNumber() {
        mHandler.removeCallbacks(responseTimeoutTask);
        deviceConnection.write(CareCommand.buildSetting(deviceConnection.nextPacketId(), packetNotificationNumber));
        log("sent DFU Set Packet Notification Number (Op Code = 3)");
        mHandler.postDelayed(responseTimeoutTask, RESPONSE_TIMEOUT_MS);

    }

    /**
     * Reads up to 16 bytes and trims the last, shorter chunk to its real length so no padding is
     * sent: a 100-byte image goes out as six 16-byte chunks and one 4-byte chunk. bytesUploaded
     * grows only in the write confirmation, so the progress reported here lags one chunk behind. A
     * read failure broadcasts an error, which cancels both timeouts and ends the upload.
     */
    private void uploadNextChunk() {
        try {
            mHandler.removeCallbacks(responseTimeoutTask);
            byte[] data = new byte[CHUNK_SIZE];

            int size;
            size = imageReader.readPacket(data);
            if (data.length != size) {
                byte[] temp = new byte[size];
                System.arraycopy(data, 0, temp, 0, size);
                data = temp;
            }
            deviceConnection.write(CareCommand.buildPayloadFrame(deviceConnection.nextPacketId(), data));
            log("uploadFirmwareImage() : size = " + size + ", [] = " + bytesToHex(data));
            updateProgress();
            mHandler.postDelayed(responseTimeoutTask, RESPONSE_TIMEOUT_MS);
        } catch (final FirmwareFormatException e) {
            e.printStackTrace();
            log("Invalid HEX file");
            broadcastError(ERROR_INVALID_HEX);
        } catch (final IOException e) {
            e.printStackTrace();
            log("Error while reading the input stream");
            broadcastError(ERROR_READ_FAILED);
        }
    }

    private void sendValidateFirmware() {
        mHandler.removeCallbacks(responseTimeoutTask);
        deviceConnection.write(CareCommand.buildQueryStatus(deviceConnection.nextPacketId()));
        log("sent DFU Validate Firmware (Op Code = " + 0x04 + ")");
        mHandler.postDelayed(responseTimeoutTask, RESPONSE_TIMEOUT_MS);
        return;
    }

    /**
     * No response timeout is armed after this final write; STATE_RESET is reported at once and no
     * reply is handled afterwards.
     */
    private void sendActivateAndReset() {
        mHandler.removeCallbacks(responseTimeoutTask);
        deviceConnection.write(CareCommand.buildQueryMode(deviceConnection.nextPacketId()));
        log("sent DFU Activate and Reset (Op Code = " + 0x05 + ")");
        reportStatus(STATE_RESET);
    }

    /**
     * Starts at -1 so the first update is always broadcast, even at 0 %.
     */
    private int lastProgress = -1;

    private void updateProgress() {
        // Float math keeps 100 * bytesUploaded from overflowing an int; 48 of 100 bytes gives 48,
        // while 16 of 3000 gives 0.53, truncated to 0 and so not broadcast again.
        final int progress = (int) (100.0f * bytesUploaded / imageSize);
        if (lastProgress != progress) {
            lastProgress = progress;
            reportStatus(progress);
        }
    }

    private void reportStatus(final int state) {
        // Values below 256, that is percentages and negative states, are progress; anything else
        // is an error with the flag bit cleared, so 256 is sent as error 256.
        if (state < errorBase) {
            broadcastProgress(state);
        } else {
            broadcastError(state & ~ERROR_FLAG);
        }
    }

    private void broadcastProgress(final int progress) {
        final Intent intent = new Intent(ACTION_BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_DATA, progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Every error also cancels both timeouts, so no second error follows from a pending timeout.
     */
    private void broadcastError(final int error) {
        final Intent intent = new Intent(ACTION_BROADCAST_ERROR);
        intent.putExtra(EXTRA_DATA, error & ~ERROR_FLAG);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (mHandler != null) {
            mHandler.removeCallbacks(connectTimeoutTask);
            mHandler.removeCallbacks(responseTimeoutTask);
        }
    }

    /**
     * Lookup table for bytesToHex: 0xFF becomes "FF" and 0x0A becomes "0A", using the high nibble
     * first.
     */
    protected final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            final int j = bytes[i] & 0xFF;
            chars[i * 2] = HEX_CHARS[j >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[j & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread like the Handler's
     * timeouts, and the shared fields are touched from one thread.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //============================ ACTION_DISCONNECT_CARE_X ===============================
            if (action.equalsIgnoreCase("ACTION_DISCONNECT_CARE_X")
                    || action.equalsIgnoreCase("ACTION_DISCONNECT_CARE_X_HR")) {
                mConnectionState = STATE_DISCONNECTED;
                reportStatus(errorDisconnect);
                //============================ ACTION_DISCOVER_SERVICE_FAILED_CARE_X ==============================
            } else if (action.equalsIgnoreCase("ACTION_DISCOVER_SERVICE_FAILED_CARE_X")
                    || action.equalsIgnoreCase("ACTION_DISCOVER_SERVICE_FAILED_CARE_X_HR")) {
                mConnectionState = STATE_DISCONNECTED;
                reportStatus(errorDisconnect);
                //============================ ACTION_DATA_AVAILABLE_CARE_X ===================================
            } else if (action.equalsIgnoreCase("ACTION_DATA_AVAILABLE_CARE_X")
                    || action.equalsIgnoreCase("ACTION_DATA_AVAILABLE_CARE_X_HR")) {
                final byte[] RECEIVE_RAW_DATA = intent.getByteArrayExtra("RECEIVE_RAW_DATA");

                // The first raw byte selects connection events; the switch on Receive_Care_Type
                // below is checked independently for the same broadcast.
                switch (RECEIVE_RAW_DATA[0]) {
                    // device connected
                    case 2:
                        mHandler.removeCallbacks(connectTimeoutTask);
                        mConnectionState = STATE_CONNECTED;
                        break;
                    // notifications enabled: the DFU procedure can start
                    case 14:
                        // Only a third byte of 1 starts the DFU; any other value does nothing.
                        if (RECEIVE_RAW_DATA[2] == 1) {
                            reportStatus(STATE_CONNECTED);
                            sendStartDfu();
                        }
                        break;
                }

                //============================ DFU responses =======================================
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    // response to DFU start
                    case 13569:
                        // Each response case removes the timeout first, then accepts the reply
                        // only when bytes 2 and 4 both equal 1; anything else is logged and
                        // reported as error 261.
                        mHandler.removeCallbacks(responseTimeoutTask);
                        if (RECEIVE_RAW_DATA[2] == 0x01 && RECEIVE_RAW_DATA[4] == 0x01) {
                            sendInitParameters();
                            break;
                        }
                        reportUnexpectedResponse(RECEIVE_RAW_DATA);
                        break;
                    // response to init parameters
                    case 13570:
                        mHandler.removeCallbacks(responseTimeoutTask);
                        if (RECEIVE_RAW_DATA[2] == 0x01 && RECEIVE_RAW_DATA[4] == 0x01) {
                            sendPacketNotificationNumber();
                            break;
                        }
                        reportUnexpectedResponse(RECEIVE_RAW_DATA);
                        break;
                    // response to packet notification number: start the upload
                    case 13571:
                        mHandler.removeCallbacks(responseTimeoutTask);
                        if (RECEIVE_RAW_DATA[2] == 0x01 && RECEIVE_RAW_DATA[4] == 0x01) {
                            // Counters are reset just before the first chunk so the progress and
                            // batch counts start from zero.
                            bytesUploaded = 0;
                            packetsSent = 0;
                            uploadNextChunk();
                            break;
                        }
                        reportUnexpectedResponse(RECEIVE_RAW_DATA);
                        break;
                    // response to validate firmware
                    case 13572:
                        mHandler.removeCallbacks(responseTimeoutTask);
                        if (RECEIVE_RAW_DATA[2] == 0x01 && RECEIVE_RAW_DATA[4] == 0x01) {
                            sendActivateAndReset();
                            break;
                        }
                        reportUnexpectedResponse(RECEIVE_RAW_DATA);
                        break;
                    // upload status: image received or next batch of packets expected
                    case 13574:
                        mHandler.removeCallbacks(responseTimeoutTask);
                        if (RECEIVE_RAW_DATA[2] == 0x01 && RECEIVE_RAW_DATA[4] == 0x01) {
                            sendValidateFirmware();
                            break;
                        }
                        // A byte 2 of 2 asks for the next batch: packetsSent restarts at 0 so ten
                        // more chunks can flow.
                        if (RECEIVE_RAW_DATA[2] == 0x02 && RECEIVE_RAW_DATA[4] == 0x01) {
                            packetsSent = 0;
                            uploadNextChunk();
                            break;
                        }
                        reportUnexpectedResponse(RECEIVE_RAW_DATA);
                        break;
                }
                //============================ ACTION_DATA_WRITE_CARE_X =======================================
            } else if (action.equalsIgnoreCase("ACTION_DATA_WRITE_CARE_X")
                    || action.equalsIgnoreCase("ACTION_DATA_WRITE_CARE_X_HR")) {
                // Write confirmations pace the upload: each written data frame sends the next
                // chunk without waiting for a device reply.
                final byte[] RECEIVE_RAW_DATA = intent.getByteArrayExtra("RECEIVE_RAW_DATA");
                switch (intent.getIntExtra("Receive_Care_Type", -1)) {
                    // firmware data packet written
                    case 13318:
                        mHandler.removeCallbacks(responseTimeoutTask);
                        // Four bytes of each written frame are framing, so a full 20-byte frame
                        // adds 16 payload bytes.
                        bytesUploaded += RECEIVE_RAW_DATA.length - 4;
                        packetsSent++;
                        final boolean packetReceiptNotificationEnabled = packetNotificationNumber > 0;
                        final boolean lastPacket = bytesUploaded >= imageSize;
                        final boolean packetNotificationAwaited = packetReceiptNotificationEnabled && packetsSent == packetNotificationNumber;
                        // Chunks go back to back until ten have been sent, then wait for the
                        // status response; after the final chunk they wait for the status that
                        // leads to validation. A 200-byte image pauses after 160 bytes, then sends
                        // three more chunks.
                        if (!packetNotificationAwaited && !lastPacket) {
                            uploadNextChunk();
                        }
                        break;
                }
            }
        }
    };

    /**
     * All messages share one log tag.
     */
    private void log(String message) {
        Log.d("DfuService", message);
    }
}
