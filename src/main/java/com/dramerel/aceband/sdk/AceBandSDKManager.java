/*
 * Acts as the single entry point of the band SDK: a lazily created singleton that turns app calls
 * into band commands, local SQLite queries and server requests, and passes band events on to
 * registered listeners. Command methods build a byte array with BleCommands and hand it to
 * sendCmdToDeivce, which applies the authorization gate and starts a BleCommandTask whose listener
 * reports the outcome. Query methods build second-based local-time windows with Calendar, run the
 * lookup on the BleTask executor and post the Gson JSON back through mHandler. GATT callbacks
 * arrive through BluetoothGattObserver and are forwarded to every DeviceStateListener in the
 * shared list. init must run first, because it sets the context, the listener list and the
 * executors that most other methods use.
 */
package com.dramerel.aceband.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dialog.suota.bluetooth.SpiUpdateUtil;
import com.google.gson.Gson;
import com.dramerel.aceband.ble.bean.BandDeviceBean;
import com.dramerel.aceband.ble.bean.BaseResponse;
import com.dramerel.aceband.ble.bean.GetBandInfoResponse;
import com.dramerel.aceband.ble.bean.QueryDaySleepInfoRecord;
import com.dramerel.aceband.ble.database.entity.DaySleepInfo;
import com.dramerel.aceband.ble.database.entity.DaySportInfo;
import com.dramerel.aceband.ble.database.entity.StepRecord;
import com.dramerel.aceband.ble.database.entity.WeekSleepReport;
import com.dramerel.aceband.ble.database.entity.WeekStepReport;
import com.dramerel.aceband.ble.database.op.HeartRateRecordOp;
import com.dramerel.aceband.ble.database.op.SleepRecordOp;
import com.dramerel.aceband.ble.database.op.StaticHeartReateOp;
import com.dramerel.aceband.ble.database.op.StatisSleepRecordOp;
import com.dramerel.aceband.ble.database.op.StatisStepRecordOp;
import com.dramerel.aceband.ble.database.op.StepRecordOp;
import com.dramerel.aceband.ble.net.HttpUtil;
import com.dramerel.aceband.ble.net.NetWorkReceiver;
import com.dramerel.aceband.ble.net.PrefUtil;
import com.dramerel.aceband.ble.net.pojo.CheckAppIdResult;
import com.dramerel.aceband.ble.net.pub.HttpTaskCallback;
import com.dramerel.aceband.ble.sync.AlarmTask;
import com.dramerel.aceband.ble.sync.BleCommandTask;
import com.dramerel.aceband.ble.sync.BleCommands;
import com.dramerel.aceband.ble.sync.BleTask;
import com.dramerel.aceband.ble.sync.HeartRateSyncTask;
import com.dramerel.aceband.ble.sync.RebootTask;
import com.dramerel.aceband.ble.sync.ScanDeviceTask;
import com.dramerel.aceband.ble.sync.SleepSyncTask;
import com.dramerel.aceband.ble.sync.SportDataSyncTask;
import com.dramerel.aceband.ble.sync.SportSleepSyncTask;
import com.dramerel.aceband.ble.sync.TextRemindTask;
import com.dramerel.aceband.ble.util.AppContextUtil;
import com.dramerel.aceband.ble.util.ConvertUtil;
import com.dramerel.aceband.ble.util.DateTimeUtil;
import com.dramerel.aceband.ble.util.Debug;
import com.dramerel.aceband.ble.util.Keeper;
import com.dramerel.aceband.sdk.service.AceBandSerivceManager;
import com.dramerel.aceband.sdk.service.AceBandService;
import com.dramerel.aceband.sdk.service.BluetoothGattObserver;
import com.dramerel.aceband.sdk.service.ParseBandPushData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * SDK主入口类
 */
public class AceBandSDKManager implements BluetoothGattObserver, DeviceStateListener {
    /**
     * Application context stored by init and null until then, so any method that reads Keeper
     * data, shows a Toast, registers a receiver or binds the service needs init to have run first.
     */
    Context mContext;

    /**
     * 设备状态监听器列表
     */
    private List deviceStateListenerList;
    /**
     * The one shared instance created by getInstance; ParseBandPushData receives it with each
     * notification, so decoded push data can come back through this class's DeviceStateListener
     * methods.
     */
    private static AceBandSDKManager manager;
    /**
     * 同步时与系统当前时间的间隔为30分钟级别
     */
    private final int SYNC_TIME_MARGIN = 30 * 60 * 1000;
    /**
     * 同步全部手环数据15分钟间隔(每个15分钟的00分,15分,30分,45分可以同步数据)
     */
    private final long SYNC_ALLDATA_MARGIN = 15 * 60 * 1000;

    /**
     * Built with the no-argument constructor, so it is tied to the Looper of the thread that first
     * constructs the singleton; constructing it on a thread without a Looper throws. Query
     * results, RSSI changes, disconnects and the OTA scan delay all run on that thread.
     */
    Handler mHandler = new Handler();

    /**
     * Set by the OTA flow when a scanned band's name matches the bound device; scanFinish reports
     * failure only while it is still null.
     */
    BluetoothDevice updateDevice = null;

    private IntentFilter intentFilter;
    /**
     * Flipped by the connect and disConnect callbacks, so it reflects the last event delivered to
     * this class, not a live query of the GATT link.
     */
    private boolean isConnected;
    private String deviceAddress;
    private String deviceName;
    /**
     * The current scan task, or null before any scan and after the OTA scan finishes;
     * startScanDevice replaces it and stopScanDevice stops it.
     */
    ScanDeviceTask scanDeviceTask;

    /**
     * Private so that getInstance hands out the only instance.
     */
    private AceBandSDKManager() {
    }

    /**
     * 获取一个AceBandSdk的实例对象
     */
    public static AceBandSDKManager getInstance() {

        // The class lock is taken on every call, so two threads racing on first use still end up
        // with a single instance.
        synchronized (AceBandSDKManager.class) {
            if (manager == null) {
                manager = new AceBandSDKManager();
            }
        }
        return manager;

    }


    /**
     * 获取步数对应的 总的行程 距离 单位为M,卡路里 单位为KCAL
     *
     * @return 第0个位置为行程距离 单位为米 第1个位置为卡路里 单位千卡
     */
    public static double[] getTotalDistanceAndKcalByStep(int totalSteps) {
        // Height and weight come from the values saved by justSyncUserMsg or syncUserMsgToDevice.
        // When nothing is stored yet, they fall back to 160 and 55.
        float height = (float) PrefUtil.readPreference("pre_user_height", 160.0F);
        float weight = (float) PrefUtil.readPreference("pre_user_WEIGHT", 55.0F);
        // Distance is the step count times the per-step length that ConvertUtil derives from
        // height; for 1000 steps and a step length of s metres it is 1000 × s metres.
        double toalDistance = totalSteps * ConvertUtil.getStepDistanceByHeight(height, 0);
        // Calories are derived from weight and the same distance product as the line above, which
        // is recomputed here rather than reused.
        double totalKca = ConvertUtil.getCaloryByWeightAndDisStance(weight, totalSteps * ConvertUtil.getStepDistanceByHeight(height, 0));
        return new double[]{toalDistance, totalKca};
    }

    /**
     * 注册系统网络通知
     */
    private void regeistReceiver() {
        // 注册网络广播
        NetWorkReceiver netWorkReceiver = new NetWorkReceiver();
        // The receiver is registered on the application context passed to init, so it stays
        // registered for as long as that context lives; each call to init registers one more
        // instance.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(netWorkReceiver, filter);
    }

    /**
     * 下发命令到设备
     *
     * @param bleTaskListener 监听器
     * @param values          命令数组
     */
    final void sendCmdToDeivce(final BleTaskListener bleTaskListener, byte[] values) {
        // Every device command passes this gate first. On refusal the listener's onFailed receives
        // a BaseResponse JSON with code -1005, called synchronously on the caller's thread, and no
        // task is started.
        if (!authorizeVaild()) {
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.code = -1005;
            bleTaskListener.onFailed(new Gson().toJson(baseResponse));
            return;
        }
        // BleCommandTask performs the write and later calls the listener; this method returns
        // right after start, so success arrives asynchronously.
        BleCommandTask bleCommandTask = new BleCommandTask(bleTaskListener, values);
        bleCommandTask.start();
    }

    /**
     * 发送sqllite查询结果和错误回执
     *
     * @param sqlResult
     */
    final void sendSqlResultOnUiThread(final String sqlResult, final BleTaskListener listener) {

        // Posting through mHandler moves the success callback off the executor thread onto the
        // handler's thread. This path only calls onSuccess, so if a query throws before reaching
        // it, the listener is never called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(sqlResult);
            }
        });

    }

    /**
     * 授权验证,本地有授权结果时按其过期时间判断是否需要重新请求网络验证
     */
    public void authorize(String appId, String appKey, String packageName, AuthorizeCallback callback) {
        // The cached CheckAppIdResult is stored as JSON under key_appidresult; an empty string
        // means no earlier result was saved.
        String checkAppResultJson = (String) PrefUtil.readPreference("key_appidresult", "");
        if (!checkAppResultJson.equals("")) {
            Debug.logBle("checkAppresultJson !=null");
            CheckAppIdResult result = new Gson().fromJson(checkAppResultJson, CheckAppIdResult.class);
            Debug.logBle("expire is " + result.expire);
            Debug.logBle("current time is " + DateTimeUtil.getCurrentTimeString());
            // expire and the current time are compared as strings, ignoring case, so the ordering
            // is lexicographic and matches time order only when both strings share one fixed-width
            // layout. When the stored expiry sorts before now, the cached scode and expire go
            // straight to the callback with no network call; otherwise the app id is checked again
            // over HTTP.
            if (result.expire.compareToIgnoreCase(DateTimeUtil.getCurrentTimeString()) < 0) {
                Debug.logBle("\u4e0d\u7528\u518d\u6b21\u8bf7\u6c42\u7f51\u7edc\u9a8c\u8bc1");
                callback.onComplete(result.scode, result.expire);
            } else {
                HttpUtil.checkAppid(appId, appKey, packageName, callback);
            }
        } else {
            Debug.logBle("checkAppresultJson is null nedd requestnet ");
            // With no cached result, HttpUtil.checkAppid is the only source of an answer and
            // receives the caller's callback directly.
            HttpUtil.checkAppid(appId, appKey, packageName, callback);
        }
    }

    /**
     * 判断授权是否有效
     */
    public boolean authorizeVaild() {
        // A stored result is still parsed. Malformed JSON makes Gson throw here, and a result with
        // no expire value throws NullPointerException. Either exception propagates out of every
        // command method that calls this gate.
        String checkAppResultJson = (String) PrefUtil.readPreference("key_appidresult", "");
        if (!TextUtils.isEmpty(checkAppResultJson)) {
            Debug.logBle("checkAppresultJson--->" + checkAppResultJson);
            if (new Gson().fromJson(checkAppResultJson, CheckAppIdResult.class).expire.compareToIgnoreCase(DateTimeUtil.getCurrentTimeString()) < 0) {
            }
        }
        // 目前始终视为已授权
        return true;
    }

    /**
     * 设置自动测量心率
     */
    public void autoTestHeartRate(BleTaskListener bleTaskListener, boolean isOpen, int startHour, int startMinute, int endHour, int endMinute) {
        // The on flag and the start and end hour and minute go into one command; the time values
        // are not range-checked here, so the builder decides what is valid.
        byte[] idBytes = BleCommands.buildRemindSettings(isOpen, startHour, startMinute, endHour, endMinute);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * Left empty: listeners learn of a connection from bandOnServicesDiscovered, not from this
     * callback.
     */
    @Override
    public void bandConnected() {

    }

    @Override
    public void bandDisConnect() {


        // The GATT callback thread hands off to mHandler, so listeners receive disConnect on the
        // handler's thread; the argument they get is the bound device name stored by Keeper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {


                disConnect(Keeper.getBindDeviceName(mContext));

            }
        });
    }

    /**
     * 关闭蓝牙开关
     */
    public void closeBluetooth() {
        // A null default adapter means the device has no Bluetooth hardware, and the Toast needs
        // mContext from init. disable() only requests the change and returns before the adapter is
        // actually off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(mContext, "This machine is not found bluetooth hardware or drivers", Toast.LENGTH_SHORT).show();
        } else {
            bluetoothAdapter.disable();
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void bandOnServicesDiscovered(BluetoothGatt gatt, int status) {

        // Listeners are told of the connection only 2000 ms after service discovery, on the
        // handler's thread. The time-calibration command is queued after that notification, and
        // only when PrefUtil says a check is due.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect(Keeper.getBindDeviceName(mContext));
                // 需要时校准手环时间
                if (PrefUtil.isNeedCheckDeviceTime()) {

                    // The calibration listener has empty bodies, so the outcome of the automatic
                    // time sync is not reported anywhere.
                    Debug.logBle("AceBandSdk自动校准手环时间");
                    setSystemTimeToDevice((BleTaskListener) new BleTaskListener() {
                        @Override
                        public void onSuccess(String value) {

                        }

                        @Override
                        public void onFailed(String errorMsg) {

                        }
                    });
                }
            }
        }, 2000);


    }

    /**
     * Read results are ignored; incoming band data is handled only in bandOnCharacteristicChange.
     */
    @Override
    public void bandOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void bandOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void bandOnCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // A null value is dropped, so the parser only sees actual payloads. It receives mHandler
        // and the singleton together with the bytes.
        byte[] value = characteristic.getValue();
        if (value != null) {
            ParseBandPushData.parseData(mHandler, value, manager);
        }
    }

    @Override
    public void bandOnReadRemoteRssi(final int rssi, int status) {

        // rssiChange is posted so listeners receive the reading on the handler's thread, in the
        // same way as the disconnect event.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                rssiChange(rssi);
            }
        });


    }

    /**
     * 绑定设备并连接服务
     */
    public void bindDevice(String address, String name) {

        // Records the address and name and asks the service manager to bind. Unlike the
        // three-argument overload, it does not save the binding through Keeper or re-create the
        // executors.
        deviceAddress = address;
        deviceName = name;
        AceBandSerivceManager.getInstance().bindDevice(mContext, address, name);
    }


    /**
     * SDK内部已判断绑定设备和连接服务
     *
     * @param address
     * @param name
     * @param callback
     */
    public void bindDevice(String address, String name, BindOrUnBindDeviceCallback callback) {
        // 需要初始化线程池
        BleTask.initExecutors();
        // Executors are initialised just above because unBindDevice shuts them down. Saving the
        // binding before the service bind means the later Keeper.getDevId call, and the name
        // lookup in bandOnServicesDiscovered, see this device.
        Keeper.saveBindDevice(mContext, address, name);
        deviceAddress = address;
        deviceName = name;
        AceBandSerivceManager.getInstance().bindDevice(mContext, address, name);
        callback.onComplete(Keeper.getDevId(mContext));


    }

    /**
     * 烧录序列号
     */
    public void burnSerialNumber(final BleTaskListener bleTaskListener, String serialNumber) {

        byte[] idBytes = BleCommands.buildTimeSync();
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 清除用户的所有数据<br/>
     * 包括步数，睡眠，心率
     */
    public void cleanUserAllData() {

        // All four deletions use the stored u_id. The steps run one after another with no
        // transaction here, so a failure part way through leaves the earlier tables already
        // cleared.
        String uid = (String) PrefUtil.readPreference("u_id", "");
        StepRecordOp.deleteRecordByUid(uid);
        SleepRecordOp.deleteRecordByUid(uid);
        HeartRateRecordOp.deleteRecordByUid(uid);
        StaticHeartReateOp.deleteRecordByUid(uid);
    }

    /**
     * 关闭心率检测
     */
    public void closeHeartrateTest(final BleTaskListener bleTaskListener) {
        byte[] idBytes = BleCommands.buildQueryCommand();
        sendCmdToDeivce(bleTaskListener, idBytes);
    }


    @Override
    public void connect(String mac_address) {
        // 连接成功
        isConnected = true;
        // The flag is set before listeners are notified, so a listener that calls isConnected()
        // inside its callback already sees true.
        try {
            // An exception from a listener, or a null list before init, is caught only after the
            // loop has stopped, so later listeners miss that event. Adding or removing a listener
            // from inside a callback makes the ArrayList iterator throw
            // ConcurrentModificationException, which lands in the same catch.
            Iterator iterator = deviceStateListenerList.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener deviceStateListener = (DeviceStateListener) iterator.next();
                deviceStateListener.connect(mac_address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定服务以连接已绑定的设备
     */
    public void connectBindDevice() {
        // Binds the service without passing an address or name, unlike connectDevice and the
        // bindDevice overloads.
        AceBandSerivceManager.getInstance().bindService(mContext);
    }

    /**
     * @param address
     */
    public void connectDevice(String address, String name) {
        // Same steps as the two-argument bindDevice: records the address and name and binds, with
        // nothing saved through Keeper.
        deviceAddress = address;
        deviceName = name;
        AceBandSerivceManager.getInstance().bindDevice(mContext, address, name);
    }

    /**
     * 删除绑定设备今天的记录
     */
    public void deleteBindDevidTodayRecord(String bindUserId) {
        // Clears today's rows for the given id from the raw sleep, step and heart-rate tables and
        // from the two statistics tables. Unlike cleanUserAllData, it does not touch the static
        // heart-rate table.
        SleepRecordOp.deleteTodayRecord(bindUserId);
        StepRecordOp.deleteTodayRecord(bindUserId);
        HeartRateRecordOp.deleteTodayRecord(bindUserId);
        StatisSleepRecordOp.deleteTodayRecord(bindUserId);
        StatisStepRecordOp.deleteTodayRecord(bindUserId);
    }

    @Override
    public void deviceFindPhone() {
        try {
            // Same fan-out as connect: if one listener throws, the remaining listeners do not
            // receive this find-phone event.
            Iterator iterator = deviceStateListenerList.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener deviceStateListener = (DeviceStateListener) iterator.next();
                deviceStateListener.deviceFindPhone();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disConnect(String mac_address) {
        // Cleared before the fan-out, mirroring connect, so listeners already see false during
        // their callback.
        isConnected = false;
        try {
            Iterator iterator = deviceStateListenerList.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener deviceStateListener = (DeviceStateListener) iterator.next();
                deviceStateListener.disConnect(mac_address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 断开设备连接
     */
    public void disConnectDevice() {

        try {

            // Disconnect, close, then unbind, in that order. The service is fetched again for each
            // call, and an exception at any step, such as a null service, skips the steps after
            // it.
            AceBandSerivceManager.getInstance().getAceBandService().disconnect();
            AceBandSerivceManager.getInstance().getAceBandService().close();
            AceBandSerivceManager.getInstance().unBindService();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 进入或者结束拍照模式<br/>
     * 传递true:进入模式,false:结束模式
     */
    public void enterPhotoMode(BleTaskListener bleTaskListener, boolean is_enter) {

        // The same builder call covers both directions: true enters the mode and false leaves it.
        byte[] idBytes = BleCommands.buildEnableCommand(is_enter);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 让SDK执行一个RUNNABLE TASK 。
     * 可以用来执行sqllite查询。sql 操作的耗时操作.
     *
     * @param runnable runbale task
     */
    public void excuteRunnalbeTask(Runnable runnable) {
        // Runs the task on the BleTask executor instead of the caller's thread. unBindDevice shuts
        // those executors down, so work submitted after an unbind depends on init or the callback
        // form of bindDevice having re-created them.
        BleTask.runOnExecutor(runnable);
    }


    /**
     * 查找设备
     *
     * @param vSeconds 声音持续时间
     */
    public void findDevice(final BleTaskListener bleTaskListener, int vSeconds) {

        // vSeconds goes into the command unchanged as the length of the sound.
        byte[] idBytes = BleCommands.buildDayRequest(vSeconds);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 获取电池电量
     */
    public void getBatteryPower(final BleTaskListener bleTaskListener) {

        // The reply to this request arrives through the listener. Battery levels the band pushes
        // on its own arrive separately through pushBatteryPower.
        byte[] idBytes = BleCommands.buildAckCommand();
        sendCmdToDeivce(bleTaskListener, idBytes);

    }

    /**
     * 根据当前时间获取相应日期的睡眠资料
     *
     * @param dateTimeInMillis 日期
     * @param preDayStartHour  前一天的统计开始小时
     * @param dayEndHour       当天的统计结束小时
     * @param bleTaskListener
     */
    public void getDaySleepInfo(final long dateTimeInMillis, final int preDayStartHour, final int dayEndHour, final BleTaskListener bleTaskListener) {


        Runnable getDaySleepInfoTaskTask = new Runnable() {

            @Override
            public void run() {
                String sqlResult = null;

                String bindUserId = (String) PrefUtil.readPreference("u_id", "");

                // Example: for day D with preDayStartHour 20 and dayEndHour 10, startTime is D
                // 00:00:00, endTime is D 10:00:00, noonStartTime is D 12:00:00 and preDayStartTime
                // is (D-1) 20:00:00, all as local-time seconds. Milliseconds from dateTimeInMillis
                // are never reset, but integer division by 1000 drops them.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(dateTimeInMillis);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int startTime = (int) (calendar.getTimeInMillis() / 1000);

                // Minute and second are already zero, so only the hour moves, and endTime and
                // noonStartTime fall on the same day as startTime.
                calendar.set(Calendar.HOUR_OF_DAY, dayEndHour);
                int endTime = (int) (calendar.getTimeInMillis() / 1000);

                calendar.set(Calendar.HOUR_OF_DAY, 12);
                int noonStartTime = (int) (calendar.getTimeInMillis() / 1000);
                // 前1天的MIN
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                // Stepping back one calendar day before setting the hour keeps month and year
                // boundaries correct; for example, the 1st of a month gives the last day of the
                // previous month.
                calendar.set(Calendar.HOUR_OF_DAY, preDayStartHour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int preDayStartTime = (int) (calendar.getTimeInMillis() / 1000);
                // SleepRecordOp receives the previous-day start, the end, noon and midnight
                // bounds. The average heart rate is then queried over the begin and end times the
                // sleep result reports, not over the requested window.
                DaySleepInfo result = SleepRecordOp.getDaySleepInfo(bindUserId, preDayStartTime, endTime, noonStartTime, startTime);
                result.setAvgHeartRate(HeartRateRecordOp.querySleepAvgHearate(bindUserId, result.getRecordBeginTime(), result.getRecordEndTime()));
                Gson gson = new Gson();
                sqlResult = gson.toJson(result);

                sendSqlResultOnUiThread(sqlResult, bleTaskListener);
            }
        };

        BleTask.runOnExecutor(getDaySleepInfoTaskTask);

    }

    /**
     * 根据当前时间获取相应日期的睡眠资料(前一天17点到当日17点)
     *
     * @param dateTimeInMillis 日期
     * @param bleTaskListener
     */
    public void getDaySleepInfo(final long dateTimeInMillis, final BleTaskListener bleTaskListener) {


        Runnable getDaySleepInfoTaskTask = new Runnable() {

            @Override
            public void run() {
                String sqlResult = null;

                String bindUserId = (String) PrefUtil.readPreference("u_id", "");
                // 当日0点到当日17点
                Calendar calendar = Calendar.getInstance();
                // Same windowing as the overload that takes hours, with both hours fixed at 17.
                // For day D the search spans (D-1) 17:00:00 to D 17:00:00, with noon and midnight
                // of D as the inner bounds.
                calendar.setTimeInMillis(dateTimeInMillis);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int startTime = (int) (calendar.getTimeInMillis() / 1000);

                calendar.set(Calendar.HOUR_OF_DAY, 17);
                int endTime = (int) (calendar.getTimeInMillis() / 1000);

                calendar.set(Calendar.HOUR_OF_DAY, 12);
                int noonStartTime = (int) (calendar.getTimeInMillis() / 1000);
                // 前1天的MIN
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.HOUR_OF_DAY, 17);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int preDayStartTime = (int) (calendar.getTimeInMillis() / 1000);
                calendar.set(Calendar.HOUR_OF_DAY, 17);

                DaySleepInfo result = SleepRecordOp.getDaySleepInfo(bindUserId, preDayStartTime, endTime, noonStartTime, startTime);
                result.setAvgHeartRate(HeartRateRecordOp.querySleepAvgHearate(bindUserId, result.getRecordBeginTime(), result.getRecordEndTime()));
                Gson gson = new Gson();
                sqlResult = gson.toJson(result);

                sendSqlResultOnUiThread(sqlResult, bleTaskListener);
            }
        };

        BleTask.runOnExecutor(getDaySleepInfoTaskTask);

    }

    /**
     * 根据当前时间获取相应日期的睡眠资料 <br/>
     * 增加了日详情的睡眠分段数据
     *
     * @param dateTimeInMillis
     * @param bleTaskListener
     */
    public void getDaySleepInfoAndDaySleepRecord(final long dateTimeInMillis, final BleTaskListener bleTaskListener) {

        Runnable getDaySleepInfoTaskTask = new Runnable() {

            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(dateTimeInMillis);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int startTime = (int) (calendar.getTimeInMillis() / 1000);

                // Minute and second are set again here, although they were already zeroed above;
                // the resulting endTime is D 17:00:00 as in getDaySleepInfo.
                calendar.set(Calendar.HOUR_OF_DAY, 17);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int endTime = (int) (calendar.getTimeInMillis() / 1000);

                calendar.set(Calendar.HOUR_OF_DAY, 12);

                int noonStartTime = (int) (calendar.getTimeInMillis() / 1000);
                // 前1天的MIN
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.HOUR_OF_DAY, 17);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int preDayStartTime = (int) (calendar.getTimeInMillis() / 1000);

                Log.v("getDaySleepInfoRec", "startts:" + preDayStartTime + "  endts:" + endTime + " noonStartTime:" + noonStartTime);
                String bindUserId = (String) PrefUtil.readPreference("u_id", "");

                // The op returns an untyped pair: index 0 holds the DaySleepInfo and index 1 the
                // list of sleep segment records. The casts below throw ClassCastException if that
                // layout changes.
                Object[] result = SleepRecordOp.getDaySleepInfoAndDaySleepRecord(bindUserId, preDayStartTime, endTime, noonStartTime, startTime);

                DaySleepInfo sleepInfo = (DaySleepInfo) result[0];
                List sleepRecords = (List) result[1];
                sleepInfo.setAvgHeartRate(HeartRateRecordOp.querySleepAvgHearate(bindUserId, sleepInfo.getRecordBeginTime(), sleepInfo.getRecordEndTime()));
                Gson gson = new Gson();
                // Both parts are wrapped in one QueryDaySleepInfoRecord, so the listener receives
                // a single JSON object holding the day summary and its segments.
                QueryDaySleepInfoRecord sleepInfoRecord = new QueryDaySleepInfoRecord();
                sleepInfoRecord.daySleepInfo = sleepInfo;
                sleepInfoRecord.sleepRecords = sleepRecords;
                String sqlResult = gson.toJson(sleepInfoRecord);
                sendSqlResultOnUiThread(sqlResult, bleTaskListener);

            }
        };


        BleTask.runOnExecutor(getDaySleepInfoTaskTask);

    }


    /**
     * 获取某天的运动统计数据
     *
     * @param dateTimeInMillis
     * @param listener
     */
    public void getDaySportInfo(final long dateTimeInMillis, final BleTaskListener listener) {

        Runnable getDaySportInfTask = new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {


                String bindUserId = (String) PrefUtil.readPreference("u_id", "");

                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(dateTimeInMillis);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int startTime = (int) (calendar.getTimeInMillis() / 1000);
                // Steps are loaded for the calendar day starting at local midnight, while the
                // sleep total below uses the 17:00-to-17:00 window, so the two figures cover
                // different spans.
                List<StepRecord> stepRecords = StepRecordOp.loadDateStepRecordsByUid(bindUserId, startTime);

                // 计算睡眠

                calendar.setTimeInMillis(dateTimeInMillis);
                // The calendar was reset to the original instant on the line above, so the 17:00
                // end is taken on the requested day.
                calendar.set(Calendar.HOUR_OF_DAY, 17);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int endTime = (int) (calendar.getTimeInMillis() / 1000);

                calendar.set(Calendar.HOUR_OF_DAY, 12);
                int noonStartTime = (int) (calendar.getTimeInMillis() / 1000);
                // 前1天的MIN
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.HOUR_OF_DAY, 17);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int preDayStartTime = (int) (calendar.getTimeInMillis() / 1000);

                DaySleepInfo result = SleepRecordOp.getDaySleepInfo(bindUserId, preDayStartTime, endTime, noonStartTime, startTime);
                DaySportInfo daySportInfo = new DaySportInfo();

                // Only deep and light durations are summed into the total sleep minutes.
                daySportInfo.totalSleepTimeInMinutes = result.getDeepDuration() + result.getLightDuration();


                // Steps are summed in an int, which stays exact for any realistic daily count.
                int totalSteps = 0;
                for (StepRecord step : stepRecords) {
                    totalSteps += step.getStep();
                }

                daySportInfo.totalSteps = totalSteps;
                Gson gson = new Gson();
                String sqlResult = gson.toJson(daySportInfo);
                sendSqlResultOnUiThread(sqlResult, listener);

            }
        };
        BleTask.runOnExecutor(getDaySportInfTask);
    }

    /**
     * 获取设备imei
     *
     * @param bleTaskListener
     */
    public void getDeviceImei(final BleTaskListener bleTaskListener) {

        byte[] cmdArray = BleCommands.buildCancelCommand();
        sendCmdToDeivce(bleTaskListener, cmdArray);


    }

    /**
     * 获取设备基本信息
     *
     * @param bleTaskListener
     */
    public void getDeviceInfo(final BleTaskListener bleTaskListener) {
        sendCmdToDeivce(bleTaskListener, BleCommands.buildStopCommand());

    }

    public void getDeviceRssi() {

        try {
            // The reading comes back later through bandOnReadRemoteRssi and then rssiChange on the
            // handler. Exceptions, such as a null service, are only printed.
            AceBandSerivceManager.getInstance().getAceBandService().readRssi();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 通过设备的内部事件戳 查询该时间内的心率记录
     */
    public void getHeartRateDataByTime(final long dateTimeInMillis, final int startTime, final int endTime, final BleTaskListener listener) {
        Runnable getHeartRateDataByTimeTask = new Runnable() {

            @Override
            public void run() {

                String bindUserId = (String) PrefUtil.readPreference("u_id", "");
                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(dateTimeInMillis);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                // Only the local midnight of dateTimeInMillis is computed here; startTime and
                // endTime are passed through unchanged alongside that day start.
                int dayTimeStartTime = (int) (calendar.getTimeInMillis() / 1000);

                List queryHeartRateResult = HeartRateRecordOp.loadHeartRateRecordsByUidAndTime(bindUserId, dayTimeStartTime, startTime, endTime);
                Gson gson = new Gson();
                String sqlResult = gson.toJson(queryHeartRateResult);
                sendSqlResultOnUiThread(sqlResult, listener);

            }
        };

        BleTask.runOnExecutor(getHeartRateDataByTimeTask);

    }

    /**
     * 获取最新的运动信息<br/>
     */
    public void getNewSportMsg(final BleTaskListener bleTaskListener) {

        byte[] idBytes = BleCommands.buildStatusQuery();
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 获取当前周的日期(周一到周日)的睡眠信息<br/>
     * 这个为本地数据 通过查询本地的sqllite数据库获取该资料,本函数只是访问数据库
     *
     * @param bleTaskListener
     */
    public void getNowWeekSleepReport(final BleTaskListener bleTaskListener) {

        Runnable getNowWeekSleepReportTask = new Runnable() {

            @Override
            public void run() {

                String bindUserId = (String) PrefUtil.readPreference("u_id", "");
                // The week bounds are worked out inside SleepRecordOp; this method only supplies
                // the stored u_id and serialises the report.
                WeekSleepReport weekSleepReport = SleepRecordOp.getWeekSeepReport(bindUserId);

                Gson gson = new Gson();
                String sqlResult = gson.toJson(weekSleepReport);
                sendSqlResultOnUiThread(sqlResult, bleTaskListener);

            }
        };

        BleTask.runOnExecutor(getNowWeekSleepReportTask);
    }

    /**
     * 获取当前周的日期(周一到周日)的步数,卡路里,距离 信息<br/>
     * 这个为本地数据 通过查询本地的sqllite数据库获取该资料,本函数只是访问数据库
     */
    public void getNowWeekStepReport(final BleTaskListener bleTaskListener) {

        Runnable getNowWeekStepReportTask = new Runnable() {

            @Override
            public void run() {
                String bindUserId = (String) PrefUtil.readPreference("u_id", "");
                // As with the sleep report, StepRecordOp builds the whole week from the stored
                // u_id; this method only moves the work off the caller's thread.
                WeekStepReport weekStepReport = StepRecordOp.getWeekStepReport(bindUserId);
                Gson gson = new Gson();
                String weekReportStr = gson.toJson(weekStepReport);
                sendSqlResultOnUiThread(weekReportStr, bleTaskListener);

            }
        };

        BleTask.runOnExecutor(getNowWeekStepReportTask);
    }

    /**
     * 获取服务器上有数据的日期集
     *
     * @param bindUserId 绑定的用户Id
     */
    public void getServerHasDataDate(String bindUserId, final HttpTaskCallback httpTaskCallback) {

        // The caller's id is passed straight through, unlike most queries here, which read u_id
        // from preferences. The callback is invoked by HttpUtil and is not posted to mHandler by
        // this class.
        HttpUtil.getServerHasDataDate(bindUserId, httpTaskCallback);
    }

    /**
     * 获取某个时间戳范围内的睡眠资料
     *
     * @param startDateTimeInMills
     * @param endDateTimeInMills
     * @param listener
     */
    public void getSleepDataByTime(final long startDateTimeInMills, final long endDateTimeInMills, final BleTaskListener listener) {

        Runnable getSleepDataByTimeTask = new Runnable() {

            @Override
            public void run() {

                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(startDateTimeInMills);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                // The start is floored to local midnight but the end is used exactly, in seconds.
                // Example: a start of D 15:30 and an end of D+1 08:00 query from D 00:00:00 to D+1
                // 08:00:00.
                int dayTimeStartTime = (int) (calendar.getTimeInMillis() / 1000);

                int startTime = dayTimeStartTime;
                int endTime = (int) (endDateTimeInMills / 1000);

                String bindUserId = (String) PrefUtil.readPreference("u_id", "");
                Log.v("queryTime", "startTime is " + startTime + "    endTime is " + endTime);
                List result = SleepRecordOp.loadSleepRecordsByUidAndTime(bindUserId, startTime, endTime);
                Gson gson = new Gson();
                String sqlResult = gson.toJson(result);
                sendSqlResultOnUiThread(sqlResult, listener);
            }
        };

        BleTask.runOnExecutor(getSleepDataByTimeTask);
    }

    /**
     * 获取某个时间范围内的统计睡眠资料
     *
     * @param bleTaskListener
     */
    public void getStaticSleepData(final long startTime, final long endTime, final BleTaskListener bleTaskListener) {
        Runnable getDaySleepInfoTaskTask = new Runnable() {

            @Override
            public void run() {
                String sqlResult = null;
                String bindUserId = (String) PrefUtil.readPreference("u_id", "");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startTime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                // Both bounds are floored to midnight, so despite their names these are second
                // timestamps. A range that starts and ends on the same day gives equal bounds, and
                // whether that day is included depends on how StatisSleepRecordOp compares them.
                int startHour = (int) (calendar.getTimeInMillis() / 1000);

                calendar.setTimeInMillis(endTime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                int endHour = (int) (calendar.getTimeInMillis() / 1000);

                List statisticsData = StatisSleepRecordOp.loadSleepRecordsByUidAndTime(bindUserId, startHour, endHour);

                Gson gson = new Gson();
                sqlResult = gson.toJson(statisticsData);
                sendSqlResultOnUiThread(sqlResult, bleTaskListener);

            }
        };

        BleTask.runOnExecutor(getDaySleepInfoTaskTask);


    }

    public void getSportDataByTime(final long startDateTimeInMills, final long endDateTimeInMills, final BleTaskListener listener) {

        Runnable getPulseDataByTimeTask = new Runnable() {

            @Override
            public void run() {


                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(startDateTimeInMills);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                // Same bounds as getSleepDataByTime: the start is floored to local midnight and
                // the end is kept exact, applied here to the raw step records.
                int dayTimeStartTime = (int) (calendar.getTimeInMillis() / 1000);

                int startTime = dayTimeStartTime;
                int endTime = (int) (endDateTimeInMills / 1000);

                String bindUserId = (String) PrefUtil.readPreference("u_id", "");
                Log.v("queryTime", "startTime is " + startTime + "    endTime is " + endTime);
                List result = StepRecordOp.loadStepRecordsByUidAndTime(bindUserId, startTime, endTime);
                Gson gson = new Gson();
                String sqlResult = gson.toJson(result);
                sendSqlResultOnUiThread(sqlResult, listener);
            }
        };

        BleTask.runOnExecutor(getPulseDataByTimeTask);

    }

    /**
     * 获取某个时间戳对应的统计运动资料
     *
     * @param bleTaskListener
     */
    public void getStaticSportData(final long startTime, final long endTime, final BleTaskListener bleTaskListener) {
        Runnable getSportSummyDaysDataByTimeTask = new Runnable() {
            @Override
            public void run() {
                String sqlResult = null;
                String bindUserId = (String) PrefUtil.readPreference("u_id", "");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startTime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                // Same midnight flooring of both ends as getStaticSleepData, applied to the step
                // statistics table.
                int startHour = (int) (calendar.getTimeInMillis() / 1000);

                calendar.setTimeInMillis(endTime);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                int endHour = (int) (calendar.getTimeInMillis() / 1000);

                List statisticsData = StatisStepRecordOp.loadStepRecordsByUidAndTime(bindUserId, startHour, endHour);

                Gson gson = new Gson();
                sqlResult = gson.toJson(statisticsData);
                sendSqlResultOnUiThread(sqlResult, bleTaskListener);
            }
        };

        BleTask.runOnExecutor(getSportSummyDaysDataByTimeTask);


    }

    public Context getmContext() {
        return mContext;
    }

    public Handler getmHandler() {
        return mHandler;
    }

    /**
     * 初始化SDK<br/>
     * 和应用的程序的生命周期一致<br/>
     * 建议把本函数在{@link Application#onCreate()}下调用
     *
     * @param context
     */
    public void init(Application context) {

        // mContext is assigned first because regeistReceiver and openBluetoothIfIsClose, called
        // below, read it.
        mContext = context;

        AppContextUtil.init(context);
        BleTask.initExecutors();
        // The listener list exists only once init has run, so calling registerDeviceStateListener
        // earlier throws NullPointerException.
        deviceStateListenerList = new ArrayList();
        regeistReceiver();
        // 主动打开蓝牙
        openBluetoothIfIsClose();
    }

    public boolean isHasBindDevice() {
        // True when Keeper returns a non-empty stored MAC address for the bound device.
        return !Keeper.getBindDeviceMacAddress(mContext).equals("");
    }

    /**
     * 扫描设备是否正在运行
     *
     * @return
     */
    public boolean isScanning() {
        // Returns false before any scan and after the OTA scan has nulled the field; otherwise it
        // asks the task itself, so a stopped task still answers for itself.
        return scanDeviceTask == null ? false : scanDeviceTask.isRunning();
    }

    /**
     * 同步用户信息到设备
     *
     * @param bleTaskListener
     * @param sex
     * @param age
     * @param height
     * @param weight
     * @param stride
     * @param userId
     */
    public void justSyncUserMsg(final BleTaskListener bleTaskListener, int sex, int age,
                                float height,
                                float weight,
                                int stride,
                                String userId) {

        // The user id, height and weight are saved before the command is sent, so they persist
        // even if the device write fails. Later queries use this u_id, and the distance and
        // calorie conversion uses the height and weight.
        PrefUtil.writePreference("u_id", userId);
        PrefUtil.writePreference("pre_user_height", height);
        PrefUtil.writePreference("pre_user_WEIGHT", weight);
        // Sex, age and stride go only into the device command; they are not stored in preferences.
        byte[] cmdArray = BleCommands.buildUserInfo(sex, age, height, weight, stride, userId);
        sendCmdToDeivce(bleTaskListener, cmdArray);

    }

    public void onDestory() {

        try {
            // 自动销毁时候,不需要重新连接服务
            AceBandService.setAutoReConnect(false);
            // Auto-reconnect is switched off before the link is torn down, and the listener list
            // is emptied last. The singleton, executors and network receiver stay alive.
            disConnectDevice();
            deviceStateListenerList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开蓝牙开关<br/>
     * 该函数不建议SDK使用者使用,主要是SDK内部使用
     */
    public void openBluetoothIfIsClose() {
        //<uses-permission android:name="android.permission.BLUETOOTH"/>
        //<uses-permission android:name="android.permission.BLUETOOTH_ADMIN"/>

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Same missing-adapter Toast as closeBluetooth. enable() only starts turning the
            // adapter on and returns before it is ready, and it needs the BLUETOOTH_ADMIN
            // permission listed above.
            Toast.makeText(mContext, "This machine is not found bluetooth hardware or drivers", Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * 打开心率检测<br/>
     * 先去查询设备是否佩戴,如果佩戴,再发送打开心率检测命令<br/>
     *
     * @param seconds 打开时间,单位为秒
     */
    public void openHeartrateTest(final BleTaskListener bleTaskListener, final int seconds) {

        // The device-info query is sent first, and its wear field decides what happens next. A
        // value of 0 gives the caller onFailed carrying a BaseResponse with code 0. Any other
        // value sends the start command with seconds, using the caller's listener, so that result
        // reaches the caller directly.
        byte[] cmdArray = BleCommands.buildStopCommand();
        sendCmdToDeivce((BleTaskListener) new BleTaskListener() {
            @Override
            public void onSuccess(String value) {
                BaseResponse baseResponse = new BaseResponse();
                if (new Gson().fromJson(value, GetBandInfoResponse.class).wear == 0) {
                    baseResponse.code = 0;
                    String json = new Gson().toJson(baseResponse);
                    bleTaskListener.onFailed(json);
                } else {
                    byte[] cmdArray = BleCommands.buildStartTimeRequest(seconds);
                    sendCmdToDeivce(bleTaskListener, cmdArray);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                bleTaskListener.onFailed(errorMsg);
            }
        }, cmdArray);


    }

    /**
     * 打开或这关闭点亮手环开关<br/>
     *
     * @param is_open
     * @param bleTaskListener
     */
    public void openOrCloseHandLight(BleTaskListener bleTaskListener, boolean is_open) {
        // is_open is passed into a single toggle command that covers both on and off.
        byte[] idBytes = BleCommands.buildFeatureToggle(is_open);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    public void openUVBTest(BleTaskListener bleTaskListener) {
        // Sends a parameterless one-byte command built by buildSimpleCommand through the usual
        // gate and task.
        byte[] idBytes = BleCommands.buildSimpleCommand((byte) 0x21);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    @Override
    public void pushBatteryPower(int powerValue) {
        try {
            // Battery levels reach each listener in registration order; if one throws, the rest
            // miss that reading.
            Iterator iterator = deviceStateListenerList.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener deviceStateListener = (DeviceStateListener) iterator.next();
                deviceStateListener.pushBatteryPower(powerValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pushHeartRateData(String msg) {
        try {
            // Heart-rate messages arrive as strings already formatted by the push parser and are
            // forwarded unchanged to each listener.
            Iterator iterator = deviceStateListenerList.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener deviceStateListener = (DeviceStateListener) iterator.next();
                deviceStateListener.pushHeartRateData(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void pushSportData(String msg) {
        try {
            // Sport messages are forwarded unchanged, with the same stop-on-exception behaviour as
            // the other fan-outs.
            Iterator iterator = deviceStateListenerList.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener deviceStateListener = (DeviceStateListener) iterator.next();
                deviceStateListener.pushSportData(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询设备是否充电
     */
    public void queryDeviceIsCharge(final BleTaskListener bleTaskListener) {

        byte[] idBytes = BleCommands.buildTimeSync();
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 设备重启
     */
    public void rebootDevice() {
        // The reboot runs as its own task with an empty payload and no listener, so the caller
        // gets no success or failure report, and the authorizeVaild gate is not applied.
        RebootTask rebootTask = new RebootTask(new byte[]{});
        rebootTask.start();

    }

    /**
     * 注册设备状态监听器
     *
     * @param deviceStateListener 设备状态监听器
     */
    public void registerDeviceStateListener(DeviceStateListener deviceStateListener) {
        // The ArrayList allows duplicates, so registering the same listener twice delivers each
        // event to it twice.
        deviceStateListenerList.add(deviceStateListener);
    }

    /**
     * 重置设备<br/>
     * 会清除手环里的所有数据<br/>
     * 手环恢复出厂状态
     */
    public void resetDevice(final BleTaskListener bleTaskListener) {

        // Two commands run in sequence: the handshake first, and only after it succeeds, the
        // time-sync command with the caller's listener. A failure at the first step goes to the
        // caller, and the second command is never sent.
        byte[] cmdArray = BleCommands.buildHandshake();
        sendCmdToDeivce(new BleTaskListener() {
            @Override
            public void onSuccess(String value) {
                byte[] idBytes = BleCommands.buildTimeSync();
                sendCmdToDeivce(bleTaskListener, idBytes);

            }

            @Override
            public void onFailed(String errorMsg) {
                bleTaskListener.onFailed(errorMsg);
            }
        }, cmdArray);
    }

    @Override
    public void rssiChange(int rssi) {
        try {
            // RSSI values are posted here from bandOnReadRemoteRssi, so this loop runs on the
            // handler's thread.
            Iterator iterator = deviceStateListenerList.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener deviceStateListener = (DeviceStateListener) iterator.next();
                deviceStateListener.rssiChange(rssi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送短信提醒
     *
     * @param bleTaskListener
     * @param type            短信类型
     * @param title
     * @param text
     */
    public void sendTextRemind(final BleTaskListener bleTaskListener, final int type, final String title, final String text) {
        if (!authorizeVaild()) {
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.code = -1005;
            bleTaskListener.onFailed(new Gson().toJson(baseResponse));
            return;
        }
        // BleCommands splits the title and text into a list of packets, and TextRemindTask sends
        // the whole list as one task with a single listener.
        List allData = BleCommands.buildTextPackets(type, title, text);
        TextRemindTask textRemindTask = new TextRemindTask(bleTaskListener, allData);
        textRemindTask.start();
    }

    /**
     * 设置手环的闹钟
     *
     * @param weekRepeatArray 每周的第几天进行闹钟循环,1表示需要循环,0表示不需要循环:<br/>
     *                        数组为一个7位元素的INT型,依次表示为周一,周二,周三,周四,周五,周六,周日的是否需要循环
     *                        <br/>举例 [1,1,1,1,0,0,0] 表示只需要周一到周五循环就可以了
     */
    public void setAlarm(BleTaskListener bleTaskListener, int alarmId, int hour, int minute, int type, int[] weekRepeatArray, String alarmName, boolean isOpen) {

        // The named alarm goes through AlarmTask rather than sendCmdToDeivce, so the
        // authorizeVaild gate is not applied on this path.
        AlarmTask alarmTask = new AlarmTask(bleTaskListener, alarmId, hour, minute, type, weekRepeatArray, alarmName, isOpen);
        alarmTask.start();
    }

    /**
     * 设置数组对应的星期的闹钟
     *
     * @param weekRepeatArray 每周的第几天进行闹钟循环,1表示需要循环,0表示不需要循环:<br/>
     *                        数组为一个7位元素的INT型,依次表示为周一,周二,周三,周四,周五,周六,周日的是否需要循环
     *                        <br/>举例 [1,1,1,1,0,0,0] 表示只需要周一到周五循环就可以了
     * @param type            每周循环提示<br/>
     *                        0为一次性提醒 不循环 ,1为工作日循环闹铃(周一到周五) ,2为每天循环 , 3为用户自定义循环
     */
    public void setAlarm(final BleTaskListener bleTaskListener, int alarmId, int hour, int minute, int type, int[] weekRepeatArray, boolean isOpen) {

        // The time, type, seven repeat flags and on state are packed into one command; this
        // overload carries no name.
        byte[] cmdArray = BleCommands.buildWeekSchedule(alarmId, hour, minute, type, weekRepeatArray, isOpen);
        sendCmdToDeivce(bleTaskListener, cmdArray);

    }


    /**
     * 设置闹钟提示
     *
     * @param bleTaskListener
     * @param alarmId         第几个闹钟
     * @param tipTitle        提示内容
     */
    public void setAlarmLable(final BleTaskListener bleTaskListener, int alarmId, String tipTitle) {

        // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
        // titles take several bytes per character. A null title throws before anything is sent.
        byte[] cmdArray = BleCommands.buildDataChunk(alarmId, tipTitle.getBytes());
        sendCmdToDeivce(bleTaskListener, cmdArray);
    }

    /**
     * 是否开启自动测量紫外线<br/>
     * 设定自动测量的时间为:开始时间为startTimeInMillis,截止时间为stopTimeInMillis <br/>
     * 时间间隔为 interval ;
     */
    public void setAutoUVBTest(final BleTaskListener bleTaskListener, long startTimeInMillis, long stopTimeInMillis, int interval, boolean is_open) {

        // Start and stop are passed as millisecond instants together with the interval; reducing
        // them to the values the device expects is left to buildTimeWindowCommand.
        byte[] idBytes = BleCommands.buildTimeWindowCommand(startTimeInMillis, stopTimeInMillis, interval, is_open);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    public void setDeviceImei(BleTaskListener bleTaskListener, String imei) {
        byte[] idBytes = BleCommands.buildNameCommand(imei);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 设定久坐提醒 <br/>
     * 提醒时间为 timeInMinute 分钟 <br/>
     *
     * @param timeInMinute 提醒时间
     */

    public void setLongSittigTime(final BleTaskListener bleTaskListener, int timeInMinute, int startTime, int endTime, int startTimeMinute, int endTimeMinute) {
        // Minutes are converted to seconds before packing, so 45 minutes is sent as 2700. The hour
        // and minute bounds are passed exactly as given.
        byte[] idBytes = BleCommands.buildPackedValueCommand(timeInMinute * 60, startTime, endTime, startTimeMinute, endTimeMinute);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    public void setShowTimeFormat(BleTaskListener bleTaskListener, boolean is24) {
        byte[] idBytes = BleCommands.buildOptionToggle(is24);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 设置睡眠时间
     *
     * @param bleTaskListener
     * @param realSleepMinue  实际睡觉的时间
     * @param realSleepHour   实际起床的时间
     * @param fakeSleepMinue  开始假寐的时间
     * @param fakeSleepHour   结束假寐的时间
     */
    public void setSleepTime(final BleTaskListener bleTaskListener, long realSleepMinue, long realSleepHour, long fakeSleepMinue, long fakeSleepHour) {


        byte[] idBytes = BleCommands.buildTimeRanges(realSleepMinue, realSleepHour, fakeSleepMinue, fakeSleepHour);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 设置系统时间
     */
    public void setSystemTimeToDevice(final BleTaskListener bleTaskListener) {

        // The same time-sync command is used for automatic calibration in bandOnServicesDiscovered
        // and as one step in syncUserMsgToDevice and resetDevice.
        byte[] cmdArray = BleCommands.buildTimeSync();
        sendCmdToDeivce(bleTaskListener, cmdArray);


    }

    /**
     * 设置手环目标步数和同步到服务器
     *
     * @param targetStep 目标步数
     */
    public void setTargetSteps(final BleTaskListener bleTaskListener, int targetStep) {

        // The device command and the server update run independently. The HTTP call is made right
        // after the task starts, whatever the device outcome, and its empty callback discards both
        // success and failure.
        byte[] cmdArray = BleCommands.buildEpochCommand(targetStep);
        sendCmdToDeivce(bleTaskListener, cmdArray);
        HttpUtil.changeTargetSteps(
                (String) PrefUtil.readPreference("u_id", ""), targetStep
                , new HttpTaskCallback() {
                    @Override
                    public void onFail(String errorMsg) {

                    }

                    @Override
                    public void onResponse(String val) {
                    }
                });

    }

    /**
     * 设置用户静态心率
     *
     * @param bleTaskListener 下发任务命令监听器
     * @param targetheartRate 静态心率
     */
    public void setUserStaticHearate(BleTaskListener bleTaskListener, int targetheartRate) {

        byte[] idBytes = BleCommands.buildShortParam(targetheartRate);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * 手机开始扫描指定的手环设备
     */
    public void startScanDevice(ScanDeviceListener scanDeviceListener) {
        // Any running scan is stopped before the field is replaced, so at most one ScanDeviceTask
        // is referenced at a time.
        stopScanDevice();
        scanDeviceTask = new ScanDeviceTask(mContext, scanDeviceListener);
        scanDeviceTask.start();
    }

    /**
     * 手机停止扫描指定的手环设备
     */
    public void stopScanDevice() {

        // Does nothing before the first scan. The field is not cleared here, so isScanning keeps
        // asking the stopped task.
        if (null != scanDeviceTask) {
            scanDeviceTask.stop();
        }
    }

    /**
     * 开启或关闭手环断开连接提醒
     */
    public void swithDisConnectRemind(BleTaskListener bleTaskListener, boolean on) {

        byte[] idBytes = BleCommands.buildFlagCommand(on);
        sendCmdToDeivce(bleTaskListener, idBytes);
    }

    /**
     * Prevents overlapping runs of syncAllBandData. It is set inside the synchronized method and
     * cleared in whichever callback ends the chain.
     */
    boolean isDoingSyncAllData = false;

    /**
     * 同步全部的手环数据(包括睡眠数据,步数数据,心率数据)
     */
    public synchronized void syncAllBandData(final BleSyncProgressListener bleSyncProgressListener) {
        // A second call during a sync does not wait. It reports code -1000 through onSuccess, not
        // onFailed, so callers must check the code to tell it apart from a finished sync, which
        // reports code 0.
        if (isDoingSyncAllData) {
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.code = -1000;
            bleSyncProgressListener.onSuccess(new Gson().toJson(baseResponse));
            return;
        }
        isDoingSyncAllData = true;
        final String devId = Keeper.getDevId(mContext);


        // The chain runs sport and sleep first, forwarding progress and today-done events, then
        // heart rate. The completion time is stored and code 0 reported only when both stages
        // succeed.
        syncSportSleepData(new BleSyncProgressListener() {
            @Override
            public void progress(int progress) {
                bleSyncProgressListener.progress(progress);
            }

            @Override
            public void onSuccess(String value) {


                syncHeartRateData(new BleTaskListener() {
                    @Override
                    public void onSuccess(String value) {
                        // The key is prefixed with the dev id captured at the start, so it is per
                        // device; syncAllDataByDefaultTimeMargin reads it and the unbind methods
                        // reset it to 0.
                        PrefUtil.writePreference(devId + "last_sync_alldata_in_systemmills", System.currentTimeMillis());
                        BaseResponse baseResponse = new BaseResponse();
                        baseResponse.code = 0;
                        String json = new Gson().toJson(baseResponse);
                        bleSyncProgressListener.onSuccess(json);
                        isDoingSyncAllData = false;
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        bleSyncProgressListener.onFailed(errorMsg);
                        isDoingSyncAllData = false;
                    }
                });


            }

            @Override
            public void syctodayDataOver() {
                bleSyncProgressListener.syctodayDataOver();
            }

            @Override
            public void onFailed(String errorMsg) {
                bleSyncProgressListener.onFailed(errorMsg);
                isDoingSyncAllData = false;
            }
        });
    }

    /**
     * 用默认的时间间隔去同步全手环所有数据(包括心率)
     */
    public void syncAllDataByDefaultTimeMargin(final BleSyncProgressListener bleSyncProgressListener) {


        // Example: a last sync at 10:02 and a call at 10:10 give an 8-minute margin and minute 10,
        // so the call fails with -1006. At 10:15 the minute divides by 15, so it goes to
        // syncAllBandData whatever the margin. With no stored time (0), it also goes to
        // syncAllBandData.
        long lastdateTime = (long) PrefUtil.readPreference(Keeper.getDevId(mContext) + "last_sync_alldata_in_systemmills", 0L);
        long timeMargin = System.currentTimeMillis() - lastdateTime;
        Calendar currentCal = Calendar.getInstance();
        int currentMin = currentCal.get(Calendar.MINUTE);
        // 强制同步条件满足
        boolean forceSync = currentMin % 15 == 0;
        // The margin must exceed 900000 ms, so a call exactly 15 minutes after the last sync is
        // let through only by the minute-of-hour rule.
        if (timeMargin > SYNC_ALLDATA_MARGIN || lastdateTime == 0 || forceSync) {

            syncAllBandData(bleSyncProgressListener);
        } else {

            BaseResponse baseResponse = new BaseResponse();
            baseResponse.code = -1006;
            bleSyncProgressListener.onFailed(new Gson().toJson(baseResponse));

        }
    }

    /**
     * 同步某些年月日这个时间段之内的心率数据 <br/>
     * 日期为yyyyMMdd格式,以下为示范<br/>
     * <pre class="prettyprint">for eample: startTime is "20151101"(yyyyMMdd), endtime is "20151103",this function will be sync twy days's data of AceBandSDKManager is:</pre>
     *
     * @param startTime    同步的时间与结束
     * @param endtime      同步的时间与结束时间
     * @param httpListener 同步服务器之后的回调
     */
    public void syncDateHeartInfoData(String startTime, String endtime, final HttpTaskCallback httpListener) {

        // The three date-range syncs share one HTTP call with the stored u_id and differ only in
        // the type string, here "heart". The yyyyMMdd dates are passed unchanged.
        HttpUtil.getSportSleepInfoByDate(
                (String) PrefUtil.readPreference("u_id", "")
                , startTime, endtime, "heart",
                httpListener);
    }

    /**
     * 同步某些年月日这个时间段之内的睡眠数据 <br/>
     * 日期为yyyyMMdd格式,以下为示范<br/>
     * <pre class="prettyprint">for eample: startTime is "20151101"(yyyyMMdd), endtime is "20151103",this function will be sync twy days's data of AceBandSDKManager is:</pre>
     *
     * @param startTime    同步的时间与结束
     * @param endtime      同步的时间与结束时间
     * @param httpListener 同步服务器之后的回调
     */
    public void syncDateSleepInfoData(String startTime, String endtime, final HttpTaskCallback httpListener) {

        // Same request as the heart-rate variant, with the type string "sleep".
        HttpUtil.getSportSleepInfoByDate(
                (String) PrefUtil.readPreference("u_id", "")
                , startTime, endtime, "sleep",
                httpListener);
    }

    /**
     * 同步某些年月日这个时间段之内的步数数据 <br/>
     * 日期为yyyyMMdd格式,以下为示范<br/>
     * <pre class="prettyprint">for eample: startTime is "20151101"(yyyyMMdd), endtime is "20151103",this function will be sync twy days's data of AceBandSDKManager is:</pre>
     *
     * @param startTime    同步的时间与结束
     * @param endtime      同步的时间与结束时间
     * @param httpListener 同步服务器之后的回调
     */
    public void syncDateStepInfoData(String startTime, String endtime, final HttpTaskCallback httpListener) {

        // Same request again, with the type string "step".
        HttpUtil.getSportSleepInfoByDate(
                (String) PrefUtil.readPreference("u_id", "")
                , startTime, endtime, "step",
                httpListener);
    }

    /**
     * 手动同步心率数据
     *
     * @param bleTaskListener 心率任务监听器
     */
    public void syncHeartRateData(BleTaskListener bleTaskListener) {

        if (!authorizeVaild()) {
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.code = -1005;
            bleTaskListener.onFailed(new Gson().toJson(baseResponse));
            return;
        }
        // The task reports only success or failure; unlike the sport and sleep sync, it reports no
        // progress.
        HeartRateSyncTask heartRateSyncTask = new HeartRateSyncTask(bleTaskListener);
        heartRateSyncTask.start();
    }

    /**
     * 手动同步睡眠数据接口
     *
     * @param bleSyncProgressListener 同步进度监听
     */
    public void syncSleepData(BleSyncProgressListener bleSyncProgressListener, long lastEndTime, long currentDate) {

        // lastEndTime and currentDate are passed straight to SleepSyncTask, and no authorizeVaild
        // check is made on this path.
        SleepSyncTask sleepSyncTask = new SleepSyncTask(bleSyncProgressListener, lastEndTime, currentDate);
        sleepSyncTask.start();
    }

    /**
     * 手动同步运动数据<br/>
     *
     * @param bleTaskListener 同步进度监听
     */
    @Deprecated
    public void syncSportData(BleTaskListener bleTaskListener) {

        if (!authorizeVaild()) {
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.code = -1005;
            bleTaskListener.onFailed(new Gson().toJson(baseResponse));
            return;
        }
        // 同步步数记录

        SportDataSyncTask stepDataSyncTask = new SportDataSyncTask(bleTaskListener);
        // The task receives only the listener; what it reads and stores is decided inside
        // SportDataSyncTask.
        stepDataSyncTask.start();
    }

    /**
     * 同步步数和睡眠数据<br/>
     *
     * @param bleSyncProgressListener 同步回调进度监听
     */
    public void syncSportSleepData(BleSyncProgressListener bleSyncProgressListener) {

        if (!authorizeVaild()) {
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.code = -1005;
            bleSyncProgressListener.onFailed(new Gson().toJson(baseResponse));
            return;
        }
        // This is the first stage of syncAllBandData, so a -1005 refusal here ends the whole chain
        // through its onFailed, which also clears isDoingSyncAllData.
        SportSleepSyncTask sportSleepSyncTask = new SportSleepSyncTask(bleSyncProgressListener);
        sportSleepSyncTask.start();
    }

    /**
     * 手动同步统计运动睡眠数据<br/>
     *
     */
    public void syncStatiictisData() {

        // The time of the last successful fetch is sent with the request, and it is null on the
        // first run. It is updated only in onResponse, so a failed request keeps the old value for
        // the next call.
        HttpUtil.getStatisticsData((String) PrefUtil.readPreference("u_id", ""),
                (String) PrefUtil.readPreference("pre_get_statistic_data_time", null),

                new HttpTaskCallback() {
                    @Override
                    public void onFail(String errordesc) {

                    }

                    @Override
                    public void onResponse(String val) {

                        PrefUtil.writePreference("pre_get_statistic_data_time", DateTimeUtil.getCurretnDateTime());
                    }
                });
    }

    /**
     * 先同步系统时间到设备,成功后再同步用户信息到设备
     */
    public void syncUserMsgToDevice(final BleTaskListener bleTaskListener, int sex, int age,
                                    float height,
                                    float weight,
                                    int stride,
                                    String userId) {
        // The preferences are written up front, as in justSyncUserMsg, and the user-info bytes are
        // built before the time sync starts, so the values sent are the ones given to this call.
        PrefUtil.writePreference("u_id", userId);
        PrefUtil.writePreference("pre_user_height", height);
        PrefUtil.writePreference("pre_user_WEIGHT", weight);
        final byte[] cmdArray = BleCommands.buildUserInfo(sex, age, height, weight, stride, userId);

        // The user info is sent only after the time sync succeeds, using the caller's listener. A
        // time-sync failure goes to the caller, and the user info is never sent.
        setSystemTimeToDevice(new BleTaskListener() {
            @Override
            public void onSuccess(String value) {
                sendCmdToDeivce(bleTaskListener, cmdArray);
            }

            @Override
            public void onFailed(String val) {
                bleTaskListener.onFailed(val);
            }
        });

    }

    @Override
    public void takePhoto() {
        try {
            // Photo requests from the band reach every registered listener in order, until one of
            // them throws.
            Iterator iterator = deviceStateListenerList.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener deviceStateListener = (DeviceStateListener) iterator.next();
                deviceStateListener.takePhoto();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 解除绑定设备<br/>
     */
    public void unBindDevice() {
        // The dev id is read before the bind record is cleared, so the two sync-time keys that are
        // reset belong to the unbound device. Resetting the all-data time to 0 makes the next
        // syncAllDataByDefaultTimeMargin go straight to syncAllBandData.
        String bindDevId = Keeper.getDevId(mContext);

        PrefUtil.writePreference(bindDevId + "last_sync_alldata_in_systemmills", 0L);
        PrefUtil.writePreference(bindDevId + "last_sync_time", 0);

        Keeper.clearBindDevice(mContext);
        AceBandSerivceManager.getInstance().unBindDevice(mContext);
        // Executors are shut down last, after the service unbind. A later bindDevice with a
        // callback re-creates them; the two-argument bindDevice does not.
        BleTask.shutdownExecutors();
    }

    /**
     * 解除绑定设备<br/>
     */
    public void unBindDevice(BindOrUnBindDeviceCallback bindOrUnBindDeviceCallback) {
        // Same steps as unBindDevice, except that the callback receives the dev id read after
        // clearing. Any exception is swallowed without a callback, so the caller hears nothing in
        // that case.
        try {
            String bindDevId = Keeper.getDevId(mContext);

            PrefUtil.writePreference(bindDevId + "last_sync_alldata_in_systemmills", 0L);
            PrefUtil.writePreference(bindDevId + "last_sync_time", 0);

            Keeper.clearBindDevice(mContext);
            AceBandSerivceManager.getInstance().unBindDevice(mContext);

            bindOrUnBindDeviceCallback.onComplete(Keeper.getDevId(mContext));
            BleTask.shutdownExecutors();

        } catch (Exception e) {
        }
    }

    /**
     * 解除绑定并重置设备
     *
     * @param bindOrUnBindDeviceCallback
     */
    public void unBindDeviceAndResetDevice(final BindOrUnBindDeviceCallback bindOrUnBindDeviceCallback) {

        // The local unbind runs only after both resetDevice commands succeed. On failure, the
        // binding, sync keys and executors stay as they were, and onError receives the message.
        resetDevice(new BleTaskListener() {
            @Override
            public void onSuccess(String value) {

                Keeper.clearBindDevice(mContext);
                String bindDevId = Keeper.getDevId(mContext);

                PrefUtil.writePreference(bindDevId + "last_sync_alldata_in_systemmills", 0L);
                PrefUtil.writePreference(bindDevId + "last_sync_time", 0);
                AceBandSerivceManager.getInstance().unBindDevice(mContext);
                bindOrUnBindDeviceCallback.onComplete(Keeper.getDevId(mContext));
                BleTask.shutdownExecutors();
            }

            @Override
            public void onFailed(String errorMsg) {
                bindOrUnBindDeviceCallback.onError(errorMsg);
            }
        });


    }

    /**
     * 注销设备状态监听器<br/>
     *
     * @param deviceStateListener
     */
    public void unregisterDeviceStateListener(DeviceStateListener deviceStateListener) {
        deviceStateListenerList.remove(deviceStateListener);

    }

    /**
     * 设备Ota升级
     */
    public void updateFirmare(final OtaCallback otaCallback, final String filePath) {

        // The OTA path uses the same -1005 refusal as sendCmdToDeivce, but reports it through
        // otaCallback.onFailed.
        if (!authorizeVaild()) {
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.code = -1005;
            otaCallback.onFailed(new Gson().toJson(baseResponse));
            return;
        }
        // The BleCommandTask runs with an empty byte array, and only its success starts the update
        // sequence.
        BleCommandTask bleCommandTask = new BleCommandTask(new BleTaskListener() {
            @Override
            public void onSuccess(String value) {

                otaCallback.onPrepareUpdate("正在准备升级,请稍后...");
                // Auto-reconnect is turned off before disconnecting, so the service stays
                // disconnected while the band is found again by scanning and updated over a new
                // link; this method does not turn it back on.
                AceBandService.setAutoReConnect(false);
                disConnectDevice();
                // Scanning starts 5000 ms after the disconnect, on the handler's thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        startScanDevice((ScanDeviceListener) new ScanDeviceListener() {
                            @Override
                            public void scanFindOneDevice(BandDeviceBean band) {

                                // Matching uses the last four characters of the advertised name.
                                // For example, a name ending in 1A2B matches when the stored bound
                                // name contains 1A2B. Null names and names shorter than four
                                // characters are skipped.
                                String curretNameTail = band.getName();
                                int nameLen = curretNameTail == null ? 0 : curretNameTail.length();
                                if (curretNameTail != null && nameLen >= 4 && Keeper.getBindDeviceName(mContext).contains(curretNameTail.substring(nameLen - 4, nameLen))) {
                                    // updateDevice is set before the scan is stopped, so
                                    // scanFinish does not report failure. The SPI updater receives
                                    // mHandler and otaCallback for reporting the update.
                                    updateDevice = band.getDevice();
                                    stopScanDevice();
                                    // 新的升级
                                    SpiUpdateUtil spiUpdateUtil =
                                            SpiUpdateUtil.createSpiUpdateUtil(mContext, filePath, mHandler, otaCallback);
                                    spiUpdateUtil.startUpdate(band.getDevice());

                                }
                            }

                            @Override
                            public void scanFinish() {
                                // The field is cleared so isScanning returns false. A scan that
                                // finishes without a match fails the OTA with an empty message.
                                scanDeviceTask = null;
                                if (updateDevice == null) {
                                    otaCallback.onFailed("");
                                }
                            }
                        });
                    }
                }, 5000);

            }

            @Override
            public void onFailed(String errorMsg) {
                otaCallback.onFailed(errorMsg);
            }
        }, new byte[]{});

        bleCommandTask.start();


    }




}
