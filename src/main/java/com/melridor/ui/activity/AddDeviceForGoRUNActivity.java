/*
 * Scans for Bluetooth LE devices for ten seconds, lists them by name and signal strength, and
 * hands a tapped, supported device on to the pairing-code screen. Scan results land in
 * pendingDevices and are merged into foundDevices, the list the adapter shows, once more than 500
 * ms have passed since the last merge. When the ten-second timer fires, the scan stops and the
 * list is sorted strongest first. Each scan start cancels the queued stop task, stops any running
 * scan, starts a new one and posts the stop task again. The chosen device is stored in the public
 * static selectedDevice, and a pairing result of RESULT_OK closes this screen with RESULT_OK.
 */
package com.melridor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.ParsedAdvertisement;
import com.melridor.customizeclass.ScanDevice;
import com.melridor.run.general.R;
import com.melridor.ui.util.Loading;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;


public class AddDeviceForGoRUNActivity extends Activity {
    /**
     * Set when a row is tapped and reset to null when the tapped device's name is not supported;
     * being public and static, it stays reachable from other classes after this activity is gone.
     */
    public static ScanDevice selectedDevice;
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The list the adapter displays; it is the same ArrayList object passed to ScanResultAdapter,
     * so changes made here appear once notifyDataSetChanged is called.
     */
    private ArrayList<ScanDevice> foundDevices;
    /**
     * Results gathered since the last merge, with at most one entry per device address.
     */
    private ArrayList<ScanDevice> pendingDevices;
    private ScanResultAdapter adapter;

    /**
     * Starts at 0, so the first scan result after creation is merged at once, because the current
     * time is far more than 500 ms past it.
     */
    private long lastFlushTime = 0;
    private final int flushIntervalMs = 500;
    /**
     * True only while pending results are being merged; a scan result that arrives while it is set
     * is dropped rather than added to lists that are being changed.
     */
    private boolean flushing = false;

    private Handler handler = new Handler();
    /**
     * Records each scan result by address, replacing an older entry for the same device so that
     * its RSSI and flag stay current.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (!flushing) {
                boolean designatedDevice = false;
                // designatedDevice is true only for a device named exactly GW002 whose parsed
                // advertisement lists a UUID whose lowercase text contains fd78 anywhere; every
                // other device gets false.
                if (device.getName() != null && device.getName().equals("GW002")) {
                    ParsedAdvertisement advertisement = MelridorUtils.parseAdvertisement(scanRecord);
                    if (advertisement != null && advertisement.uuids != null) {
                        for (UUID uuid : advertisement.uuids) {
                            String s = uuid.toString().toLowerCase();
                            if (s.contains("FD78".toLowerCase())) {
                                designatedDevice = true;
                                break;
                            }
                        }
                    }
                }
                boolean _exist = false;
                int _position = 0;
                for (int i = 0; i < pendingDevices.size(); i++) {
                    if (pendingDevices.get(i).getDevice().getAddress().equals(device.getAddress())) {
                        _exist = true;
                        _position = i;
                        break;
                    }
                }
                if (_exist) {
                    pendingDevices.set(_position, new ScanDevice(device, rssi, designatedDevice));
                } else {
                    pendingDevices.add(new ScanDevice(device, rssi, designatedDevice));
                }

                // Math.abs makes a backward jump of the wall clock also count as elapsed time.
                // With results arriving 0, 200 and 450 ms after a merge, all three only collect in
                // pendingDevices, and one at 600 ms triggers the merge. Merging happens only
                // inside a callback, so entries still pending when scanning stops stay unshown
                // until a later result arrives.
                if (Math.abs(System.currentTimeMillis() - lastFlushTime) > flushIntervalMs) {
                    flushing = true;
                    for (ScanDevice pendingDevice : pendingDevices) {
                        boolean found = false;
                        int index = 0;
                        for (int i = 0; i < foundDevices.size(); i++) {
                            if (foundDevices.get(i).getDevice().getAddress().equals(pendingDevice.getDevice().getAddress())) {
                                found = true;
                                index = i;
                                break;
                            }
                        }
                        if (found) {
                            // Replacing by index keeps the device in its list position and
                            // refreshes its RSSI.
                            foundDevices.set(index, pendingDevice);
                        } else {
                            foundDevices.add(pendingDevice);
                        }
                    }
                    // Cleared only after every pending entry has been merged, so the next interval
                    // starts empty.
                    pendingDevices.clear();

                    lastFlushTime = System.currentTimeMillis();
                    // Redraws the list in arrival order while scanning continues; the sort waits
                    // for stopScanTask.
                    adapter.notifyDataSetChanged();
                    flushing = false;
                }
            }
        }
    };
    /**
     * Length of each scan: stopScanTask is posted this many milliseconds after every start.
     */
    private final int scanPeriodMs = 10000;
    /**
     * Ends a scan by stopping it and sorting the collected devices by RSSI, strongest first, with
     * a loading indicator shown during the work.
     */
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            Loading.show(AddDeviceForGoRUNActivity.this, true);
            handler.removeCallbacks(stopScanTask);
            mBluetoothAdapter.stopLeScan(scanCallback);
            Comparator comparator = new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareRssi((ScanDevice) o1, (ScanDevice) o2);
                }

                public int compareRssi(ScanDevice x, ScanDevice y) {
                    // Sorts in descending order. For x at -40 and y at -70, this returns -70 -
                    // (-40) = -30, so x sorts first.
                    return y.getRssi() - x.getRssi();
                }
            };
            Collections.sort(foundDevices, comparator);
            adapter.notifyDataSetChanged();
            Loading.hide();
        }
    };
    /**
     * Request code for the pairing-code screen, matched in onActivityResult.
     */
    private final int requestCodePairing = 9487;
    private final int requestCodeSecond = 9488;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adddevice_for_gorun);
        foundDevices = new ArrayList<>();
        pendingDevices = new ArrayList<>();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Stored in the static field that startScan, onPause, the tap handler and the stop task
        // use.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        adapter = new ScanResultAdapter(AddDeviceForGoRUNActivity.this, foundDevices);
        ListView listView = (ListView) findViewById(R.id.lv_scan_device);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops the scan and its timer before leaving the list, so no further results
                // arrive and the list is not re-sorted while pairing goes on.
                handler.removeCallbacks(stopScanTask);
                mBluetoothAdapter.stopLeScan(scanCallback);
                selectedDevice = foundDevices.get(position);
                // The null check comes first because isSupportedDevice switches on the name, and a
                // switch on a null String throws NullPointerException.
                if(selectedDevice.getDevice().getName() != null && isSupportedDevice(selectedDevice.getDevice().getName())) {
                    removeBond(selectedDevice.getDevice());
                    Intent data1 = new Intent(AddDeviceForGoRUNActivity.this, ConnectionDeviceEnterPairingCodeActivity.class);
                    startActivityForResult(data1, requestCodePairing);
                } else {
                    // An unsupported tap leaves no device selected, and scanning stays stopped
                    // until a refresh or onResume restarts it.
                    selectedDevice = null;
                    Toast.makeText(getApplicationContext(), getString(R.string.String_Unsupported_device), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Starts the first scan. onResume, which follows onCreate, calls this again, and that
        // restart cancels the first timer and scan before starting anew.
        onRefreshCLicked(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Restarts scanning on each return to the screen, for example after the pairing screen
        // closes without RESULT_OK; with Bluetooth off, nothing starts here.
        if (mBluetoothAdapter.isEnabled()) {
            onRefreshCLicked(null);
        }
    }

    /**
     * Matches the exact, case-sensitive name against a fixed list of accepted models; any other
     * name returns false.
     */
    private boolean isSupportedDevice(String name) {
        boolean isSupported = false;
        switch (name) {
            case "GW001":
            case "GW002":
            case "GW003":
            case "GW004":
            case "GW005":
            case "SPOVAN_PILOT":
                isSupported = true;
                break;
            default:
                break;
        }
        return isSupported;
    }

    /**
     * removeBond is not in the public BluetoothDevice API, so it is found by reflection. Any
     * failure is printed and ignored, so pairing still goes ahead.
     */
    private void removeBond(BluetoothDevice device) {
        try {
            Class<?> btDeviceInstance = device.getClass();
            Method removeBondMethod = btDeviceInstance.getMethod("removeBond");
            removeBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case requestCodePairing:
                // Successful pairing closes this screen with OK, so the device list reloads. Any
                // other result keeps it open, and onResume restarts the scan.
                if(resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * On API 23 (M) and later with the GPS provider off, this shows a dialog that cannot be
     * cancelled instead of scanning. Both buttons finish the activity, and the OK button first
     * opens the location settings screen.
     */
    private void startScan() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !gps_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(AddDeviceForGoRUNActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage(this.getString(R.string.String_Description_Enable_Gps));
            dialog.setPositiveButton(R.string.String_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.String_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            // The dialog is shown only while the activity is not finishing, because its window may
            // already be going away.
            if (!isFinishing()) {
                dialog.show();
            }

        } else {
            // Clears old results so each scan's list starts empty. Stopping first keeps a second
            // scan from running next to the first, and removing the old timer means only the new
            // ten-second timer can end this scan.
            foundDevices.clear();
            handler.removeCallbacks(stopScanTask);
            mBluetoothAdapter.stopLeScan(scanCallback);
            mBluetoothAdapter.startLeScan(scanCallback);
            handler.postDelayed(stopScanTask, scanPeriodMs);
        }
    }

    @Override
    protected void onPause() {
        // Stops scanning and the timer whenever the screen leaves the foreground; onResume starts
        // a new scan.
        handler.removeCallbacks(stopScanTask);
        mBluetoothAdapter.stopLeScan(scanCallback);
        super.onPause();
    }

    public void onBackCLicked(View view) {
        onBackPressed();
    }

    /**
     * The view argument is never read, so onCreate passes null. With Bluetooth off, this only
     * opens the system prompt to turn it on. When the location permission check returns false, the
     * scan starts directly with the same steps as startScan, but without its GPS-provider check.
     */
    public void onRefreshCLicked(View view) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            if (MelridorUtils.checkPermission(DeviceContract.PermissionType.location, AddDeviceForGoRUNActivity.this)) {
                startScan();
            } else {
                foundDevices.clear();
                handler.removeCallbacks(stopScanTask);
                mBluetoothAdapter.stopLeScan(scanCallback);
                mBluetoothAdapter.startLeScan(scanCallback);
                handler.postDelayed(stopScanTask, scanPeriodMs);
            }
        } else {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBTIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableBTIntent);
        }
    }

    /**
     * Reads foundDevices directly through the shared reference and keeps no copy, so every change
     * to that list must be followed by notifyDataSetChanged.
     */
    class ScanResultAdapter extends BaseAdapter {
        private ArrayList<ScanDevice> devices;
        private Context mContext;

        public ScanResultAdapter(Context context, ArrayList<ScanDevice> devices) {
            this.mContext = context;
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change when the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates the row and looks up its two text views only for a new row; recycled rows
            // reuse the ViewHolder kept in their tag.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.listview_scan_device, null);

                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.tv_scan_name);
                holder.rssiView = convertView.findViewById(R.id.tv_scan_rssi);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The label falls back from the device name to its MAC address, and then to the
            // literal text (null).
            String deviceName = "(null)";
            if (devices.get(position).getDevice() != null) {
                if (devices.get(position).getDevice().getName() != null) {
                    deviceName = devices.get(position).getDevice().getName();
                } else if (devices.get(position).getDevice().getAddress() != null) {
                    deviceName = devices.get(position).getDevice().getAddress();
                }
            }

            holder.nameView.setText(deviceName);
            holder.rssiView.setText(String.valueOf(devices.get(position).getRssi()));
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView rssiView;
        }
    }
}
