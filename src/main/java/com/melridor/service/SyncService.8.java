package com.melridor.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.melridor.sync.CloudSyncer;
import com.melridor.sync.HealthDataRepository;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.contract.MelridorUtils;
import com.melridor.contract.DeviceContract;
import com.melridor.contract.DeviceContract.DeviceModel;
import com.melridor.health.Activity2;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.MoodRecord;
import com.melridor.health.OxygenRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;
import com.melridor.run.general.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

/**
 * Bound service that runs one device sync as a chain of asynchronous steps. Each step reports
 * progress through StatusListener and starts the next step from its success callback. Any onError
 * reports the code and stops the chain, except the QQ Sport upload, whose failure is skipped past.
 */
public class SyncService extends Service {
    private enum WeightCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        syncTime,
        setUserSetting,
        getWeightRecords,
        clearWeightRecords
    }

    private enum BandCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        getBatteryInfo,
        getFirmwareVersion,
        getSerialNumber,
        getMacAddress,
        syncTime,
        setUserInfo,
        setAlarm,
        setStepTarget,
        setSystemUnit,
        setTimeFormat,
        setAutoLightUp,
        setSittingForLong,
        setBLEDisconnect,
        setANTPlus,
        setMeasureHR,
        setHRWarning,
        setSleepTime,
        setUserLanguage,
        setDoNotDisturb,
        setHandedness,
        updateSetting,
        getFitnessData,
        syncCare2AllBandData,
        getCare2SportDataByTime,
        getCare2SleepDataByTime,
        getCare2HeartRateDataByTime,
        clearFitnessData
    }

    private enum ActivityCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        startActivityTransmission,
        getTotalFitnessData,
        getFitnessData,
        getTotalActivityRecords,
        getActivitySummary,
        getActivityLap,
        getTotalActivityNmeaRecords,
        getActivityNmeaData,
        getActivityBlock,
        getActivityBlockPacket,
        getFirmwareVersion,
        markDailyActivity,
        markRunActivityRecords,
        stopActivityTransmission
    }

    private enum PulseCommand {
        checkSystemBluetoothStatus,
        connectDevice,
        setTime,
        setCurrentUser,
        getUserRecords,
        clearUserRecords
    }
    
    /**
     * Cloud phase of the sync. cloudUploadStep is set at the start of each step method, so it
     * always names the step that is running or that last failed.
     */
    private enum SyncStep{
        initial,
        uploadStepRecordsToCloud,
        uploadSleepRecordsToCloud,
        uploadPulseRecordsToCloud,
        uploadSpO2RecordsToCloud,
        uploadDailyActivityToCloud,
        uploadActivityRecordsToCloud,
        uploadFitFilesToCloud,
        broadcastNewestActivity,
        getPersonalStatistics,
        getNewActivityRecordsFromCloud,
        getNewActivityDetail,
        uploadWeightRecordsToCloud,
        uploadBloodPressureRecordsToCloud,
        uploadStepGoalsToCloud,
        uploadMoodsToCloud,
        uploadDeviceInfo,
        deleteWeightRecords,
        deleteBPRecords,
        deleteDeviceInfo,
        getStepRecordsFromCloud,
        getSleepRecordsFromCloud,
        getStepGoalsFromCloud,
        getMoodsFromCloud,
        getWeightRecordsFromCloud,
        getBloodPressureRecordsFromCloud,
        getPulseRecordsFromCloud,
        getSpo2RecordsFromCloud,
        
        end
    }
    
    /**
     * Stages of the health data download. No method here reads or writes this enum.
     */
    private enum HealthSyncStep {
        healthSportTodayBegin,
        healthSportTodayEnd,
        healthSleepTodayBegin,
        healthSleepTodayEnd,
        healthSportHistoryBegin,
        healthSportHistoryEnd,
        healthSleepHistoryBegin,
        healthSleepHistoryEnd
    }

    /**
     * Checked by startSync to refuse a second sync. No method here sets it to true.
     */
    private boolean syncRunning = false;
    private StatusListener callback;
    private String deviceName = "";
    private DeviceModel deviceModel;
    private DeviceRecord deviceRecord = null;
    private UserProfile userProfile = null;
    private JSONObject deviceInfo = null;
    private int progressMax = 100;
    private int progressValue = 0;

    private WeightCommand weightStep = WeightCommand.checkSystemBluetoothStatus;

    private BandCommand careStep = BandCommand.checkSystemBluetoothStatus;
    
    private ActivityCommand activityStep = ActivityCommand.checkSystemBluetoothStatus;

    private PulseCommand pulseStep = PulseCommand.checkSystemBluetoothStatus;

    private SyncStep cloudUploadStep = SyncStep.initial;
    
    /**
     * Created on the thread that constructs the service, which for an Android Service is the main
     * thread. Posted runnables therefore run on the main looper.
     */
    private Handler handler = new Handler();

    private int accountId = 0;
    /**
     * Reset to 1 before the MelriDorFit weight-record clearing in finishCloudSync. responseCount is
     * reset to 0 there as well.
     */
    private int nextSequence = 1;
    private int responseCount;
    /**
     * Uploaded only when non-empty. Nothing here clears these lists after a successful upload, so
     * the same records are sent again on the next upload unless other code empties them.
     */
    private ArrayList<WeightRecord> pendingWeightRecords = new ArrayList<WeightRecord>();
    private ArrayList<BloodPressureRecord> pendingBpRecords = new ArrayList<BloodPressureRecord>();
    /**
     * Handed to clients by onBind. A new binder is created on every bind, but they all drive the
     * same service fields.
     */
    public class SyncBinder extends Binder {
        /**
         * Resets per-sync state, checks Bluetooth and maps the model to a device name, then
         * registers the device receivers. A null listener is not checked; the first reportStatus
         * call delivers to whatever callback holds.
         */
        public void startSync(DeviceModel _deviceModel, StatusListener listener) {
            // Any receivers left from an earlier sync are dropped before state is reset.
            disableReceiver();
            deviceModel = _deviceModel;
            callback = listener;

            // Status 33 is used throughout as a progress or step-text report. The statuses that
            // end the sync are 10 for complete, 11 for Bluetooth off, 28 for an unsupported device
            // and 620 for a sync already running.
            reportStatus(33, getString(R.string.String_Sync_Fit_CheckBluetooth), progressMax, progressValue);

            // 初始所有command
            syncDate = new Date();
            careStep = BandCommand.checkSystemBluetoothStatus;
            weightStep = WeightCommand.checkSystemBluetoothStatus;
            activityStep = ActivityCommand.checkSystemBluetoothStatus;
            pulseStep = PulseCommand.checkSystemBluetoothStatus;
            cloudUploadStep = SyncStep.initial;
            SharedPreferences preferences = getSharedPreferences("CurrentAccount", 0);
            // Integer.valueOf throws NumberFormatException when "gid" is missing and the default
            // "" is used, or when it holds a non-number. startSync then fails before any status is
            // reported about Bluetooth.
            accountId  = Integer.valueOf(preferences.getString("gid", ""));
            deviceName = "";
            deviceRecord = null;
            deviceInfo = null;
            userProfile = null;
            progressMax = 100;
            progressValue = 0;

            // Checked only after the fields have been reset, so a concurrent sync sees its own
            // state changed even though it receives 620.
            if (syncRunning)
            {
                reportStatus(620, "", progressMax, progressValue);
                return;
            }
            // 确认手机系统的蓝牙是开启还是关闭
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // getAdapter can return null on hardware without Bluetooth. That case is treated the
            // same as Bluetooth being switched off and reports 11.
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
                // Bluetooth is on: pick the device name for the selected model
                switch (deviceModel) {
                    case MelriDorFit:
                        deviceName = "MelriDor_Fit";
                        break;
                    case MelriDorFitPlus:
                        deviceName = "MelriDor_FitPlus";
                        break;
                    case MelriDorPulse:
                        deviceName = "MelriDor_BloodPressureMonitor";
                        break;
                    case MelriDorCare:
                        deviceName = "MelriDor_CARE";
                        break;
                    case MelriDorCareX:
                        deviceName = "MelriDor_CAREX";
                        break;
                    case MelriDorCareXHR:
                        deviceName = "MelriDor_CAREXPlusHR";
                        break;
                    case MelriDorCareOne:
                        deviceName = "MelriDor_CAREONE";
                        break;
                    case MelriDorCare2HR:
                        deviceName = "MelriDor_CARE2";
                        break;
                    case GoWatch820i:
                        deviceName = "GoWatch820i";
                        break;
                    case GoWatch820iSupportNotification:
                        deviceName = "GW002";
                        break;
                    case GoWatchXPRO:
                        deviceName = "GW003";
                        break;
                    case GoWatch110i:
                        deviceName = "GW005";
                        break;
                    case GoWatch110iPlus:
                        deviceName = "GW001";
                        break;
                    case CareWatch:
                        deviceName = "GW004";
                        break;
                    case GoWatch790:
                        deviceName = "GoWatch790";
                        break;
                    case SpovanPilot:
                        deviceName = "SpovanPilot";
                        break;
                    default:
                        break;
                }
                // An empty name means the switch did not match the model, which happens for any
                // model not listed here.
                if (deviceName.length() != 0) {
                    registerDeviceReceivers();

                } else {
                    reportStatus(28, "Unsupported device",  progressMax, progressValue);
                }

            } else {
                reportStatus(11, "System Bluetooth is disable", progressMax, progressValue);
            }
        }
    }

    /**
     * Taken once per sync in startSync. The same value is stamped on the device record and used as
     * the reference date for every cloud fetch, so all downloads share one cut-off.
     */
    private Date syncDate = new Date();
    /**
     * Only the first activity in the returned list is fetched in detail, and any others are
     * ignored in this run. A null or empty list skips straight to the step goal upload.
     */
    private void fetchNewActivityRecords()
    {
        // Get new activities from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_getNewActivities), progressMax, progressValue);
        cloudUploadStep = SyncStep.getNewActivityRecordsFromCloud;
        new HealthDataRepository().fetchNewActivities(SyncService.this, new DataCallbacks.ModelListCallback() {
            @Override
            public void onModels(List<Activity2> models) {
                if (models != null && models.size() > 0)
                {
                    // Get the detail of the first activity in the list
                    int activityId = models.get(0).getActivityId();
                    fetchActivityDetail(activityId);
                }
                else
                    proceedToStepGoalUpload();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    /**
     * The returned activity is not used here. Reaching onActivity is only the signal to continue
     * to the step goal upload.
     */
    private void fetchActivityDetail(int activityId)
    {
        // Get activity detail from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_getNewActivitySummary), progressMax, progressValue);
        cloudUploadStep = SyncStep.getNewActivityDetail;
        new HealthDataRepository().fetchActivity(SyncService.this, HealthDataRepository.DataSource.Cloud, activityId, new DataCallbacks.ModelCallback() {
            @Override
            public void onModel(Activity2 item) {
                proceedToStepGoalUpload();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }


    /**
     * Any pending stepRunner post is cancelled first, so a device-side step cannot fire while the
     * cloud upload chain runs.
     */
    private void startWeightUpload(){
        handler.removeCallbacks(stepRunner);
        uploadWeightRecords();
    }

    private void uploadWeightRecords()
    {
        // Upload weight records to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadWeightRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadWeightRecordsToCloud;

        // An empty list skips the network call but still continues the chain, so no records never
        // blocks the sync.
        if (pendingWeightRecords.size() > 0)
            new CloudSyncer().uploadWeightRecords(SyncService.this, CloudSyncer.SyncTarget.Cloud, pendingWeightRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    proceedToStepGoalUpload();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reportStatus(errorCode, errorMessage, progressMax, progressValue);
                }
            });
        else
            proceedToStepGoalUpload();
    }

    /**
     * Mirrors startWeightUpload: the pending stepRunner is cancelled before the blood pressure
     * upload starts.
     */
    private void startBpUpload(){
        handler.removeCallbacks(stepRunner);
        uploadBpRecords();
    }
    private void uploadBpRecords()
    {
        // Upload blood pressure records to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadBPRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadBloodPressureRecordsToCloud;

        if (pendingBpRecords.size() > 0)
            new CloudSyncer().uploadBloodPressureRecords(SyncService.this, CloudSyncer.SyncTarget.Cloud, pendingBpRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    proceedToStepGoalUpload();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reportStatus(errorCode, errorMessage, progressMax, progressValue);
                }
            });
        else
            proceedToStepGoalUpload();
    }

    /**
     * Common join point for the activity fetch, weight upload and blood pressure upload paths. All
     * three continue into the same tail of the chain.
     */
    private void proceedToStepGoalUpload()
    {
        uploadStepGoals();
    }

    private void uploadStepGoals()
    {
        // Upload current step goals to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadStepTargets), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadStepGoalsToCloud;
        // The cast assumes loadStepGoals returns an ArrayList. Any other List implementation
        // throws ClassCastException here.
        ArrayList<StepRecord2> stepGoals = (ArrayList<StepRecord2>)MelridorUtils.getDatabase(SyncService.this).loadStepGoals();
        if (stepGoals.size() > 0)
        {
            new CloudSyncer().uploadStepGoals(SyncService.this, CloudSyncer.SyncTarget.Cloud, stepGoals, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    uploadMoods();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reportStatus(errorCode, errorMessage, progressMax, progressValue);
                }
            });
        }
        else
            uploadMoods();
    }

    private void uploadMoods()
    {
        // Upload mood to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadMoods), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadMoodsToCloud;
        // The same ArrayList cast assumption applies to loadMoods.
        ArrayList<MoodRecord> moodRecords = (ArrayList<MoodRecord>)MelridorUtils.getDatabase(SyncService.this).loadMoods();
        if (moodRecords.size() > 0)
        {
            new CloudSyncer().uploadMoods(SyncService.this, CloudSyncer.SyncTarget.Cloud, moodRecords, new SyncCallbacks.SyncDoneCallback() {
                @Override
                public void onSuccess() {
                    uploadDeviceInfo();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reportStatus(errorCode, errorMessage, progressMax, progressValue);
                }
            });
        }
        else
            uploadDeviceInfo();
    }

    private void uploadDeviceInfo()
    {
        // Upload device information to cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_UploadDeviceInformation), progressMax, progressValue);
        cloudUploadStep = SyncStep.uploadDeviceInfo;
        // deviceRecord and deviceInfo are set to null in startSync. Something must assign both
        // before the chain reaches this step, or a NullPointerException is thrown.
        deviceRecord.setDeviceInfo(deviceInfo.toString());
        deviceRecord.setSyncTime(syncDate);
        // The current record is saved, keyed by MAC address, before all records are loaded. The
        // upload therefore always includes this sync's time and info.
        MelridorUtils.getDatabase(SyncService.this).saveDeviceRecord(deviceRecord, deviceRecord.getMacAddress());
        ArrayList<DeviceRecord> deviceRecords = (ArrayList<DeviceRecord>)MelridorUtils.getDatabase(SyncService.this).loadDeviceRecords();
        if (deviceRecords.size() > 0)
        {
            new CloudSyncer().uploadDeviceRecords(SyncService.this,
                    CloudSyncer.SyncTarget.Cloud,
                    deviceRecords,
                    new SyncCallbacks.SyncDoneCallback() {
                        @Override
                        public void onSuccess() {
                            // From here, the three delete steps only report progress and move on
                            // to the cloud downloads.
                            clearCloudWeightRecords();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            reportStatus(errorCode, errorMessage, progressMax, progressValue);
                        }
                    });
        }
        else
            clearCloudWeightRecords();
    }

    private void clearCloudWeightRecords()
    {
        // Weight record deletion step: only reports progress and moves on
        reportStatus(33, getString(R.string.String_Sync_Cloud_DeleteWeightRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.deleteWeightRecords;
        clearCloudBpRecords();
    }

    private void clearCloudBpRecords(){
        // Blood pressure record deletion step: only reports progress and moves on
        reportStatus(33, getString(R.string.String_Sync_Cloud_DeleteBPRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.deleteBPRecords;
        clearCloudDeviceInfo();
    }

    private void clearCloudDeviceInfo()
    {
        // Device information deletion step: only reports progress and moves on
        reportStatus(33, getString(R.string.String_Sync_Cloud_DeleteDeviceInformation), progressMax, progressValue);
        cloudUploadStep = SyncStep.deleteDeviceInfo;
        fetchStepRecords();
    }

    private void fetchStepRecords()
    {
        // Get step records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetStepRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.getStepRecordsFromCloud;
        // Every cloud fetch passes 1 and syncDate to the repository. The step records that come
        // back are forwarded to QQ Sport.
        new HealthDataRepository().fetchStepRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.StepRecordListCallback() {
            @Override
            public void onStepRecords(List<StepRecord3> models) {
                syncStepsToQQSport(models);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    private void syncStepsToQQSport(List<StepRecord3> records)
    {
        reportStatus(33, getString(R.string.String_Sync_Cloud_SyncStepRecordsToQQ), progressMax, progressValue);
        // With nothing to forward, the QQ check is skipped entirely.
        if (records == null || records.size() == 0) {
            fetchSleepRecords();
            return;
        }
        else {
            // 检查当前QQ账号是否已登录，如已登陆，则上传测量的数据到QQ运动
            JSONObject qqWgcRecord = MelridorUtils.loadQqSport(SyncService.this);

            // The upload needs a stored QQSport object with both a non-empty access_token and a
            // non-empty openid. If any of these is missing, the step is skipped without an error.
            if (qqWgcRecord == null ||
                    qqWgcRecord.optJSONObject("QQSport") == null ||
                    qqWgcRecord.optJSONObject("QQSport").optString("access_token").isEmpty() ||
                    qqWgcRecord.optJSONObject("QQSport").optString("openid").isEmpty())
            {
                // 当QQ账号未登录时，不需要上传数据
                fetchSleepRecords();
                return;
            }
            else {
                // 当QQ账号已登录时，上传数据
                new CloudSyncer().uploadStepsToQQSport(SyncService.this, qqWgcRecord.optJSONObject("QQSport").optString("openid"),
                        qqWgcRecord.optJSONObject("QQSport").optString("access_token"),
                        records,
                        new SyncCallbacks.SyncDoneCallback() {
                            @Override
                            public void onSuccess() {
                                fetchSleepRecords();
                            }

                            // A QQ Sport failure is swallowed so that the cloud downloads still
                            // run. This is the only onError in the chain that does not stop the
                            // sync.
                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                fetchSleepRecords();
                            }
                        });
            }
        }
    }

    private void fetchSleepRecords()
    {
        // Get sleep records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetSleepRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.getSleepRecordsFromCloud;
        new HealthDataRepository().fetchSleepRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.SleepRecordListCallback() {
            @Override
            public void onSleepRecords(List<SleepRecord2> reports) {
                // The fetched lists are not used here. Each fetch only moves the chain to the next
                // download, and storing the results is left to HealthDataRepository.
                fetchStepGoals();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }
    private void fetchStepGoals()
    {
        // Get step goals from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetStepTargets), progressMax, progressValue);
        cloudUploadStep = SyncStep.getStepGoalsFromCloud;
        new HealthDataRepository().fetchStepGoals(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.StepGoalListCallback() {
            @Override
            public void onStepGoals(List<StepRecord2> models) {
                fetchMoods();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }
    private void fetchMoods()
    {
        // Get mood records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetMoods), progressMax, progressValue);
        cloudUploadStep = SyncStep.getMoodsFromCloud;
        new HealthDataRepository().fetchMoods(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.MoodListCallback() {
            @Override
            public void onMoods(List<MoodRecord> models) {
                fetchWeightRecords();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    private void fetchWeightRecords()
    {
        // Get weight records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetWeightRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.getWeightRecordsFromCloud;
        new HealthDataRepository().fetchWeightRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.WeightRecordListCallback() {
            @Override
            public void onWeightRecords(List<WeightRecord> models) {
                fetchBpRecords();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }
    private void fetchBpRecords()
    {
        // Get blood pressure records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetBPRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.getBloodPressureRecordsFromCloud;
        new HealthDataRepository().fetchBloodPressureRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.BloodPressureListCallback() {
            @Override
            public void onBloodPressureRecords(List<BloodPressureRecord> models) {
                fetchHeartRateRecords();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    private void fetchHeartRateRecords()
    {
        // Get heart rate records from cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetHRRecords), progressMax, progressValue);
        cloudUploadStep = SyncStep.getPulseRecordsFromCloud;
        new HealthDataRepository().fetchHeartRateRecords(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.HeartRateListCallback() {
            @Override
            public void onHeartRateRecords(List<HeartRateRecord2> models) {
                fetchSpo2Records();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    private void fetchSpo2Records()
    {
        // Get Oxygen records on cloud
        reportStatus(33, getString(R.string.String_Sync_Cloud_GetSpO2Records), progressMax, progressValue);
        cloudUploadStep = SyncStep.getSpo2RecordsFromCloud;
        new HealthDataRepository().fetchSpo2Records(SyncService.this, HealthDataRepository.DataSource.Cloud, 1, syncDate, new DataCallbacks.LevelListCallback() {
            @Override
            public void onLevels(List<OxygenRecord> models) {
                finishCloudSync();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                reportStatus(errorCode, errorMessage, progressMax, progressValue);
            }
        });
    }

    /**
     * Final cloud step. Depending on the model, it either reports 10 (complete) or goes on to
     * device-side clean-up, which is expected to report completion itself.
     */
    private void finishCloudSync()
    {
        // Finish
        reportStatus(33, getString(R.string.String_Sync_Cloud_End), progressMax, progressValue);
        cloudUploadStep = SyncStep.end;
        switch (deviceModel) {
            case MelriDorFit:
            case MelriDorFitPlus:
                // Both Fit models share this case, but only MelriDorFit clears weight records. Its
                // sequence counter and response count are reset before the clearing starts.
                if (deviceModel == DeviceModel.MelriDorFit)
                {
                    nextSequence = 1;
                    responseCount = 0;
                    clearWeightRecords();
                }
                else
                    reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                break;
            case MelriDorCareX:
            case MelriDorCareXHR:
            case MelriDorCare:
            case MelriDorCareOne:
                markAllBandData();
                break;
            case MelriDorCare2HR:
            case GoWatch790:
                reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                break;
            case CareWatch:
            case GoWatch820i:
            case GoWatch820iSupportNotification:
            case GoWatchXPRO:
            case GoWatch110i:
            case GoWatch110iPlus:
            case SpovanPilot:
                // Watch models mark step records when daily activity upload is supported, and mark
                // activities otherwise.
                if (supportsDailyActivityUpload())
                    markStepRecords();
                else
                    markActivities();
                break;
            case MelriDorPulse:
                reportStatus(10, "SYNC_COMPLETE", progressMax, progressValue);
                break;
            // A model with no case here gets no completion status from this method.
            default:
                break;
        }
        // Set as soon as this method runs, including when clean-up is still in progress or no
        // completion status was sent.
        DeviceContract.HealthSyncPerformed = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new SyncBinder is returned on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder iBinder = new SyncBinder();
        return iBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Receives every status update. result is the status code listed in startSync, and maxProgress
     * with currentProgress give the progress bar values.
     */
    public interface StatusListener {
        void onStatus(int result, String statusText, int maxProgress, int currentProgress);
    }
}
