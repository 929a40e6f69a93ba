/*
 * Manages one Bluetooth LE GATT link to a device chosen by MAC address, and mirrors its state in a
 * system notification. Callers set a context, call init2 and setMacAddress, then call
 * connectDevice2. connectDevice2 closes any old GATT, picks a delay and posts connectRunnable on
 * the main-looper handler, which calls connectGatt. GATT events arrive in mGattCallback. A
 * connection change starts service discovery, or on failure broadcasts a disconnect and asks for a
 * reconnect, while reads, notifications, writes and RSSI results are rebroadcast through
 * BluetoothBroadcaster. The shared flags connectionState, mIsGattConnected, isConnected and the
 * flow guards drive updateNotification, and subclasses fill in hooks such as
 * onServicesDiscovered3, onConnect and log.
 */
package com.melridor.bluetooth.ble.connection.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.melridor.bluetooth.ble.connection.ReconnectMechanism;
import com.melridor.bluetooth.broadcast.BluetoothBroadcaster;
import com.melridor.bluetooth.controller.AlarmScheduler;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Base for a device-specific connection; the constructor hands every instance to
 * ReconnectMechanism.register once all its fields are assigned.
 */
public class ConnectionTypes {

  /**
   * ConnectionState Enum
   */
  public enum ConnectionState {
    /**
     * None is only the start and reset value of mLastNotifiedState; this class never assigns
     * Pairing itself, though updateNotification has text for it.
     */
    None, Connected, Disconnected, Get_Service, Pairing
  }

  /**
   * Caps discoverServices retries in onGetServiceError2: one first discovery plus at most 10
   * retries, so 11 calls before giving up.
   */
  private final int maxRetryCount = 10;
  /**
   * Null means no pairing request is known; isPairingRequestMissing and requiresPairingRequest
   * test it for some device names.
   */
  protected byte[] pairingRequest = null;
  /**
   * Static, so shared by all instances; scheduleConnect uses it to spot a connect scheduled less
   * than 30 s after the previous one.
   */
  private static long lastConnectTime = 0L;
  /**
   * Static and shared by all instances, holding the last value given to scheduleConnect;
   * connectGatt receives its inverse, so true here asks connectGatt for a direct, non-auto
   * connection.
   */
  protected static boolean autoConnect = false;
  protected String TAG;

  /**
   * Bound to the main looper; it may be created in init2, in getContext whenever the adapter is
   * null, or lazily in scheduleConnect.
   */
  private Handler mainHandler = null;
  /**
   * Posted by scheduleConnect; it resolves the device again from mMacAddress, so a pending connect
   * uses whatever address is current when it runs.
   */
  private Runnable connectRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        log("mConnectDeviceRunnable is executed");
        // Drops any further copies of this runnable still queued, so one scheduled attempt
        // produces one connectGatt call.
        mainHandler.removeCallbacks(connectRunnable);

        // Add GC for releasing memory
        System.gc();

        if (MelridorUtils.isBluetoothEnabled(getContext())) {
          // getRemoteDevice throws IllegalArgumentException on a malformed address, so the address
          // is validated first.
          if (mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(mMacAddress)) {
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mMacAddress);
          } else {
            mBluetoothDevice = null;
          }

          if (mBluetoothDevice != null && getContext() != null) {
            // Cleared so the coming STATE_CONNECTED callback is allowed to start service
            // discovery.
            mIsInDiscoverServiceFlow = false;
            // The returned object is kept so onConnectionStateChange2 can reject callbacks that
            // come from older, replaced GATT objects.
            mBluetoothGatt = mBluetoothDevice.connectGatt(getContext(), !autoConnect, mGattCallback);
            connectStartTime = System.currentTimeMillis();
            log("mBluetoothDevice.connectGatt(), auto connect = " + !autoConnect);
          }

          // Releases the connectDevice2 guard once connectGatt is issued, or when no device could
          // be resolved.
          isConnectFlowProgressing = false;
        } else {
          log("Bluetooth is not enabled, disconnectDevice()");
          disconnectDevice2();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  };
  public long connectStartTime = 0L;

  /**
   * Both when both contexts are set, Service when only the service context is set, App when only
   * the app context is set, otherwise None.
   */
  protected DeviceContract.ContextMode getContextMode() {
    if (serviceContext != null) {
      if (mAppContext != null) {
        return DeviceContract.ContextMode.Both;
      } else {
        return DeviceContract.ContextMode.Service;
      }
    } else if (mAppContext != null) {
      return DeviceContract.ContextMode.App;
    }
    return DeviceContract.ContextMode.None;
  }

  /**
   * init Initializes a reference to the local Bluetooth adapter.
   */
  public void init2() {
    try {
      log("init()");
      mIsGattConnected = false;
      isConnected = false;

      // Without a context the adapter and main handler are left for getContext to create later.
      if (getContext() != null) {
        BluetoothManager bleManager =
            (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bleManager.getAdapter();
        mainHandler = new Handler(getContext().getMainLooper());
      }
      mBluetoothGatt = null;
      scanHandler = new Handler();
      rssiHandler = new Handler();
      clearConnectFlowProgress();

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * disconnectDevice2 runs before the handlers are nulled, so its cancelPendingCallbacks can still
   * remove posted runnables. Its getContext call re-creates the adapter nulled just above whenever
   * a context is still set.
   */
  public void uninit() {
    log("Uninit()");
    mBluetoothAdapter = null;
    mBluetoothDevice = null;
    disconnectDevice2();
    // An empty address fails checkBluetoothAddress, so the device reference is cleared and any
    // GATT is closed again.
    setMacAddress("", null);
    mIsGattConnected = false;
    isConnected = false;
    mainHandler = null;
    scanHandler = null;
    rssiHandler = null;

    if (mNotificationManager != null) {
      try {
        mNotificationManager.cancel(mNotificationId);
      } catch (Exception ex) {
        log(ex.toString());
      }
    }
  }


  /**
   * Cancel pending connection-related callbacks.
   */
  public void cancelPendingCallbacks() {
    if (mainHandler != null) {
      mainHandler.removeCallbacks(connectRunnable);
    }
    if (scanHandler != null) {
      scanHandler.removeCallbacks(enableBluetoothRunnable);
      scanHandler.removeCallbacks(startScanRunnable);
      scanHandler.removeCallbacks(stopScanRunnable);
    }
    if (rssiHandler != null) {
      rssiHandler.removeCallbacks(rssiTimeoutRunnable);
    }
  }


  public Context getContext() {
    // The service context wins over the application context when both are set.
    Context context = serviceContext != null ? serviceContext : (mAppContext != null ? mAppContext : null);
    // Lazily fetches the adapter and a new main handler whenever the adapter is null, so calls
    // made before init2 or after uninit restore them if a context exists.
    if (context != null && mBluetoothAdapter == null) {
      BluetoothManager bleManager =
          (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      mBluetoothAdapter = bleManager.getAdapter();
      mainHandler = new Handler(context.getMainLooper());
    }
    return context;
  }

  public void setAppContext(Context applicationContext) {
    this.mAppContext = applicationContext;
  }

  public void setServiceContext(Context serviceContext) {
    this.serviceContext = serviceContext;
  }

  /**
   * getMacAddress
   * 
   * @return mMacAddress
   */
  public String getMacAddress() {
    return mMacAddress;
  }

  /**
   * setMacAddress
   * 
   * @param macAddress
   */
  public void setMacAddress(String macAddress, byte[] requestPairing) {
    mMacAddress = macAddress;
    pairingRequest = requestPairing;
    log("mMacAddress = " + mMacAddress + ", requestPairing = "
        + (requestPairing != null ? Arrays.toString(requestPairing) : "null"));

    // Needs the adapter, so an address set before init2 or getContext leaves the device null.
    if ((mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(macAddress) == true) == true) {
      mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
      log("The mac address " + macAddress + " is valid");
    } else {
      mBluetoothDevice = null;
      log("The mac address " + macAddress + " is invalid");
    }

    disconnectAndCloseGatt();

    if (mNotificationManager != null) {
      try {
        mNotificationManager.cancel(mNotificationId);
      } catch (Exception ex) {
        log(ex.toString());
      }
    }

    clearConnectFlowProgress();
  }

  /**
   * Starts empty, which fails address validation, so no device is resolved until a real address is
   * set.
   */
  private String mMacAddress = "";

  public String getTag() {
    return TAG;
  }

  public byte[] getPairingRequest() {
    return pairingRequest;
  }

  /**
   * Hex-encodes each byte as two lowercase digits, for example {0x0A, 0xFF} becomes "0aff". It
   * stores this with the MAC address in a preferences file named after DEVICE_NAME. A null request
   * throws NullPointerException in the loop.
   */
  public void savePairingRequest(byte[] request) {
    pairingRequest = request;
    String pairNum = "";
    for (byte b : pairingRequest) {
      pairNum += String.format("%02x", b);
    }
    SharedPreferences preference = getContext().getSharedPreferences(DEVICE_NAME, Context.MODE_PRIVATE);
    preference.edit().putString("macAddress", getMacAddress()).apply();
    preference.edit().putString("pairing_request", pairNum).apply();
  }

  public boolean isGattConnected() { return mIsGattConnected; }

  public boolean isConnected() { return isConnected; }

  /** A sync holds the device: notifications to it wait until the sync ends. */
  public void setSyncing(boolean syncing) {
    // DeviceContract.busy is static, so a sync on one instance is seen by every instance.
    DeviceContract.busy = syncing;
  }

  public byte getLastStatus() { return lastStatus; }

  /**
   * Guards against overlapping connect flows. It is set by connectDevice2 and cleared after
   * connectGatt, when no device or context is available, and by clearConnectFlowProgress from
   * init2, setMacAddress and disconnectDevice2.
   */
  private boolean isConnectFlowProgressing = false;

  public void clearConnectFlowProgress() {
    isConnectFlowProgressing = false;
  }

  /**
   * connect Connects to the GATT server hosted on the Bluetooth device.
   */
  public void connectDevice2(boolean isDelayConnect, boolean autoConnectOnly) {
    if (isConnectFlowProgressing == false) {
      log("connectDevice(), isConnectFlowProgressing == false");
      isConnectFlowProgressing = true;

      cancelPendingCallbacks();
      disconnectAndCloseGatt();
      connectionState = ConnectionState.Disconnected;
      updateNotification();

      if (mBluetoothDevice != null && getContext() != null) {
        log("connectDevice(), mBluetoothDevice != null && getContext() != null");
        scheduleConnect(autoConnectOnly);
      } else {
        // No device or context: nothing is scheduled; only the start time is stamped and the guard
        // released so a later call can try again.
        connectStartTime = System.currentTimeMillis();
        log("connectDevice(), mBluetoothDevice "
          + (mBluetoothDevice == null ? "null" : "not null")
          + ", getContext() "
          + (mBluetoothDevice == null ? "null" : "not null"));

        isConnectFlowProgressing = false;
      }
    } else {
      log("isConnectFlowProgressing == true");
    }
  }

  /**
   * Calculate delay and schedule Runnable to connect.
   *
   * @param autoConnectOnly value stored in {@link #autoConnect}
   * @see #connectRunnable
   */
  private void scheduleConnect(boolean autoConnectOnly) {
    int iDelayTime = 0;
    // Math.abs also treats a wall clock moved backwards by under 30 s as a recent connect.
    if (Math.abs(System.currentTimeMillis() - lastConnectTime) < 30000) {
      connectStartTime = System.currentTimeMillis();
    }
    lastConnectTime = System.currentTimeMillis();

    autoConnect = autoConnectOnly;
    if (autoConnect) {
      if (DeviceContract.delayAutoConnect) {
        iDelayTime = 5000;
      }
    } else {
      if (SystemClock.elapsedRealtime() < 120000) {
        iDelayTime = 60000;
      } else if (DeviceContract.lastActionTimestamp != -1
          && System.currentTimeMillis() - DeviceContract.lastActionTimestamp < 60000) {
        iDelayTime = 20000;
      }
    }

    log("iDelayTime:" + String.valueOf(iDelayTime));
    if (mainHandler == null) {
      // getContext is non-null here because connectDevice2 checked it before calling this method.
      mainHandler = new Handler(getContext().getMainLooper());
    }
    mainHandler.postDelayed(connectRunnable, iDelayTime);
  }

  /**
   * Clears the GATT cache through the hidden refresh() method.
   */
  private void refreshGatt(BluetoothGatt mBluetoothGatt) {
    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
      return;
    }

    if (mBluetoothGatt != null) {
      try {
        Method localMethod = mBluetoothGatt.getClass().getMethod("refresh");
        if (localMethod != null) {
          boolean bool = ((Boolean) localMethod.invoke(mBluetoothGatt)).booleanValue();
          log(bool ? "Refreshing success" : "Refreshing failed");
        }
      } catch (Exception ex) {
        log(ex.toString());
      }
    }
  }

  /**
   * Disconnects, refreshes and closes the current gatt, then sets it to null.
   */
  private void disconnectAndCloseGatt() {
    if (mBluetoothGatt != null) {
      log("disconnectAndClearGatt(), mBluetoothGatt != null, disconnect and close");
      try {
        mBluetoothGatt.disconnect();
        refreshGatt(mBluetoothGatt);
        mBluetoothGatt.close();
      } catch (Exception ignoring) {
        log("close ignoring: " + ignoring);
      } finally {
        mBluetoothGatt = null;
      }
    }
  }

  /**
   * disconnect Disconnects an existing connection or cancel a pending
   * connection and resets the connection state.
   */
  public void disconnectDevice2() {
    log("disconnectDevice()");

    // Read by requestReconnect; it is reset at the end, so it only blocks reconnect requests made
    // while this method is still running.
    isDisconnecting = true;

    cancelPendingCallbacks();
    disconnectAndCloseGatt();
    // Checked before the flags are cleared below, so the disconnect broadcast goes out only when
    // the link had been marked connected.
    if (isConnected()) {
      broadcastCharacteristic(disconnectAction, null);
    }
    mIsGattConnected = false;
    isConnected = false;
    clearConnectFlowProgress();
    System.gc();
    connectionState = ConnectionState.Disconnected;
    updateNotification();

    isDisconnecting = false;
  }

  /**
   * Leaves mIsGattConnected untouched. The Connected state makes updateNotification cancel and
   * repost the notification at minimum priority, and any scheduled reconnect alarm is dropped
   * before the onConnect hook runs.
   */
  public void onDeviceConnected() {
    isConnected = true;
    connectionState = ConnectionState.Connected;
    updateNotification();
    // Connected, so cancel any pending reconnect
    AlarmScheduler.cancelReconnect();
    onConnect();
  }

  /**
   * Hook run once the link is ready to send (the device's characteristics are set up).
   */
  protected void onConnect() {
  }

  /**
   * Hook run when the link drops.
   */
  protected void onDisconnect() {
  }

  /**
   * Set while a command waits for the device's reply.
   */
  protected boolean waitingForReply = false;

  /**
   * True while disconnectDevice2() runs, so no reconnect is requested meanwhile.
   */
  protected boolean isDisconnecting = false;

  /**
   * BLE onConnectionStateChanged, if Gatt connected, try to get service.
   *
   */
  private void onConnectionStateChange2(BluetoothGatt gatt, int status, int newState) {
    // Three outcomes: a callback from a stale GATT object is closed, a successful connect on the
    // current object starts discovery, and anything else on the current object is handled as a
    // lost link.
    log("onConnectionStateChange(), status = " + status + ", newState = " + newState);
    if (gatt != null && mBluetoothGatt != null) {
      if (gatt.equals(mBluetoothGatt) == false) {
        log("onConnectionStateChange() gatt not equal, close it");
        gatt.disconnect();
        gatt.close();
      } else {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
          // Stops a repeated STATE_CONNECTED from starting a second discovery while one is
          // running; the retry counter restarts at 0 for each new discovery.
          if (mIsInDiscoverServiceFlow == false) {
            mIsInDiscoverServiceFlow = true;
            mGetServiceRetryCount = 0;
            mBluetoothGatt.discoverServices();
            log("onConnectionStateChange() connected and gatt equal, start discoverServices()");
            connectionState = ConnectionState.Get_Service;
            updateNotification();
          } else {
            log("onConnectionStateChange() connected and gatt equal, mIsInDiscoverServiceFlow = true");
          }
        } else {
          // Reached for any failed status and also for a clean STATE_DISCONNECTED, so both are
          // handled as a dropped link.
          mIsInDiscoverServiceFlow = false;
          mIsGattConnected = false;
          isConnected = false;

          log("onConnectionStateChange() error and gatt equal, status");

          broadcastCharacteristic(disconnectAction, null);
          connectionState = ConnectionState.Disconnected;
          updateNotification();
          onDisconnect();

          // When a required pairing request is missing, no reconnect of any kind is attempted.
          if (!isPairingRequestMissing()) {
            requestReconnect();
            ReconnectMechanism.handleDisconnect(getContext(),"doOnConnectionStateChange");

            if (autoConnect && shouldAutoReconnect()) {
              // Passes autoConnectOnly false, so scheduleConnect uses the non-auto delay rules,
              // and autoConnect becomes false for the next attempt.
              connectDevice2(false, false);
            }
          }
        }
      }
    } else {
      log("onConnectionStateChange() gatt "
        + (gatt == null ? "null" : "not null")
        + ", mBluetoothGatt "
        + (mBluetoothGatt == null ? "null" : "not null"));
    }
  }

  /**
   * Determines if the device should trigger auto-reconnect for a disconnection.
   */
  private boolean shouldAutoReconnect() {
    // Chosen by DEVICE_NAME, and for one name also by TAG; DEVICE_NAME must be non-null, because a
    // switch on a null String throws NullPointerException.
    switch (DEVICE_NAME) {
    case "GoWatch820i":
      return TAG.equals("GW002");

    case "MelriDor_CARE":
    case "MelriDor_CAREX":
    case "MelriDor_CAREXPlusHR":
    case "MelriDor_CAREONE":
    case "MelriDor_CARE2":
    case "GW003":
    case "GW005":
    case "GW001":
    case "GW004":
    case "SpovanPilot":
      return true;

    default:
      return false;
    }
  }

  /**
   * Checks if pairing request is missing and should throttle reconnection.
   */
  private boolean isPairingRequestMissing() {
    switch (DEVICE_NAME) {
    case "MelriDor_CARE":
    case "MelriDor_CAREX":
    case "MelriDor_CAREXPlusHR":
      return pairingRequest == null;

    case "GoWatch820i":
      return TAG.equalsIgnoreCase("goWatch820i") && pairingRequest == null;

    default:
      return false;
    }
  }

  // Schedules a reconnect unless a disconnect is in progress or one is already scheduled
  protected void requestReconnect() {
    // The cancel before schedule ensures at most one reconnect alarm is pending when a new one is
    // set.
    if (!isDisconnecting && requiresPairingRequest() && !AlarmScheduler.isReconnectScheduled()) {
      AlarmScheduler.cancelReconnect();
      AlarmScheduler.scheduleReconnect();
    }
  }

  /**
   * Checks if device requires pairing request for reconnection.
   */
  private boolean requiresPairingRequest() {
    switch (DEVICE_NAME) {
    case "MelriDor_CARE":
    case "MelriDor_CAREX":
    case "MelriDor_CAREXPlusHR":
      return pairingRequest != null;

    default:
      return true;
    }
  }

  protected void onServicesDiscovered3(BluetoothGatt gatt, int status) {
  }

  private int mGetServiceRetryCount = 0;

  /**
   * If get service error, restart discoverServices.
   *
   */
  protected void onGetServiceError2() {
    if (connectionState == ConnectionState.Get_Service && mBluetoothGatt != null && mGetServiceRetryCount < maxRetryCount) {
      mGetServiceRetryCount++;
      mBluetoothGatt.discoverServices();
      log("onGetServiceError(), discoverServices again, retry count = " + mGetServiceRetryCount);
    } else {
      log("onGetServiceError(), mCareConnectionStatus = " + connectionState + ", mBluetoothGatt "
          + (mBluetoothGatt == null ? "null" : "not null, mGetServiceRetryCount = " + mGetServiceRetryCount));
      mIsGattConnected = false;
      isConnected = false;
      connectionState = ConnectionState.Disconnected;
      updateNotification();
      broadcastCharacteristic(servicesNotificationAction, null);
      requestReconnect();
    }
  }

  protected void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
  }

  protected boolean onServicesListed(List<BluetoothGattService> gattServices) {
    return false;
  }

  protected boolean isReadyToSend() {
    return false;
  }

  protected void onReset() {
  }

  protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean b) {
    return false;
  }

  /**
   * Also acts as a write timeout: with writeStartTime 1000 and now 6001 the pending write is 5001
   * ms old, over 5000, so writePending is cleared.
   */
  protected void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
    if (writePending && System.currentTimeMillis() - writeStartTime > 5000) {
      writePending = false;
    }
    BluetoothBroadcaster.broadcastRawData(getContext(), action, characteristic != null ? characteristic.getValue() : null);
  }

  /**
   * Logging hook; subclasses may override it to show the message.
   *
   * @param message the message to show on log.
   */
  protected void log(String message) {
  }

  /**
   * the global brief status variables
   */
  protected String DEVICE_NAME;
  /**
   * Starts at Disconnected, so the first updateNotification posts a notification because
   * mLastNotifiedState starts at None.
   */
  protected ConnectionState connectionState = ConnectionState.Disconnected;
  protected byte lastStatus = 0x00;

  /**
   * A pending write older than 5000 ms is cleared on the next broadcastCharacteristic call.
   */
  protected boolean writePending = false;
  protected long writeStartTime = 0L;

  protected String disconnectAction;
  protected String notifyAction;
  protected String readAction;
  protected String writeAction;

  protected boolean mIsGattConnected = false;
  protected boolean isConnected = false;
  /**
   * True from the start of service discovery until onServicesDiscovered returns, or until a
   * failure or a new connectGatt clears it.
   */
  private boolean mIsInDiscoverServiceFlow = false;

  public BluetoothAdapter mBluetoothAdapter = null;
  protected BluetoothGatt mBluetoothGatt = null;
  private BluetoothDevice mBluetoothDevice = null;

  protected Context mAppContext = null;
  protected Context serviceContext = null;

  /**
   * updateNotification will update the system notification appearance.
   */
  private int mNotificationId = 0;
  private NotificationManager mNotificationManager = null;
  /**
   * Remembers the last state shown so repeated Disconnected updates do not post again.
   */
  private ConnectionState mLastNotifiedState = ConnectionState.None;
  protected void updateNotification() {
    if (getContext() != null) {
      if (mNotificationManager == null) {
        mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
      }

      // Without a resolved device nothing is posted, though the notification can still be
      // cancelled below when Bluetooth is off.
      if (mBluetoothDevice != null) {
        Notification.Builder builder = new Notification.Builder(getContext());
        builder.setSmallIcon(isConnected() ? R.drawable.notification_icon_on : R.drawable.notification_icon_off);
        builder.setContentTitle(getContext().getString(R.string.GoRUN_AppName));

        String statusString = "";
        statusString = MelridorUtils.getDeviceDisplayName(getContext(), DEVICE_NAME) + " ";

        switch (connectionState) {
        case Connected:
          statusString += "Connected";
          // The onConnectedChanged hook runs on every Connected update, not only on the first one.
          onConnectedChanged(false);
          break;

        case Disconnected:
          statusString += "Disconnected";
          break;

        case Get_Service:
          statusString += "Get Service";
          break;

        case Pairing:
          statusString += "Pairing";
          break;

        default:
          break;
        }
        builder.setContentText(statusString);

        // A Disconnected notice can be swiped away; every other state is pinned as ongoing.
        if (connectionState == ConnectionState.Disconnected) {
          builder.setAutoCancel(true);
          builder.setOngoing(false);
        } else {
          builder.setAutoCancel(false);
          builder.setOngoing(true);
        }

        // add content intent for moving back to application
        Intent launchIntent = new Intent(getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()));
        builder.setContentIntent(PendingIntent.getActivity(getContext(), 0, launchIntent, 0));

        Notification notification = builder.build();
        // When connected, the old notification is removed and reposted at minimum priority.
        if (isConnected()) {
          try {
            mNotificationManager.cancel(mNotificationId);
          } catch (Exception ex) {
            log(ex.toString());
          }
          notification.priority = Notification.PRIORITY_MIN;
        } else {
          notification.priority = Notification.PRIORITY_DEFAULT;
        }

        // Example: going from Connected to Disconnected posts, but a second Disconnected in a row
        // is skipped.
        if (connectionState == ConnectionState.Disconnected && connectionState == mLastNotifiedState) {
          // we do not pop out every time the device disconnect
        } else {
          mNotificationManager.notify(mNotificationId, notification);
        }
        mLastNotifiedState = connectionState;
      }

      // With no adapter or Bluetooth off the notification is removed, and the state is reset to
      // None so the next Disconnected posts again.
      if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
        try {
          mNotificationManager.cancel(mNotificationId);
          mLastNotifiedState = ConnectionState.None;
        } catch (Exception ex) {
          log(ex.toString());
        }
      }
    }
  }

  protected void onConnectedChanged(boolean isJustFound) {
  }

  /**
   * Implements callback methods for GATT events that the app cares about.  For example,
   * connection change and services discovered.
   */
  private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      onConnectionStateChange2(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      log("onServicesDiscovered() is entered");
      onServicesDiscovered3(gatt, status);
      // Cleared after the hook returns, so the hook still sees discovery in progress; a later
      // STATE_CONNECTED can start discovery again.
      mIsInDiscoverServiceFlow = false;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      onDescriptorWritten(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      broadcastCharacteristic(readAction, characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      broadcastCharacteristic(notifyAction, characteristic);

      // Logs each byte as unsigned, for example byte -1 becomes "255 ".
      byte[] data = characteristic.getValue();
      String dataInString = "";
      for (byte b : data) {
        dataInString += String.valueOf((int) b & 0xff) + " ";
      }
      log("onCharacteristicChanged(), data = " + dataInString);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
      // A reply arrived, so the timeout broadcast is cancelled; a failed read reports -999, the
      // same value the timeout sends.
      rssiHandler.removeCallbacks(rssiTimeoutRunnable);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        BluetoothBroadcaster.broadcastRssi(getContext(), DEVICE_KEY, rssi);
      } else {
        BluetoothBroadcaster.broadcastRssi(getContext(), DEVICE_KEY, -999);
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicWrite(gatt, characteristic, status);
      // Only successful writes are rebroadcast, through broadcastCareData rather than
      // broadcastRawData.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        byte[] bytes = characteristic != null ? characteristic.getValue() : null;
        BluetoothBroadcaster.broadcastCareData(getContext(), writeAction, bytes);
      }
    }
  };

  /**
   * Identifies this device in RSSI broadcasts.
   */
  private String DEVICE_KEY;

  protected DeviceContract.DeviceModel deviceType;

  //----------------------------------------------------------------
  // Initiating variable
  public ConnectionTypes(DeviceContract.DeviceModel deviceType, String deviceName, String disconnectAction,
                         String servicesNotificationAction, String notifyAction, String readAction,
                         String writeAction, String deviceKey, int notificationId, String tag) {
    this.deviceType = deviceType;
    this.DEVICE_NAME = deviceName;
    this.disconnectAction = disconnectAction;
    this.servicesNotificationAction = servicesNotificationAction;
    this.notifyAction = notifyAction;
    this.readAction = readAction;
    this.writeAction = writeAction;

    this.DEVICE_KEY = deviceKey;
    this.mNotificationId = notificationId;

    this.TAG = tag;
    // Runs after every field is assigned, so the registered instance already has its name, actions
    // and tag.
    ReconnectMechanism.register(this);
  }
  protected String servicesNotificationAction;

  /**
   * Reports -999 when no RSSI reply came; it is removed when onReadRemoteRssi arrives or by
   * cancelPendingCallbacks.
   */
  protected Runnable rssiTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      BluetoothBroadcaster.broadcastRssi(getContext(), DEVICE_KEY, -999);
    }
  };
  protected Handler rssiHandler = null;
  private Handler scanHandler = null;
  /**
   * First step of a chain: enable the adapter, wait 5000 ms, then start scanning.
   */
  private Runnable enableBluetoothRunnable = new Runnable() {
    @Override
    public void run() {
      mBluetoothAdapter.enable();
      scanHandler.postDelayed(startScanRunnable, 5000);
    }
  };
  /**
   * Scans for 10000 ms, then hands off to stopScanRunnable.
   */
  private Runnable startScanRunnable = new Runnable() {
    @Override
    public void run() {
      mBluetoothAdapter.startLeScan(mLeScanCallback);
      scanHandler.postDelayed(stopScanRunnable, 10000);
    }
  };
  /**
   * Ends the scan and calls connectDevice2 with autoConnectOnly false, so non-auto delay rules
   * apply; the whole chain takes about 15 s before scheduling.
   */
  private Runnable stopScanRunnable = new Runnable() {
    @Override
    public void run() {
      mBluetoothAdapter.stopLeScan(mLeScanCallback);
      connectDevice2(true, false);
    }
  };
  /**
   * Found devices are only logged; the scan does not choose which device to connect to.
   */
  private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      log(device.getAddress());
    }
  };
}
