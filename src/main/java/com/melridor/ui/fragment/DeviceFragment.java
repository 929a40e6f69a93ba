/*
 * Shows the devices stored in the local health database as a swipe-to-delete list and keeps each
 * row's connection state current while the fragment is visible. refreshDevices rebuilds the shared
 * devices list from loadDevices, which parses each record's JSON details, asks a DeviceConnector
 * for a measured value and a connection flag, stores that flag in a per-model boolean and restarts
 * that model's polling loop. Each loop is a Runnable posted every pollIntervalMs on its own
 * Handler; when the live state differs from the stored flag it calls refreshDevices again, which
 * stores the new flag and restarts the loop. Pausing or hiding the fragment stops every loop, and
 * resuming or showing it rebuilds the list. initView must run before refreshDevices, because
 * devices, adapter and the views are created there.
 */
package com.melridor.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melridor.bluetooth.ble.connection.data.Care2HrBandManager;
import com.melridor.bluetooth.ble.connection.data.CareOneProfiles;
import com.melridor.bluetooth.ble.connection.data.MelridorCarePreset;
import com.melridor.bluetooth.ble.connection.data.CareWatchPreset;
import com.melridor.bluetooth.ble.connection.data.CareXHrProfiles;
import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.bluetooth.ble.connection.data.SpovanPilotDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch110iPlusDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.Watch820iNotifyDeviceConfig;
import com.melridor.bluetooth.ble.connection.data.WatchXProDeviceConfig;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.MelridorUtils;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.sync.CloudSyncer;
import com.melridor.sync.DeviceConnector;
import com.melridor.sync.HealthDataRepository;
import com.melridor.health.DeviceRecord;
import com.melridor.run.general.R;
import com.melridor.ui.activity.AddDeviceForGoRUNActivity;
import com.melridor.ui.adapter.DeviceListAdapter;
import com.melridor.ui.model.DeviceInfo;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.Loading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment
        extends Fragment
        implements View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener {
    private DeviceListAdapter adapter;
    /**
     * Backing list handed to the adapter; refreshDevices clears and refills this same object so
     * the adapter sees the new rows, and it stays null until initView runs.
     */
    private List<DeviceInfo> devices; //取得設備欄位清單
    private SwipeMenuListView listView;
    private RelativeLayout noDeviceView;
    private Button newDeviceButton;
    /**
     * Holds only the connector made for the last record loadDevices handled, since each pass of
     * its loop replaces it.
     */
    private DeviceConnector deviceSession;
    /**
     * Delay between two polls of one model's connection state, so while a loop runs a change is
     * noticed after about 2000 ms at most.
     */
    private final int pollIntervalMs = 2000;
    private CloudSyncer syncManager;

    /**
     * One Handler per model: its start method creates it and its stop method sets it back to null,
     * so a non-null handler means that model's loop may still be scheduled.
     */
    private Handler careHandler, careXHandler, careXHrHandler, careOneHandler, care2HrHandler;
    private Handler watch820iHandler, watchXProHandler, watch110iHandler, watch110iPlusHandler, careWatchHandler;
    private Handler spovanPilotHandler;
    /**
     * Connection state read by the last loadDevices for each model; the matching loop compares the
     * live state against it to detect a change.
     */
    private boolean careConnected, careXConnected, careXHrConnected, careOneConnected, care2HrConnected;
    private boolean watch820iConnected, watchXProConnected, watch110iConnected, watch110iPlusConnected, careWatchConnected;
    private boolean spovanPilotConnected;
    /**
     * Polling loops, one per model, built once in the constructor and reused across every stop and
     * start.
     */
    private Runnable careMonitor, careXMonitor, careXHrMonitor, careOneMonitor, care2HrMonitor;
    private Runnable watch820iMonitor, watchXProMonitor, watch110iMonitor, watch110iPlusMonitor, careWatchMonitor;
    private Runnable spovanPilotMonitor;

    private View mView;

    public DeviceFragment(){
        this.syncManager = new CloudSyncer();

        careConnected = false;
        careXConnected = false;
        careXHrConnected = false;
        careOneConnected = false;
        care2HrConnected = false;

        watch820iConnected = false;
        watchXProConnected = false;
        watch110iConnected = false;
        watch110iPlusConnected = false;
        careWatchConnected = false;

        spovanPilotConnected = false;

        /** 護步：連線狀態變化 **/
        careMonitor = new Runnable() {
            @Override
            public void run() {
                // Clearing pending posts of this loop first keeps its own re-post below from
                // adding a second queued copy on the same handler.
                careHandler.removeCallbacks(careMonitor);

                // Compares the stored flag with the live state; on a mismatch refreshDevices
                // reloads the list, which stores the new flag and, if a record of this model still
                // loads, replaces careHandler through stop and start.
                if( careConnected != MelridorCarePreset.melridorCareConfig.isConnected() )
                    refreshDevices();

                // Re-arms the loop for another poll after pollIntervalMs on whatever careHandler
                // holds at this point, which may be the handler just created by the refresh above.
                careHandler.postDelayed(careMonitor, pollIntervalMs);
            }
        };

        /** 護步X：連線狀態變化 **/
        careXMonitor = new Runnable() {
            @Override
            public void run() {
                careXHandler.removeCallbacks(careXMonitor);

                if( careXConnected != CareXProfiles.profile.isConnected() )
                    refreshDevices();

                careXHandler.postDelayed(careXMonitor, pollIntervalMs);
            }
        };

        /** 護步X_HR：連線狀態變化 **/
        careXHrMonitor = new Runnable() {
            @Override
            public void run() {
                careXHrHandler.removeCallbacks(careXHrMonitor);

                if( careXHrConnected != CareXHrProfiles.profile.isConnected() )
                    refreshDevices();

                careXHrHandler.postDelayed(careXHrMonitor, pollIntervalMs);
            }
        };

        /** 護步One：連線狀態變化 **/
        careOneMonitor = new Runnable() {
            @Override
            public void run() {
                careOneHandler.removeCallbacks(careOneMonitor);

                if( careOneConnected != CareOneProfiles.profile.isConnected() )
                    refreshDevices();

                careOneHandler.postDelayed(careOneMonitor, pollIntervalMs);
            }
        };

        /** 護步2_HR：連線狀態變化 **/
        care2HrMonitor = new Runnable() {
            @Override
            public void run() {
                care2HrHandler.removeCallbacks(care2HrMonitor);

                // Same pattern as the loops above, except that the live state here comes from a
                // static method instead of a config object.
                if( care2HrConnected != Care2HrBandManager.isConnected() )
                    refreshDevices();

                care2HrHandler.postDelayed(care2HrMonitor, pollIntervalMs);
            }
        };

        /** Watch 820i：連線狀態變化 **/
        watch820iMonitor = new Runnable() {
            @Override
            public void run() {
                watch820iHandler.removeCallbacks(watch820iMonitor);

                if( watch820iConnected != Watch820iNotifyDeviceConfig.info.isConnected() )
                    refreshDevices();

                watch820iHandler.postDelayed(watch820iMonitor, pollIntervalMs);
            }
        };

        /** Watch X PRO：連線狀態變化 **/
        watchXProMonitor = new Runnable() {
            @Override
            public void run() {
                watchXProHandler.removeCallbacks(watchXProMonitor);

                if( watchXProConnected != WatchXProDeviceConfig.info.isConnected() )
                    refreshDevices();

                watchXProHandler.postDelayed(watchXProMonitor, pollIntervalMs);
            }
        };

        /** Watch 110i：連線狀態變化 **/
        watch110iMonitor = new Runnable() {
            @Override
            public void run() {
                watch110iHandler.removeCallbacks(watch110iMonitor);

                if( watch110iConnected != Watch110iDeviceConfig.info.isConnected() )
                    refreshDevices();

                watch110iHandler.postDelayed(watch110iMonitor, pollIntervalMs);
            }
        };

        /** Watch 110iPlus：連線狀態變化 **/
        watch110iPlusMonitor = new Runnable() {
            @Override
            public void run() {
                watch110iPlusHandler.removeCallbacks(watch110iPlusMonitor);

                if( watch110iPlusConnected != Watch110iPlusDeviceConfig.info.isConnected() )
                    refreshDevices();

                watch110iPlusHandler.postDelayed(watch110iPlusMonitor, pollIntervalMs);
            }
        };

        /** Care Watch：連線狀態變化 **/
        careWatchMonitor = new Runnable() {
            @Override
            public void run() {
                careWatchHandler.removeCallbacks(careWatchMonitor);

                if( careWatchConnected != CareWatchPreset.careWatchConfig.isConnected() )
                    refreshDevices();

                careWatchHandler.postDelayed(careWatchMonitor, pollIntervalMs);
            }
        };


        /** Spovan Pilot：連線狀態變化 **/
        spovanPilotMonitor = new Runnable() {
            @Override
            public void run() {
                spovanPilotHandler.removeCallbacks(spovanPilotMonitor);

                // Last loop; like the others it only reloads the list on a mismatch, so a steady
                // state costs one comparison per poll.
                if( spovanPilotConnected != SpovanPilotDeviceConfig.info.isConnected() )
                    refreshDevices();

                spovanPilotHandler.postDelayed(spovanPilotMonitor, pollIntervalMs);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to container itself.
        mView = inflater.inflate(R.layout.fragment_device, container, false);

        if(null != mView){
            ImageView imgGoRun = (ImageView) mView.findViewById(R.id.img_connect_device_overview);

            // Replaces whatever picture the layout gives this overview image with a fixed
            // drawable.
            imgGoRun.setImageResource(R.drawable.increase_pic_product_gorun);
        }

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView reads getView(), which only returns the view after onCreateView has returned,
        // so setup happens here rather than in onCreateView.
        initView();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloading on every resume also restarts the loops stopped in onPause, but only for
        // models that have a stored record.
        refreshDevices();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops every loop so no handler keeps posting refreshes while the fragment is out of the
        // foreground.
        stopAllMonitors();
    }

    /**
     * Finds the list, the empty-state panel and the buttons, wires their clicks and the swipe
     * menu, then creates the devices list and its adapter and fills them; getView() must be
     * non-null, so this only works after onCreateView.
     */
    public void initView() {
        View view = this.getView();

        listView = (SwipeMenuListView) view.findViewById(R.id.listview);
        noDeviceView = (RelativeLayout) view.findViewById(R.id.no_dev);
        newDeviceButton = (Button) view.findViewById(R.id.new_dev);
        newDeviceButton.setOnClickListener(this);

        // The creator below supplies the delete item shown when a row is swiped.
        listView.setMenuCreator(menuCreator);

        ImageView addDevice = (ImageView) view.findViewById(R.id.add_device);
        view.findViewById(R.id.delete_device).setOnClickListener(this);

        addDevice.setOnClickListener(this);

        //ListView 初始化
        devices = new ArrayList<>();
        adapter = new DeviceListAdapter(devices, getActivity(), listView);
        listView.setAdapter(adapter);
        listView.setOnMenuItemClickListener(this);
        refreshDevices();

    }

    /** 各種按鍵功能 **/
    @Override
    public void onClick(View view) {
        // The add icon and the empty-state button both open the add-device screen;
        // onActivityResult reloads the list when that screen returns RESULT_OK.
        switch (view.getId()) {

            case R.id.add_device:
            case R.id.new_dev:
                Intent intent = new Intent(getActivity(), AddDeviceForGoRUNActivity.class);
                // onActivityResult checks only the result code, so request code 0 is not used to
                // tell results apart.
                startActivityForResult(intent, 0);
                break;

            case R.id.delete_device:
                // Skips the call below when the list has no rows, since it is passed row position
                // 0.
                if((listView.getCount() != 0)){
                    listView.k(0);
                }
                break;

            default:
                break;
        }
    }

    /** 取得設備欄位內所有資料 **/
    public List<DeviceInfo> loadDevices() {

        HealthDataRepository database = new HealthDataRepository();
        // Row order in the list follows the order of these records; onMenuItemClick indexes a
        // fresh call to getDevices with a row position, so it relies on both calls returning
        // records in the same order.
        List<DeviceRecord> deviceRecords = database.getDevices(getActivity());
        List<DeviceInfo> devicesInDB = new ArrayList<>();

        // 讀取設備狀況
        for (DeviceRecord r : deviceRecords) {

            // 設備記錄
            System.out.println(">>>设备：" + r.getProductLine());
            try {

                // A details string that is not valid JSON, or lacks serialNumber or
                // firmwareVersion, throws JSONException and drops this record entirely: it gets no
                // row and its loop is not restarted.
                JSONObject details = new JSONObject(r.getDetails());
                String serialNo = details.getString("serialNumber");
                String fwVersion = details.getString("firmwareVersion");
                // The same flag feeds the model lookup below and the last DeviceInfo argument.
                boolean isWear = MelridorUtils.supportsNotification(r);

                // 取的設備型號
                DeviceContract.DeviceModel model = MelridorUtils.parseDeviceType(r.getProductLine(), isWear);

                // 取得設備連線資訊
                this.deviceSession = new DeviceConnector(getActivity(), model);
                // A value of 0xFF (255) sets the seventh DeviceInfo argument to true; any other
                // value, such as 80, sets it to false.
                int data = deviceSession.getMeasuredValue();
                boolean isConnected = deviceSession.isDeviceConnected();

                // The sixth argument is false for every row built here.
                devicesInDB.add(new DeviceInfo(
                        r.getProductLine(),
                        data,
                        isConnected,
                        serialNo,
                        fwVersion,
                        false,
                        (data == 0xFF),
                        isWear
                ));

                // 確認啟動連線監視器
                switch (model) {
                    // For each model with a loop, the state just read is stored and the loop
                    // restarted; stopping first removes the pending post from the old handler so
                    // only the new handler schedules it, and models not listed here get no loop.
                    case MelriDorCare:
                        careConnected = isConnected;
                        stopCareMonitor();
                        startCareMonitor();
                        break;

                    case MelriDorCareX:
                        careXConnected = isConnected;
                        stopCareXMonitor();
                        startCareXMonitor();
                        break;

                    case MelriDorCareXHR:
                        careXHrConnected = isConnected;
                        stopCareXHrMonitor();
                        startCareXHrMonitor();
                        break;

                    case MelriDorCareOne:
                        careOneConnected = isConnected;
                        stopCareOneMonitor();
                        startCareOneMonitor();
                        break;

                    case MelriDorCare2HR:
                        care2HrConnected = isConnected;
                        stopCare2HrMonitor();
                        startCare2HrMonitor();
                        break;

                    case GoWatch820iSupportNotification:
                        watch820iConnected = isConnected;
                        stopWatch820iMonitor();
                        startWatch820iMonitor();
                        break;

                    case GoWatchXPRO:
                        watchXProConnected = isConnected;
                        stopWatchXProMonitor();
                        startWatchXProMonitor();
                        break;

                    case GoWatch110i:
                        watch110iConnected = isConnected;
                        stopWatch110iMonitor();
                        startWatch110iMonitor();
                        break;

                    case GoWatch110iPlus:
                        watch110iPlusConnected = isConnected;
                        stopWatch110iPlusMonitor();
                        startWatch110iPlusMonitor();
                        break;

                    case CareWatch:
                        careWatchConnected = isConnected;
                        stopCareWatchMonitor();
                        startCareWatchMonitor();
                        break;

                    case SpovanPilot:
                        spovanPilotConnected = isConnected;
                        stopSpovanPilotMonitor();
                        startSpovanPilotMonitor();
                        break;
                }

            } catch (JSONException e) {
                // Only the stack trace is printed; the for loop carries on with the next record.
                e.printStackTrace();
            }
        }

        return devicesInDB;
    }

    /** 更新設備 **/
    public void refreshDevices() {
        //將設備清空
        devices.clear();
        // Filling in place keeps the list object given to the adapter in initView; devices must
        // already exist, so this must not run before initView.
        devices.addAll(loadDevices());
        //更新清單
        adapter.notifyDataSetChanged();
        //更新顯示狀態
        updateEmptyState();

    }

    public void updateEmptyState() {
        // Exactly one of the empty-state panel and the list is visible after this method.
        boolean isEmpty = (devices.size() == 0);

        noDeviceView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /** 開啟活動並回傳結果 **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result shows a success toast and reloads the list; every other result code,
        // including a cancel, changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(getContext(), getString(R.string.String_Add_Device_Success), Toast.LENGTH_SHORT).show();
            refreshDevices();
        }
    }

    /** 設定左劃刪除 **/
    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {

            //設定滑動出現的圖示
            SwipeMenuItem deleteItem;

            deleteItem = new SwipeMenuItem(getActivity());
            // Background colour RGB 249, 63, 37.
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
            // The 90 dp width is converted to pixels for the current screen density.
            deleteItem.setWidth(AppUtils.dpToPx(getActivity(), 90.0F));
            deleteItem.setTitle(getString(R.string.String_Medicine_Setting_Delete_Item));
            deleteItem.h(18);
            deleteItem.setTitleColor(Color.WHITE);

            menu.a(deleteItem);
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Show and hide through a fragment transaction do not call onResume or onPause, so
        // reloading and stopping loops happen here too; the null check keeps a show that arrives
        // before initView from refreshing an uncreated list.
        if( devices != null && !hidden )
            refreshDevices();

        else if( hidden )
            stopAllMonitors();
    }

    /**
     * Each stop method checks its handler for null, so stopping a loop that never started does
     * nothing.
     */
    private void stopAllMonitors(){
        stopCareMonitor();
        stopCareXMonitor();
        stopCareXHrMonitor();
        stopCareOneMonitor();
        stopCare2HrMonitor();

        stopWatch820iMonitor();
        stopWatchXProMonitor();
        stopWatch110iMonitor();
        stopWatch110iPlusMonitor();
        stopCareWatchMonitor();

        stopSpovanPilotMonitor();
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

        // Looks up the swiped record by row position in a fresh read of the database, wrapped in a
        // one-element list for the removal calls.
        HealthDataRepository database = new HealthDataRepository();

        ArrayList<DeviceRecord> deviceRecordList = new ArrayList<>();
        deviceRecordList.add(database.getDevices(getContext()).get(position));
        // 設備型號名稱
        String selectProductLine = deviceRecordList.get(0).getProductLine();

        // 取得連線工具
        DeviceConnector connector = new DeviceConnector(getActivity(), MelridorUtils.parseDeviceType(deviceRecordList.get(0).getProductLine(), MelridorUtils.supportsNotification(deviceRecordList.get(0))));
        // 裝置重置
        connector.resetDevice(MelridorUtils.parseDeviceType(deviceRecordList.get(0).getProductLine(), MelridorUtils.supportsNotification(deviceRecordList.get(0))), null);

        // 刪除設備 context, callback
        this.syncManager.removeDevices(getContext(), CloudSyncer.SyncTarget.Database, deviceRecordList, new SyncCallbacks.SyncDoneCallback() {
            @Override
            public void onSuccess() {
                refreshDevices();
            }

            @Override
            public void onError(int whichError, String errorText) {
                // Fail to remove device.
                AppUtils.showErrorToast(whichError, errorText);
            }
        });

        // Cloud removal runs alongside the local one; its success does nothing, while an error
        // shows a toast and also hides the loading indicator.
        this.syncManager.removeDevices(getContext(), CloudSyncer.SyncTarget.Cloud, deviceRecordList, new SyncCallbacks.SyncDoneCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int whichError, String errorText) {

                AppUtils.showErrorToast(whichError, errorText);
                Loading.hide();
            }
        });

        return false;
    }

    // Loop for Care monitor
    private void startCareMonitor() {
        // The no-argument Handler binds to the calling thread's Looper, and the first poll waits
        // pollIntervalMs rather than running at once.
        careHandler = new Handler();
        careHandler.postDelayed(careMonitor, pollIntervalMs);
    }

    /**
     * Removes any pending poll and drops the handler, so the next start always creates a fresh
     * one.
     */
    private void stopCareMonitor() {
        if (careHandler != null)
            careHandler.removeCallbacks(careMonitor);
        careHandler = null;
    }

    // Loop for Care X monitor
    private void startCareXMonitor() {
        // Same steps as startCareMonitor, for this model's own handler and loop.
        careXHandler = new Handler();
        careXHandler.postDelayed(careXMonitor, pollIntervalMs);
    }

    private void stopCareXMonitor() {
        if (careXHandler != null)
            careXHandler.removeCallbacks(careXMonitor);
        careXHandler = null;
    }

    // Loop for Care X - HR
    private void startCareXHrMonitor() {
        // Same steps as the other start methods; each model's handler and loop are independent of
        // the others.
        careXHrHandler = new Handler();
        careXHrHandler.postDelayed(careXHrMonitor, pollIntervalMs);
    }

    private void stopCareXHrMonitor() {
        if (careXHrHandler != null)
            careXHrHandler.removeCallbacks(careXHrMonitor);
        careXHrHandler = null;
    }

    // Loop for Care One
    private void startCareOneMonitor() {
        careOneHandler = new Handler();
        careOneHandler.postDelayed(careOneMonitor, pollIntervalMs);
    }

    private void stopCareOneMonitor() {
        if (careOneHandler != null)
            careOneHandler.removeCallbacks(careOneMonitor);
        careOneHandler = null;
    }

    // Loop for Care 2 - HR
    private void startCare2HrMonitor() {
        // Same steps as the other start methods, using this model's handler and loop.
        care2HrHandler = new Handler();
        care2HrHandler.postDelayed(care2HrMonitor, pollIntervalMs);
    }

    private void stopCare2HrMonitor() {
        if (care2HrHandler != null)
            care2HrHandler.removeCallbacks(care2HrMonitor);
        care2HrHandler = null;
    }

    // Loop for GO 820i monitor
    private void startWatch820iMonitor() {
        // Same steps as the other start methods; the watch loops below follow the same pattern.
        watch820iHandler = new Handler();
        watch820iHandler.postDelayed(watch820iMonitor, pollIntervalMs);
    }

    private void stopWatch820iMonitor() {
        if (watch820iHandler != null)
            watch820iHandler.removeCallbacks(watch820iMonitor);
        watch820iHandler = null;
    }

    // Loop for GO Watch X PRO monitor
    private void startWatchXProMonitor() {
        watchXProHandler = new Handler();
        watchXProHandler.postDelayed(watchXProMonitor, pollIntervalMs);
    }

    private void stopWatchXProMonitor() {
        if (watchXProHandler != null)
            watchXProHandler.removeCallbacks(watchXProMonitor);
        watchXProHandler = null;
    }

    // Loop for GO Watch 110i Monitor
    private void startWatch110iMonitor() {
        watch110iHandler = new Handler();
        watch110iHandler.postDelayed(watch110iMonitor, pollIntervalMs);
    }

    private void stopWatch110iMonitor() {
        if (watch110iHandler != null)
            watch110iHandler.removeCallbacks(watch110iMonitor);
        watch110iHandler = null;
    }

    // Loop for GO Watch 110i Plus Monitor
    private void startWatch110iPlusMonitor() {
        watch110iPlusHandler = new Handler();
        watch110iPlusHandler.postDelayed(watch110iPlusMonitor, pollIntervalMs);
    }

    private void stopWatch110iPlusMonitor() {
        if (watch110iPlusHandler != null)
            watch110iPlusHandler.removeCallbacks(watch110iPlusMonitor);
        watch110iPlusHandler = null;
    }

    // Loop for GO Watch Care Monitor
    private void startCareWatchMonitor() {
        careWatchHandler = new Handler();
        careWatchHandler.postDelayed(careWatchMonitor, pollIntervalMs);
    }

    private void stopCareWatchMonitor() {
        if (careWatchHandler != null)
            careWatchHandler.removeCallbacks(careWatchMonitor);
        careWatchHandler = null;
    }


    // Loop for Spovan Pilot Monitor
    private void startSpovanPilotMonitor() {
        // Same steps as the other start methods for the last model loadDevices can restart.
        spovanPilotHandler = new Handler();
        spovanPilotHandler.postDelayed(spovanPilotMonitor, pollIntervalMs);
    }

    /**
     * Like every stop method, safe to call when the loop was never started, as stopAllMonitors
     * does.
     */
    private void stopSpovanPilotMonitor() {
        if (spovanPilotHandler != null)
            spovanPilotHandler.removeCallbacks(spovanPilotMonitor);
        spovanPilotHandler = null;
    }
}
