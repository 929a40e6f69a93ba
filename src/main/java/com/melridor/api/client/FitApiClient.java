/*
 * Fetches a user's fitness, health and activity data from remote REST endpoints and turns the JSON
 * replies into model objects handed to DataCallbacks listeners. The constructor prepares three
 * REST clients (main endpoint, gateway, social) that the request methods then use, and setCookie
 * adds one cookie header to all of them. Each public request method builds a relative path from a
 * version prefix, calls get, reads the status and body back from the same client, and on HTTP 200
 * parses the body and calls the success callback; any other status goes to onError with text from
 * parseError. Step and sleep intervals are grouped per device into day records by buffer-and-flush
 * helper pairs.
 */
package com.melridor.api.client;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.app.config.EndpointConfig;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.data.ActivityAnalytics;
import com.melridor.customizeclass.data.ActivityComment;
import com.melridor.customizeclass.data.ActivityImage;
import com.melridor.customizeclass.data.ActivityImageSet;
import com.melridor.customizeclass.data.ActivityLap;
import com.melridor.customizeclass.data.ActivityStats;
import com.melridor.customizeclass.data.CommentAuthor;
import com.melridor.customizeclass.data.CommentPoster;
import com.melridor.customizeclass.data.GpsPoint;
import com.melridor.customizeclass.data.GpsTrack;
import com.melridor.customizeclass.data.ImageSize;
import com.melridor.customizeclass.data.PaceEntry;
import com.melridor.customizeclass.data.PaceStats;
import com.melridor.customizeclass.data.ReportStats;
import com.melridor.customizeclass.data.ReportSummary;
import com.melridor.customizeclass.data.SleepSegment;
import com.melridor.customizeclass.data.StabilityAnalytics;
import com.melridor.customizeclass.data.SwimStats;
import com.melridor.health.Activity2;
import com.melridor.health.BloodPressureRecord;
import com.melridor.health.DeviceRecord;
import com.melridor.health.HeartRateRecord2;
import com.melridor.health.MoodRecord;
import com.melridor.health.OxygenRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.StepRecord3;
import com.melridor.health.StepSummary;
import com.melridor.health.UserProfile;
import com.melridor.health.WeightRecord;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;
import tw.com.velrenia.net.AnyRestClientWithoutSSL;

/**
 * Holds no per-request state of its own: the status code and body of a reply are read back from
 * the client object that performed the GET, so each method reads them right after its own get and
 * before that client issues another request.
 */
public class FitApiClient {

    //  client without its own ssl setup: the https base, with the default certificate checks
    private AnyRestClientWithoutSSL noSslClient;

    //  social api
    private AnyRestClient socialClient;

    //  gateway api
    private AnyRestClient gatewayClient;

    /**
     * Each request path begins with one of these prefixes, which selects the API version of that
     * endpoint; the trailing slash lets the prefix be joined straight to the rest of the path.
     * Endpoints under different prefixes are parsed here with different reply keys (returnData in
     * some, returndata in others), so changing the prefix of a request may require changing its
     * parsing as well.
     */
    private final String apiPrefix20140704 = "v20140704/";
    private final String apiPrefix20141216 = "v20141216/";
    private final String apiPrefix20150615 = "v20150615/";
    private final String apiPrefix20151123 = "v20151123/";
    private final String apiPrefix20151231 = "v20151231/";
    private final String apiPrefix20160311 = "v20160311/";
    private final String apiPrefix20160816 = "v20160816/";
    private final String apiPrefix20160825 = "v20160825/";
    private final String apiPrefix20160906 = "v20160906/";
    private final String apiPrefix20161123 = "v20161123/";

    /**
     * Builds the three clients the same way, differing only in the endpoint taken from
     * EndpointConfig. The checked exceptions come from constructing and initializing the clients
     * and are passed to the caller, so a failure yields no instance at all rather than one with a
     * missing client.
     */
    public FitApiClient(Context context) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
        noSslClient = new AnyRestClientWithoutSSL(context);
        noSslClient.initialize(EndpointConfig.getEndpoint(context));
        noSslClient.SetTimeout(120);
        // The User-Agent is built from the context for each client, so every request from this
        // instance identifies the app in the same way whichever client sends it.
        noSslClient.addHeader("User-Agent", MelridorUtils.getUserAgent(context, "MelriDor Fit"));

        gatewayClient = new AnyRestClient(context);
        gatewayClient.initialize(EndpointConfig.getGatewayEndpoint(context));
        gatewayClient.SetTimeout(120);
        gatewayClient.addHeader("User-Agent", MelridorUtils.getUserAgent(context, "MelriDor Fit"));

        socialClient = new AnyRestClient(context);
        socialClient.initialize(EndpointConfig.getSocialEndpoint(context));
        socialClient.SetTimeout(120);
        socialClient.addHeader("User-Agent", MelridorUtils.getUserAgent(context, "MelriDor Fit"));
    }

    /**
     * Adds the session cookie to all three clients so later requests on any of them carry it; a
     * client left out here would send its requests without it. Whether a second call replaces or
     * adds to the earlier header depends on addHeader.
     */
    public void setCookie(String cookie) {
        noSslClient.addHeader("Cookie", cookie);
        gatewayClient.addHeader("Cookie", cookie);
        socialClient.addHeader("Cookie", cookie);
    }

    /**
     * Turns a non-200 reply into the message string passed to onError. A 301 or 302 yields the
     * redirect location behind a RedirectedUrl: prefix, which lets a listener tell a redirect
     * apart from a server message by that prefix. Any other status reads the message field of a
     * JSON body; a body that is not JSON is caught and logged and the result is null, while a JSON
     * body without a message field gives an empty string.
     */
    private String parseError(int status, AnyRestClient anyRestClient) {
        String error = null;
        if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
            error = "RedirectedUrl:" + MelridorUtils.getRedirectLocation(anyRestClient);
        } else {
            try {
                JSONObject obj = new JSONObject(anyRestClient.getBody());
                error = obj != null ? obj.optString("message") : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return error;
    }

    /**
     * Same logic as the overload above for the client class that is a separate type from
     * AnyRestClient; the overload is chosen by the argument's declared type, so each client
     * reaches the matching copy.
     */
    private String parseError(int status, AnyRestClientWithoutSSL anyRestClient) {
        String error = null;
        if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
            error = "RedirectedUrl:" + MelridorUtils.getRedirectLocation(anyRestClient);
        } else {
            try {
                JSONObject obj = new JSONObject(anyRestClient.getBody());
                error = obj != null ? obj.optString("message") : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return error;
    }

    /**
     * GET run profile from api
     */
    public void getRunProfile(String gid, final DataCallbacks.SingleItemCallback cb) throws IOException, ParseException, JSONException {
        // gid is inserted into the path unencoded, unlike the dates in the range queries further
        // down.
        String requestUrl = apiPrefix20141216 + String.format("runApp/profile/%s", gid);
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            UserProfile profile = null;
            // A profile is built only when runMemberProfile is present; otherwise onItemLoaded is
            // still called, with null, so the listener must accept a null item.
            if (body.optJSONObject("runMemberProfile") != null) {
                profile = new UserProfile();
                // The id comes from the top-level gid field of the reply, not from the argument,
                // and no Context is passed here, whereas parseActivities passes one for the
                // owner's avatar.
                profile.setGidAndResolveAvatar(null, body.optInt("gid"));
                // fullname and username come from the nested goose object, which the reply must
                // contain whenever runMemberProfile is present, because optJSONObject returns null
                // for an absent key and the chained call then throws.
                profile.setFullname(body.optJSONObject("goose").optString("fullname"));
                profile.setUsername(body.optJSONObject("goose").optString("username"));
                // The birthday text must match the pattern exactly; a ParseException ends the
                // method before any callback and reaches the caller. The pattern is read in the
                // device's default time zone.
                profile.setBirthday(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(body.optJSONObject("runMemberProfile").optString("birthday")));
                // Any gender text other than female, ignoring case, including an absent field, is
                // stored as male.
                profile.setGender(body.optString("gender").equalsIgnoreCase("female") ? "female" : "male");
                // Only the text 1 marks the profile as pregnant; 0, true or an absent field all
                // give false.
                profile.setPregnant(body.optJSONObject("runMemberProfile").optString("isPregnant").equalsIgnoreCase("1"));
                // Height and weight arrive as text; an absent field gives an empty string, and
                // Float.valueOf then throws NumberFormatException, which propagates to the caller
                // without a callback.
                profile.setHeight(Float.valueOf(body.optJSONObject("runMemberProfile").optString("height")));
                profile.setWeight(Float.valueOf(body.optJSONObject("runMemberProfile").optString("weight")));
                // The unit is read from runProfileSettings then ownerProfileSettings; anything
                // other than metric, ignoring case, is stored as imperial.
                profile.setSystemUnit(body.optJSONObject("runProfileSettings").optJSONObject("ownerProfileSettings").optString("unit").equalsIgnoreCase("metric") ? "metric" : "imperial");
                profile.setCommitted(true);
            }
            cb.onItemLoaded(profile);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * GET available devices from api
     */
    public void getDevices(String gid, final DataCallbacks.DataListCallback cb) throws IOException, ParseException, JSONException {
        // Lists the user's paired devices, keeping at most one record per product line: the one
        // synced most recently.
        String requestUrl = apiPrefix20140704 + String.format("fit/%s/members/devices", gid);
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            ArrayList<DeviceRecord> devices = new ArrayList<DeviceRecord>();
            // This endpoint uses the camel-case returnData key; the array must be present, since
            // length is called on it without a null check.
            JSONArray jsonArray = body.optJSONArray("returnData");
            if (jsonArray.length() != 0) {
                boolean checkCareDupDev = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An entry is kept only if its macAddress passes
                    // BluetoothAdapter.checkBluetoothAddress, which accepts only upper-case
                    // colon-separated hex, and its productLine is accepted by
                    // isSupportedProductLine.
                    if (BluetoothAdapter.checkBluetoothAddress(jsonArray.optJSONObject(i).optString("macAddress"))
                            && isSupportedProductLine(jsonArray.optJSONObject(i).optString("productLine"))) {
                        DeviceRecord deviceRecord = new DeviceRecord();
                        // details must be an object in every kept entry, because it is read before
                        // any null check.
                        JSONObject detail = jsonArray.optJSONObject(i).optJSONObject("details");
                        // Version tags are compared as plain strings, so a details object whose
                        // tag sorts below the fixed tag, or that has none (the default 0 sorts
                        // below any text starting with v), is rebuilt in the newer shape.
                        if (detail.optString("detailsVersion", "0").compareTo("v20160527") < 0) {
                            // The rebuilt object holds only the version tag and the four copied
                            // fields; any other keys of the old details are dropped, and absent
                            // fields become empty strings.
                            JSONObject updatedDetail = new JSONObject();
                            updatedDetail.put("detailsVersion", "v20160527");
                            updatedDetail.put("pairTime", detail.optString("pairTime"));
                            updatedDetail.put("pairCode", detail.optString("pairCode"));
                            updatedDetail.put("firmwareVersion", detail.optString("firmwareVersion"));
                            updatedDetail.put("serialNumber", detail.optString("serialNumber"));
                            deviceRecord.setDetails(updatedDetail.toString());
                        } else {
                            deviceRecord.setDetails(detail.toString());
                        }
                        // The entry's own gid is read as text and parsed; a non-numeric value
                        // throws NumberFormatException out of the method.
                        deviceRecord.setGid(Integer.valueOf(jsonArray.optJSONObject(i).optString("gid")));
                        deviceRecord.setCommit(true);
                        // lastSyncTime drives the duplicate handling below, so every kept entry
                        // needs a parsable value; a ParseException ends the method before the
                        // callback.
                        deviceRecord.setLastSyncTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonArray.optJSONObject(i).optString("lastSyncTime")));
                        deviceRecord.setMacAddress(jsonArray.optJSONObject(i).optString("macAddress"));
                        deviceRecord.setProductLine(jsonArray.optJSONObject(i).optString("productLine"));
                        deviceRecord.setUuid(jsonArray.optJSONObject(i).optString("uuid"));
                        deviceRecord.setCommit(true);

                        // Duplicate handling: a new record replaces the stored one for its slot
                        // unless the stored one was synced strictly later. Ordinary devices have
                        // one slot per productLine, and all care models share a single slot.
                        // Example: entries A synced at 10:00 and B at 09:00 on the same line leave
                        // only A; had B also been 10:00, B would replace A, since ties go to the
                        // later entry.
                        boolean isDeviceSaved = true;
                        if (isCareDeviceModel(deviceRecord.getProductLine())) {
                            // The first care device needs no scan because no care record can be in
                            // the list yet; setting the flag makes each later care device scan for
                            // it.
                            if (!checkCareDupDev) {
                                checkCareDupDev = true;
                            } else {
                                for (int j = 0; j < devices.size(); j++) {
                                    if (isCareDeviceModel(devices.get(j).getProductLine())) {
                                        // At most one care record can be in the list, so the loop
                                        // stops at the first match after deciding to keep or
                                        // replace.
                                        if (!devices.get(j).getLastSyncTime().after(deviceRecord.getLastSyncTime())) {
                                            // The loop ends right after the removal, so the
                                            // shifted indexes are never visited.
                                            devices.remove(devices.get(j));
                                        } else {
                                            isDeviceSaved = false;
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (int j = 0; j < devices.size(); j++) {
                                // Product lines are compared with equals, so codes that differ
                                // only in case occupy separate slots.
                                if (devices.get(j).getProductLine().equals(deviceRecord.getProductLine())) {
                                    if (!devices.get(j).getLastSyncTime().after(deviceRecord.getLastSyncTime())) {
                                        devices.remove(devices.get(j));
                                    } else {
                                        isDeviceSaved = false;
                                    }
                                    break;
                                }
                            }
                        }

                        if (isDeviceSaved) {
                            devices.add(deviceRecord);
                        }
                    }
                }
            }
            // The list may be empty, for instance when no entry passes the filter; the listener
            // still receives onDataList.
            cb.onDataList(devices);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Product lines accepted by getDevices; an empty string from a missing productLine falls to
     * default and is rejected.
     */
    private boolean isSupportedProductLine(String productLine) {
        switch (productLine){
            case "GW002"       :
            case "GW003"       :
            case "GW005"       :
            case "GW001"       :
            case "GW004"       :
            case "SpovanPilot" :
                return true;
            default:
                return false;
        }
    }

    /**
     * Models that getDevices treats as one shared slot, so at most one of them is returned.
     */
    private boolean isCareDeviceModel(String model){
        switch (model){
            case "MelriDor_CARE"        :
            case "MelriDor_CAREX"       :
            case "MelriDor_CAREXPlusHR" :
            case "MelriDor_CAREONE"     :
                return true;
            default:
                return false;
        }
    }

    /**
     * GET weight data from api
     */
    public void getWeightData(String gid, String startDate, String endDate, final DataCallbacks.SampleListCallback cb) throws IOException, ParseException, JSONException {
        // Both dates are URL-encoded as UTF-8 path segments, so values containing spaces or colons
        // keep the path intact; the other date-range queries build their paths the same way,
        // except getActivityReport.
        String requestUrl = apiPrefix20160311 + String.format("fit/%s/weightData/%s/%s", gid, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            ArrayList<WeightRecord> dataList = new ArrayList<>();
            // This endpoint nests data as returndata (lower case), then deviceData, then
            // intervalData. Only the first returndata element is read, so any later data source is
            // ignored.
            JSONArray returnData = body.optJSONArray("returndata");
            if (returnData != null && returnData.length() > 0) {
                JSONObject dataSource0 = (JSONObject) returnData.opt(0);
                JSONArray deviceData = dataSource0.optJSONArray("deviceData");
                if (deviceData != null && deviceData.length() > 0) {
                    for (int i = 0; i < deviceData.length(); i++) {
                        JSONObject eachDevice = deviceData.optJSONObject(i);
                        if (eachDevice != null) {
                            JSONArray intervalData = eachDevice.optJSONArray("intervalData");
                            if (intervalData != null && intervalData.length() > 0) {
                                for (int j = 0; j < intervalData.length(); j++) {
                                    WeightRecord weightRecord = new WeightRecord();
                                    // Each interval element must be a JSON object; the cast throws
                                    // otherwise and the method ends without a callback.
                                    JSONObject eachRecord = (JSONObject) intervalData.opt(j);
                                    weightRecord.setTimestamp(MelridorUtils.parseDate(eachRecord.optString("startTime"), "yyyy-MM-dd HH:mm:ss"));
                                    // The value is multiplied by 1000 before storing, so 1500
                                    // becomes 1500000; an absent field gives 0.
                                    weightRecord.setLastUpdateTime(eachRecord.optLong("lastUpdateTime") * 1000L);
                                    // optDouble yields NaN for an absent or non-numeric data
                                    // field, and the float cast keeps it NaN.
                                    weightRecord.setWeight((float) eachRecord.optDouble("data"));
                                    dataList.add(weightRecord);
                                }
                            }
                        }
                    }
                }
            }
            cb.onSamples(dataList);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * GET step data from api and aggregate
     * into step summaries (a day, a record)
     * @param gid user identifier
     * @param startDate start date
     * @param endDate end date
     * @param cb the callback instance to return the day records
     */
    public void getStepsData(String gid, String startDate, String endDate, final DataCallbacks.AlertListCallback cb) throws IOException, JSONException {
        // Same path shape and reply nesting as getWeightData, but the intervals are merged into
        // one record per device per day.
        String requestUrl = apiPrefix20160311 + String.format("fit/%s/stepsData/%s/%s", gid, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            ArrayList<StepRecord3> dataList = new ArrayList<>();
            JSONArray returnData = body.optJSONArray("returndata");
            if (returnData != null && returnData.length() > 0) {
                JSONObject dataSource0 = (JSONObject) returnData.opt(0);
                JSONArray deviceData = dataSource0.optJSONArray("deviceData");
                if (deviceData != null && deviceData.length() > 0) {
                    for (int i = 0; i < deviceData.length(); i++) {
                        // The day buffer is created per device, so records from different devices
                        // are never merged into one day.
                        ArrayList<StepRecord3> stepRecords = new ArrayList<>();
                        JSONObject eachDevice = deviceData.optJSONObject(i);
                        if (eachDevice != null) {
                            JSONArray intervalData = eachDevice.optJSONArray("intervalData");
                            if (intervalData != null && intervalData.length() > 0) {
                                for (int j = 0; j < intervalData.length(); j++) {
                                    JSONObject eachRecord = (JSONObject) intervalData.opt(j);

                                    //  check if something wrong with this data set
                                    JSONObject recordData = eachRecord.optJSONObject("data");
                                    if (recordData != null) {

                                        //  check if this is first step record
                                        if (stepRecords.size() == 0 || isSameStepDay(stepRecords, eachRecord)) {
                                            addStepRecord(stepRecords, eachRecord, recordData);
                                        } else {
                                            //  not first unit and a new day
                                            flushStepRecords(dataList, stepRecords, gid, eachDevice.optString("deviceType"));
                                            addStepRecord(stepRecords, eachRecord, recordData);
                                        }
                                    }
                                }
                                //  end of each device data
                                flushStepRecords(dataList, stepRecords, gid, eachDevice.optString("deviceType"));
                            }
                        }
                    }
                }
            }
            // onAlerts receives the merged day records, one per device per day group, in device
            // order.
            cb.onAlerts(dataList);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Compares the yyyy-MM-dd form of the first buffered record's timestamp with the text before
     * the first space of startTime. It needs a non-empty buffer, which the caller ensures by
     * checking the size first.
     */
    private boolean isSameStepDay(ArrayList<StepRecord3> stepRecords, JSONObject eachRecord) {
        String currentDay = MelridorUtils.formatDate(stepRecords.get(0).getTimestamp(), "yyyy-MM-dd");
        String recordDay = eachRecord.optString("startTime").split(" ")[0];
        return currentDay.equalsIgnoreCase(recordDay);
    }

    /**
     * steps, calories and distance arrive as text and are parsed with Integer.valueOf; an absent
     * or non-integer value such as 12.5 throws and is caught, so that one record is left out while
     * the rest continue.
     */
    private void addStepRecord(ArrayList<StepRecord3> stepRecords, JSONObject eachRecord, JSONObject recordData) {
        try {
            StepRecord3 currentRecord = new StepRecord3();
            currentRecord.setSteps(Integer.valueOf(recordData.optString("steps")));
            currentRecord.setCalories(Integer.valueOf(recordData.optString("calories")));
            currentRecord.setDistance(Integer.valueOf(recordData.optString("distance")));
            currentRecord.setTimestamp(MelridorUtils.parseDate(eachRecord.optString("startTime"), "yyyy-MM-dd HH:mm:ss"));

            stepRecords.add(currentRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the buffered records into one day record and appends it to dataList. The catch covers
     * an empty buffer (get(0) throws before anything is added) and a non-numeric gid; in both
     * cases nothing is added for that group.
     */
    private void flushStepRecords(ArrayList<StepRecord3> dataList, ArrayList<StepRecord3> stepRecords, String gid, String deviceType) {
        try {
            StepRecord3 dayRecords = new StepRecord3();
            // Hourly breakdown with one slot for each of the 24 hours, all starting at zero.
            ArrayList<Integer> stepsEachHour = new ArrayList<>();
            for (int k = 0; k < 24; k++) {
                stepsEachHour.add(0);
            }
            for (StepRecord3 eachStep : stepRecords) {
                //  merge into a single day record
                stepsEachHour.set(MelridorUtils.getHourOfDay(eachStep.getTimestamp()), eachStep.getSteps());
                dayRecords.setSteps(dayRecords.getSteps() + eachStep.getSteps());
                dayRecords.setCalories(dayRecords.getCalories() + eachStep.getCalories());
                dayRecords.setDistance(dayRecords.getDistance() + eachStep.getDistance());
            }
            dayRecords.setGid(Integer.valueOf(gid));
            dayRecords.setManageSteps(stepsEachHour);
            // The day record is stamped with the start of the day of the first buffered record.
            dayRecords.setTimestamp(MelridorUtils.getStartOfDay(stepRecords.get(0).getTimestamp()));
            dayRecords.setSourceName(deviceType);
            dayRecords.setCommit(true);

            //  save this dayRecords to dataList
            dataList.add(dayRecords);
            // Clearing lets the caller reuse the same buffer for the next day; it is reached only
            // when every earlier step succeeded, so after a caught exception the old records stay
            // and the next day's records are added to them.
            stepRecords.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches sleep intervals and groups each device's intervals into sleep-day records of merged
     * segments, using the same buffer-and-flush flow as getStepsData.
     */
    public void getSleepData(String gid, String startDate, String endDate, final DataCallbacks.ReportListCallback cb) throws IOException, ParseException, JSONException {
        String requestUrl = apiPrefix20160311 + String.format("fit/%s/sleepData/%s/%s", gid, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            ArrayList<SleepRecord2> dataList = new ArrayList<SleepRecord2>();
            JSONArray returnData = body.optJSONArray("returndata");
            if (returnData != null && returnData.length() > 0) {
                JSONObject dataSource0 = (JSONObject) returnData.opt(0);
                JSONArray deviceData = dataSource0.optJSONArray("deviceData");
                if (deviceData != null && deviceData.length() > 0) {
                    for (int i = 0; i < deviceData.length(); i++) {
                        ArrayList<SleepRecord2> sleepRecords = new ArrayList<SleepRecord2>();
                        JSONObject eachDevice = deviceData.optJSONObject(i);
                        if (eachDevice != null) {
                            JSONArray intervalData = eachDevice.optJSONArray("intervalData");
                            if (intervalData != null && intervalData.length() > 0) {
                                for (int j = 0; j < intervalData.length(); j++) {
                                    JSONObject eachRecord = (JSONObject) intervalData.opt(j);

                                    // Unlike the step grouping, membership is decided by the sleep
                                    // window around the first buffered record rather than by its
                                    // calendar day.
                                    if (sleepRecords.size() == 0 || isWithinSleepDay(sleepRecords, eachRecord)) {
                                        addSleepSegment(sleepRecords, eachRecord);
                                    } else {
                                        //  not first unit and outside the current sleep day
                                        //  save durations
                                        flushSleepSegments(dataList, sleepRecords, gid, eachDevice.optString("deviceType"));
                                        addSleepSegment(sleepRecords, eachRecord);
                                    }
                                }
                                //  end of each device data
                                //  save this dayRecords to dataList
                                flushSleepSegments(dataList, sleepRecords, gid, eachDevice.optString("deviceType"));
                            }
                        }
                    }
                }
            }
            cb.onReports(dataList);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Window bounds come from MelridorUtils for the first buffered record's timestamp. The test is
     * strict on both sides, so a record starting exactly at either bound begins a new group. A
     * ParseException from the record's startTime is not caught here and leaves getSleepData before
     * its callback.
     */
    private boolean isWithinSleepDay(ArrayList<SleepRecord2> sleepRecords, JSONObject eachRecord) throws ParseException {
        Date startDate = MelridorUtils.getSleepWindowStart(sleepRecords.get(0).getTimestamp());
        Date endDate = MelridorUtils.getSleepWindowEnd(sleepRecords.get(0).getTimestamp());
        Date recordDate = MelridorUtils.parseDate(eachRecord.optString("startTime"), "yyyy-MM-dd HH:mm:ss");

        return recordDate.after(startDate) && recordDate.before(endDate);
    }

    /**
     * data holds an integer score as text; an unparsable score or time throws, is caught and
     * logged, and that interval is left out.
     */
    private void addSleepSegment(ArrayList<SleepRecord2> sleepRecords, JSONObject eachRecord) {
        try {
            SleepRecord2 currentRecord = new SleepRecord2();
            currentRecord.setTimestamp(MelridorUtils.parseDate(eachRecord.optString("startTime"), "yyyy-MM-dd HH:mm:ss"));
            currentRecord.setEndTime(MelridorUtils.parseDate(eachRecord.optString("endTime"), "yyyy-MM-dd HH:mm:ss"));
            currentRecord.setScore(Integer.valueOf(eachRecord.optString("data")));

            sleepRecords.add(currentRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one sleep-day record from the buffer, joining neighbouring intervals. Two intervals
     * merge when they share a score and the earlier one's end equals the later one's start to the
     * millisecond. Example: 01:00 to 01:10 with score 2 and 01:10 to 01:20 with score 2 become one
     * segment from 01:00 to 01:20, while a following 01:20 to 01:30 with score 3 starts a new one.
     * Touching intervals with different scores, or intervals with a gap, stay apart.
     */
    private void flushSleepSegments(ArrayList<SleepRecord2> dataList, ArrayList<SleepRecord2> sleepRecords, String gid, String deviceType) {
        try {
            SleepRecord2 dayRecord = new SleepRecord2();
            ArrayList<SleepSegment> sleepSegments = new ArrayList<>();
            for (SleepRecord2 eachSleep : sleepRecords) {
                SleepSegment currentSleepSegment = new SleepSegment();
                currentSleepSegment.setStartTime(eachSleep.getTimestamp());
                currentSleepSegment.setEndTime(eachSleep.getEndTime());
                currentSleepSegment.setScore(eachSleep.getScore());
                boolean isContinued = false;
                if (sleepSegments.size() > 0) {
                    SleepSegment lastSleepSegment = sleepSegments.get(sleepSegments.size() - 1);
                    if (lastSleepSegment.getScore() == currentSleepSegment.getScore() && lastSleepSegment.getEndTime().getTime() == currentSleepSegment.getStartTime().getTime()) {
                        isContinued = true;
                    }
                }
                if (isContinued) {
                    // Merging keeps the earlier start and the current end by replacing the last
                    // segment, so a chain of any length collapses into one segment.
                    currentSleepSegment.setStartTime(sleepSegments.get(sleepSegments.size() - 1).getStartTime());
                    sleepSegments.remove(sleepSegments.size() - 1);
                }
                sleepSegments.add(currentSleepSegment);
            }
            dayRecord.setGid(Integer.valueOf(gid));
            dayRecord.setSleepSegments(sleepSegments);
            // The day record is keyed by the end of the first interval's sleep window, not by the
            // interval's own start.
            dayRecord.setTimestamp(MelridorUtils.getSleepWindowEnd(sleepRecords.get(0).getTimestamp()));
            dayRecord.setSourceName(deviceType);
            dayRecord.setCommitted(true);

            //  save this dayRecords to dataList
            dataList.add(dayRecord);
            // As in flushStepRecords, the buffer is cleared only on success, so the caller can
            // reuse it for the next group.
            sleepRecords.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches daily step goals under the camel-case returnData key; each entry becomes a
     * StepRecord2 carrying the goal and its day.
     */
    public void getStepGoals(String gid, String startDate, String endDate, final DataCallbacks.GoalListCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20140704 + String.format("fit/%s/care/activity/stepGoals/%s/%s", gid, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            ArrayList<StepRecord2> stepGoalList = new ArrayList<>();
            JSONArray returnData = body.optJSONArray("returnData");
            if (returnData != null && returnData.length() > 0) {
                for (int i = 0; i < returnData.length(); i++) {
                    // Non-object entries are skipped; an entry whose steps, date or the gid
                    // argument fail to parse is dropped by the catch below, and the remaining
                    // entries still load.
                    if (returnData.optJSONObject(i) != null) {
                        try {
                            StepRecord2 stepGoal = new StepRecord2();
                            stepGoal.setGid(Integer.valueOf(gid));
                            int stepGoalInt = Integer.valueOf(returnData.optJSONObject(i).optString("steps"));
                            //  goals below 8000 steps are raised to 8000
                            stepGoal.setStepGoal(stepGoalInt < 8000 ? 8000 : stepGoalInt);
                            // The day comes from the date field through MelridorUtils.parseDay.
                            stepGoal.setTimestamp(MelridorUtils.parseDay(returnData.optJSONObject(i).optString("date")));
                            stepGoal.setCommitted(true);
                            stepGoalList.add(stepGoal);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            cb.onGoals(stepGoalList);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Fetches mood entries from the same returndata, deviceData and intervalData nesting as the
     * weight query, one record per interval.
     */
    public void getMoodData(String gid, String startDate, String endDate, final DataCallbacks.EntryListCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20160311 + String.format("fit/%s/moodData/%s/%s", gid, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            ArrayList<MoodRecord> moodRecords = new ArrayList<>();
            JSONArray returnData = body.optJSONArray("returndata");
            if (returnData != null && returnData.length() > 0) {
                JSONObject dataSource0 = (JSONObject) returnData.opt(0);
                JSONArray deviceData = dataSource0.optJSONArray("deviceData");
                if (deviceData != null && deviceData.length() > 0) {
                    for (int i = 0; i < deviceData.length(); i++) {
                        JSONObject eachDevice = deviceData.optJSONObject(i);
                        if (eachDevice != null) {
                            JSONArray intervalData = eachDevice.optJSONArray("intervalData");
                            if (intervalData != null && intervalData.length() > 0) {
                                for (int j = 0; j < intervalData.length(); j++) {
                                    // getJSONObject, unlike the opt calls elsewhere, throws
                                    // JSONException for a non-object interval element, which ends
                                    // the method without a callback; intervals without a data
                                    // object are skipped.
                                    JSONObject moodData = intervalData.getJSONObject(j).optJSONObject("data");
                                    if (moodData != null) {
                                        // A gid or startTime that fails to parse drops only this
                                        // entry.
                                        try {
                                            MoodRecord moodRecord = new MoodRecord();
                                            moodRecord.setGid(Integer.valueOf(gid));
                                            moodRecord.setMood(moodData.optString("mood"));
                                            moodRecord.setComment(moodData.optString("comment"));
                                            // The device type of the enclosing deviceData element
                                            // is kept as the entry's input source.
                                            moodRecord.setInputSource(eachDevice.optString("deviceType"));
                                            moodRecord.setTimestamp(MelridorUtils.parseDate(intervalData.getJSONObject(j).optString("startTime"), "yyyy-MM-dd HH:mm:ss"));
                                            moodRecord.setCommitted(true);

                                            moodRecords.add(moodRecord);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            cb.onEntries(moodRecords);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Fetches blood-pressure readings, one record per returnData element, with no grouping.
     */
    public void getBloodPressureData(String gid, String startDate, String endDate, final DataCallbacks.SummaryListCallback cb) throws IOException, ParseException, JSONException {
        String requestUrl = apiPrefix20150615 + String.format("fit/%s/bpData/%s/%s", gid, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject obj = new JSONObject(noSslClient.getBody());
            ArrayList<BloodPressureRecord> dataList = new ArrayList<>();
            JSONArray jsonArray = obj.optJSONArray("returnData");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    BloodPressureRecord bloodPressureRecord = new BloodPressureRecord();
                    // Every element must be a JSON object; optJSONObject returns null otherwise
                    // and the chained reads throw.
                    bloodPressureRecord.setTimestamp(MelridorUtils.parseDate(jsonArray.optJSONObject(i).optString("timestamp"), "yyyy-MM-dd HH:mm:ss"));
                    // Absent numeric fields become 0 through optInt.
                    bloodPressureRecord.setDiastolic(jsonArray.optJSONObject(i).optInt("diastolic"));
                    bloodPressureRecord.setSystolic(jsonArray.optJSONObject(i).optInt("systolic"));
                    bloodPressureRecord.setPulse(jsonArray.optJSONObject(i).optInt("pulse"));
                    bloodPressureRecord.setIrregularHeartbeat(jsonArray.optJSONObject(i).optInt("ihb"));
                    // bpLevel is stored as a colour name produced by bpLevelName.
                    bloodPressureRecord.setBpLevel(bpLevelName(jsonArray.optJSONObject(i).optInt("bpLevel")));
                    dataList.add(bloodPressureRecord);
                }
            }
            cb.onSummaries(dataList);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Level 0, which optInt gives for an absent field, and any number outside 1 to 4 map to none.
     */
    private String bpLevelName(int bplevel) {
        switch (bplevel) {
            case 1:
                return "green";
            case 2:
                return "yellow";
            case 3:
                return "orange";
            case 4:
                return "red";
            default:
                return "none";
        }
    }

    /**
     * Fetches pulse readings, one record per returnData element holding a timestamp and pulse; an
     * absent pulse becomes 0.
     */
    public void getPulseData(String gid, String startDate, String endDate, final DataCallbacks.RecordListCallback cb) throws IOException, ParseException, JSONException {
        String requestUrl = apiPrefix20160816 + String.format("fit/%s/pulseData/%s/%s", gid, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject obj = new JSONObject(noSslClient.getBody());
            ArrayList<HeartRateRecord2> dataList = new ArrayList<>();
            JSONArray jsonArray = obj.optJSONArray("returnData");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HeartRateRecord2 heartRateRecord = new HeartRateRecord2();
                    heartRateRecord.setTimestamp(MelridorUtils.parseDate(jsonArray.optJSONObject(i).optString("timestamp"), "yyyy-MM-dd HH:mm:ss"));
                    heartRateRecord.setPulse(jsonArray.optJSONObject(i).optInt("pulse"));
                    dataList.add(heartRateRecord);
                }
            }
            cb.onRecords(dataList);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Same shape as getPulseData, reading the spo2 field into OxygenRecord.
     */
    public void getSpo2Data(String gid, String startDate, String endDate, final DataCallbacks.LevelListCallback cb) throws IOException, ParseException, JSONException {
        String requestUrl = apiPrefix20160816 + String.format("fit/%s/spo2Data/%s/%s", gid, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject obj = new JSONObject(noSslClient.getBody());
            ArrayList<OxygenRecord> dataList = new ArrayList<>();
            JSONArray jsonArray = obj.optJSONArray("returnData");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    OxygenRecord oxygenRecord = new OxygenRecord();
                    oxygenRecord.setTimestamp(MelridorUtils.parseDate(jsonArray.optJSONObject(i).optString("timestamp"), "yyyy-MM-dd HH:mm:ss"));
                    oxygenRecord.setSpO2(jsonArray.optJSONObject(i).optInt("spo2"));
                    dataList.add(oxygenRecord);
                }
            }
            cb.onLevels(dataList);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Fetches one page of activity summaries; offset and rows are written into the path as decimal
     * numbers.
     */
    public void getActivitySummaries(Context context, String gid, int offset, int rows, final DataCallbacks.ModelListCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20161123 + String.format(Locale.getDefault(), "runApp/profile/%s/activity/summary/%d/%d", gid, offset, rows);
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            // The server's lastUpdateTime is saved under the listActivities preferences, the same
            // key getActivitiesUpdatedSince writes, before the list is parsed; apply writes in the
            // background, and the value stays saved even if parsing then throws.
            SharedPreferences.Editor editor = context.getSharedPreferences("listActivities", Context.MODE_PRIVATE).edit();
            editor.putString("lastUpdateTime", body.optString("lastUpdateTime"));
            editor.apply();
            ArrayList<Activity2> activities = parseActivities(context, gid, body);
            cb.onModels(activities);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Fetches only activities changed since lastUpdateTime, which is URL-encoded into the path,
     * then stores the newer lastUpdateTime from the reply under the same preference key.
     */
    public void getActivitiesUpdatedSince(Context context, String gid, String lastUpdateTime, final DataCallbacks.ModelListCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20161123 + String.format("runApp/profile/%s/activity/summary/lastUpdateTime/%s", gid, URLEncoder.encode(lastUpdateTime, "UTF-8"));
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(noSslClient.getBody());
            SharedPreferences.Editor editor = context.getSharedPreferences("listActivities", Context.MODE_PRIVATE).edit();
            editor.putString("lastUpdateTime", body.optString("lastUpdateTime"));
            editor.apply();
            ArrayList<Activity2> activities = parseActivities(context, gid, body);
            cb.onModels(activities);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * The reply body must be a JSON array, which goes to the listener as is without conversion to
     * models.
     */
    public void getDeletedActivities(String gid, final DataCallbacks.JsonDataCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20141216 + String.format("runApp/activity/deletedList/%s", gid);
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            cb.onJsonData(new JSONArray(noSslClient.getBody()));
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Writes each list entry onto the Activity2 that the local database returns for its id, so
     * fields not set here keep the values that object already holds. The list, ownerProfile, goose
     * and stats objects must all be present; only the swim block is optional.
     */
    private ArrayList<Activity2> parseActivities(Context context, String gid, JSONObject obj) {
        ArrayList<Activity2> activities = new ArrayList<>();
        JSONArray list = obj.optJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            Activity2 activity = MelridorUtils.getDatabase(context).getActivityById(entry.optInt("id"));
            activity.setActivityId(entry.optInt("id"));
            activity.setTitle(entry.optString("title"));
            activity.setTimezone(entry.optString("timezone"));
            activity.setStartTime(entry.optString("startTime"));

            UserProfile ownerProfile = new UserProfile();
            JSONObject owner = entry.optJSONObject("ownerProfile");
            // The owner profile carries only gid and fullname here; the context lets the avatar be
            // resolved for that gid.
            ownerProfile.setGidAndResolveAvatar(context, owner.optInt("gid"));
            ownerProfile.setFullname(owner.optJSONObject("goose").optString("fullname"));
            activity.setOwnerProfile(ownerProfile);

            ActivityStats activityStats = new ActivityStats();
            JSONObject stats = entry.optJSONObject("stats");
            activityStats.setId(stats.optInt("id"));
            activityStats.setDuration(stats.optInt("duration"));
            activityStats.setDistance((float) stats.optDouble("distance"));
            activityStats.setAvgHeartbeats((float) stats.optDouble("avgHeartbeats"));
            activityStats.setAvgPressure((float) stats.optDouble("avgPressure"));
            activityStats.setAvgTemperature((float) stats.optDouble("avgTemperature"));
            activityStats.setCalories(stats.optInt("calories"));
            activityStats.setSteps(stats.optInt("steps"));
            activityStats.setTotalClimb(stats.optInt("totalClimb"));

            // A SwimStats object is attached even when the entry has no swimStats, leaving its
            // fields at their defaults, so the stats always receive a swim block from this method.
            SwimStats swimStats = new SwimStats();
            if (stats.optJSONObject("swimStats") != null) {
                swimStats.setSwimStroke(stats.optJSONObject("swimStats").optInt("swimStroke"));
                swimStats.setStrokeCount(stats.optJSONObject("swimStats").optInt("strokeCount"));
                swimStats.setAvgStrokeRate(stats.optJSONObject("swimStats").optInt("avgStrokeRate"));
                swimStats.setMaxStrokeRate(stats.optJSONObject("swimStats").optInt("maxStrokeRate"));
                swimStats.setAvgStrokeCount(stats.optJSONObject("swimStats").optInt("avgStrokeCount"));
                swimStats.setAvgSwolf(stats.optJSONObject("swimStats").optInt("avgSwolf"));
            }
            activityStats.setSwimStats(swimStats);
            activity.setStats(activityStats);
            activity.setStaticMapUrl(entry.optString("staticMapUrl"));
            activity.setVisibility(entry.optInt("visibility"));
            activity.setTypeId(entry.optInt("typeID"));
            activity.setActionUrl(entry.optString("actionUrl"));
            activity.setSourceName(entry.optString("sourceName"));
            activity.setCommitted(true);
            activity.setUpdateTime(entry.optString("updateTime"));
            activities.add(activity);
        }
        return activities;
    }

    /**
     * Fetches the activity report for the date range, stores its total item as this month's
     * summary in the local database and returns it. Unlike the range queries above, startDate and
     * endDate go into the path unencoded, and the last path segment is fixed at 1.
     */
    public void getActivityReport(Context context, String gid, String startDate, String endDate, final DataCallbacks.ItemCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20150615 + String.format("runApp/profile/%s/activity/report/%s/%s/%s", gid, startDate, endDate, "1");
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // The stored summary is read only for its primary key; a non-zero key is copied so the
            // saved summary keeps the stored one's identity, while 0 leaves the new object's
            // default.
            StepSummary stepSummary = MelridorUtils.getDatabase(context).getPersonalActivityStatistics();
            // This reply is a bare JSON array rather than an object.
            JSONArray jsonArray = new JSONArray(noSslClient.getBody());
            StepSummary finalStepSummary = new StepSummary();
            finalStepSummary.setOwnerGid(gid);
            if (stepSummary.getPrimaryKey() != 0) {
                finalStepSummary.setPrimaryKey(stepSummary.getPrimaryKey());
            }
            JSONObject thisMonthItem = null;
            // The first element whose item is total, ignoring case, is used; any later match is
            // ignored.
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.optJSONObject(i).optString("item").equalsIgnoreCase("total")) {
                    thisMonthItem = jsonArray.optJSONObject(i);
                    break;
                }
            }
            // Without a total item the summary is still saved and delivered, holding only the
            // owner and key.
            if (thisMonthItem != null) {
                ReportSummary thisMonth = new ReportSummary();
                JSONObject report = thisMonthItem.optJSONObject("report");
                // Each of the eight category objects must exist in report, since parseReportStats
                // reads them without a null check.
                thisMonth.setClimbing(parseReportStats(report, "climbing"));
                thisMonth.setOthers(parseReportStats(report, "others"));
                thisMonth.setRunning(parseReportStats(report, "running"));
                thisMonth.setHiking(parseReportStats(report, "hiking"));
                thisMonth.setSwimming(parseReportStats(report, "swimming"));
                thisMonth.setCycling(parseReportStats(report, "cycling"));
                thisMonth.setTriathlon(parseReportStats(report, "triathlon"));
                thisMonth.setTraffic(parseReportStats(report, "traffic"));
                finalStepSummary.setThisMonth(thisMonth);
            }
            MelridorUtils.getDatabase(context).savePersonalActivityStatistics(finalStepSummary);
            cb.onItem(finalStepSummary);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * optInt truncates fractional values toward zero, so a totalDistance of 12.7 is stored as 12,
     * and an absent field gives 0.
     */
    private ReportStats parseReportStats(JSONObject jsonObject, String itemName) {
        ReportStats reportStats = new ReportStats();
        reportStats.setTotalActivities(jsonObject.optJSONObject(itemName).optInt("totalActivities"));
        reportStats.setTotalDistance(jsonObject.optJSONObject(itemName).optInt("totalDistance"));
        return reportStats;
    }

    /**
     * Fills the given activity in place from its detail summary and returns that same object
     * through onModel. stats, lapStatsData and images must be present in the reply; paceStatsData
     * and analytics are optional.
     */
    public void getActivityDetail(final Activity2 activity, final DataCallbacks.ModelCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20161123 + String.format("runApp/activity/%d/summary", activity.getActivityId());
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject obj = new JSONObject(noSslClient.getBody());
            activity.setTypeId(obj.optInt("typeID"));
            activity.setDescription(obj.optString("description"));
            activity.setNmeaVer(obj.optInt("nmeaVer"));
            activity.setOwnerGID(obj.optInt("ownerGID"));
            activity.setPostTime(obj.optString("postTime"));
            activity.setWeather(obj.optString("weather"));
            // An absent temperature or humidity gives NaN through optDouble.
            activity.setTemperature((float) obj.optDouble("temperature"));
            activity.setHumidity((float) obj.optDouble("humidity"));
            activity.setRace(obj.optBoolean("isRace"));
            activity.setIndoor(obj.optBoolean("isIndoor"));
            activity.setMapViewUrl(obj.optString("mapViewUrl"));

            JSONObject stats = obj.optJSONObject("stats");
            ActivityStats activityStats = new ActivityStats();
            activityStats.setId(stats.optInt("id"));
            activityStats.setDuration(stats.optInt("duration"));
            activityStats.setDistance((float) stats.optDouble("distance"));
            activityStats.setAvgHeartbeats((float) stats.optDouble("avgHeartbeats"));
            activityStats.setAvgPressure((float) stats.optDouble("avgPressure"));
            activityStats.setAvgTemperature((float) stats.optDouble("avgTemperature"));
            activityStats.setCalories(stats.optInt("calories"));
            activityStats.setSteps(stats.optInt("steps"));
            activityStats.setTotalClimb(stats.optInt("totalClimb"));
            // Beyond the fields parseActivities reads, the detail adds elevation, speed, cadence
            // and pace values; absent ones become NaN.
            activityStats.setMaxElevation((float) stats.optDouble("maxElevation"));
            activityStats.setAvgSpeed((float) stats.optDouble("avgSpeed"));
            activityStats.setHighStepCadence((float) stats.optDouble("highStepCadence"));
            activityStats.setAvgStepCadence((float) stats.optDouble("avgStepCadence"));
            activityStats.setAvgPace((float) stats.optDouble("avgPace"));
            activityStats.setAvgElevation((float) stats.optDouble("avgElevation"));
            activityStats.setAvgBikeCadence((float) stats.optDouble("avgBikeCadence"));
            activityStats.setAvgBikeSpeed((float) stats.optDouble("avgBikeSpeed"));

            SwimStats swimStats = new SwimStats();
            if (stats.optJSONObject("swimStats") != null) {
                swimStats.setSwimStroke(stats.optJSONObject("swimStats").optInt("swimStroke"));
                swimStats.setStrokeCount(stats.optJSONObject("swimStats").optInt("strokeCount"));
                swimStats.setAvgStrokeRate(stats.optJSONObject("swimStats").optInt("avgStrokeRate"));
                swimStats.setMaxStrokeRate(stats.optJSONObject("swimStats").optInt("maxStrokeRate"));
                swimStats.setAvgStrokeCount(stats.optJSONObject("swimStats").optInt("avgStrokeCount"));
                swimStats.setAvgSwolf(stats.optJSONObject("swimStats").optInt("avgSwolf"));
            }
            activityStats.setSwimStats(swimStats);
            activity.setStats(activityStats);

            //  lap stats
            ArrayList<ActivityLap> laps = new ArrayList<>();
            JSONArray lapStatsData = obj.optJSONArray("lapStatsData");
            // Each lap keeps most values as text; only maxElevation and avgSpeed are numbers,
            // defaulting to 0 rather than NaN when absent.
            for (int i = 0; i < lapStatsData.length(); i++) {
                JSONObject lapStats = lapStatsData.optJSONObject(i);

                ActivityLap lap = new ActivityLap();
                lap.setStartTime(lapStats.optString("startTime"));
                lap.setSpeed(lapStats.optString("speed"));
                lap.setDuration(lapStats.optString("duration"));
                lap.setDistance(lapStats.optString("distance"));
                lap.setCalories(lapStats.optString("calories"));
                lap.setSubType(lapStats.optString("subType"));
                lap.setAvgHeartbeats(lapStats.optString("avgHeartbeats"));
                lap.setMapViewUrl(lapStats.optString("mapViewUrl"));
                lap.setStaticMapUrl(lapStats.optString("staticMapUrl"));
                lap.setMaxElevation((float) lapStats.optDouble("maxElevation", 0));
                lap.setAvgSpeed((float) lapStats.optDouble("avgSpeed", 0));
                lap.setSteps(lapStats.optString("steps"));

                SwimStats lapSwimStats = new SwimStats();
                if (lapStats.optJSONObject("swimStats") != null) {
                    lapSwimStats.setSwimStroke(lapStats.optJSONObject("swimStats").optInt("swimStroke"));
                    lapSwimStats.setStrokeCount(lapStats.optJSONObject("swimStats").optInt("strokeCount"));
                    lapSwimStats.setAvgStrokeRate(lapStats.optJSONObject("swimStats").optInt("avgStrokeRate"));
                    lapSwimStats.setMaxStrokeRate(lapStats.optJSONObject("swimStats").optInt("maxStrokeRate"));
                    lapSwimStats.setAvgStrokeCount(lapStats.optJSONObject("swimStats").optInt("avgStrokeCount"));
                    lapSwimStats.setAvgSwolf(lapStats.optJSONObject("swimStats").optInt("avgSwolf"));
                }
                lap.setSwimStats(lapSwimStats);

                PaceStats paceStats = new PaceStats();
                ArrayList<PaceEntry> metricPaces = new ArrayList<>();
                // A lap without paceStatsData keeps an empty PaceStats; when the object is
                // present, both its metric and imperial arrays must be present too.
                JSONObject subPaceStatsData = lapStats.optJSONObject("paceStatsData");
                if (subPaceStatsData != null) {
                    JSONArray metric = subPaceStatsData.optJSONArray("metric");
                    for (int m = 0; m < metric.length(); m++) {
                        // Each pace row is itself an array, and every cell is kept as text through
                        // optString, so a number 5.5 is stored as the string 5.5.
                        JSONArray list = (JSONArray) metric.opt(m);
                        PaceEntry paceEntry = new PaceEntry();
                        ArrayList<String> values = new ArrayList<>();
                        for (int n = 0; n < list.length(); n++) {
                            values.add(list.optString(n));
                        }
                        paceEntry.setPaceStatsDataArray(values);
                        metricPaces.add(paceEntry);
                    }
                    paceStats.setMetric(metricPaces);

                    ArrayList<PaceEntry> imperialPaces = new ArrayList<>();
                    JSONArray imperial = subPaceStatsData.optJSONArray("imperial");
                    for (int m = 0; m < imperial.length(); m++) {
                        JSONArray list = (JSONArray) imperial.opt(m);
                        PaceEntry paceEntry = new PaceEntry();
                        ArrayList<String> values = new ArrayList<>();
                        for (int n = 0; n < list.length(); n++) {
                            values.add(list.optString(n));
                        }
                        paceEntry.setPaceStatsDataArray(values);
                        imperialPaces.add(paceEntry);
                    }
                    paceStats.setImperial(imperialPaces);
                }
                lap.setPaceStats(paceStats);

                laps.add(lap);
            }
            activity.setLapStats(laps);

            //  Pace Stats (PaceStats)
            PaceStats paceStats = new PaceStats();
            ArrayList<PaceEntry> metricPaces = new ArrayList<>();
            JSONObject paceStatsData = obj.optJSONObject("paceStatsData");
            if (paceStatsData != null) {
                JSONArray metric = paceStatsData.optJSONArray("metric");
                for (int m = 0; m < metric.length(); m++) {
                    JSONArray list = (JSONArray) metric.opt(m);
                    PaceEntry paceEntry = new PaceEntry();
                    ArrayList<String> values = new ArrayList<>();
                    for (int n = 0; n < list.length(); n++) {
                        values.add(list.optString(n));
                    }
                    paceEntry.setPaceStatsDataArray(values);
                    metricPaces.add(paceEntry);
                }
                paceStats.setMetric(metricPaces);

                ArrayList<PaceEntry> imperialPaces = new ArrayList<>();
                JSONArray imperial = paceStatsData.optJSONArray("imperial");
                for (int m = 0; m < imperial.length(); m++) {
                    JSONArray list = (JSONArray) imperial.opt(m);
                    PaceEntry paceEntry = new PaceEntry();
                    ArrayList<String> values = new ArrayList<>();
                    for (int n = 0; n < list.length(); n++) {
                        values.add(list.optString(n));
                    }
                    paceEntry.setPaceStatsDataArray(values);
                    imperialPaces.add(paceEntry);
                }
                paceStats.setImperial(imperialPaces);
            }
            activity.setPaceStats(paceStats);

            //  images
            ArrayList<ActivityImage> images = new ArrayList<>();
            // Each image must provide mediaThumbnails with 90, 130 and 240 entries, all read
            // without null checks.
            JSONArray jsonImages = obj.optJSONArray("images");
            for (int i = 0; i < jsonImages.length(); i++) {
                JSONObject image = jsonImages.optJSONObject(i);
                ActivityImage activityImage = new ActivityImage();
                activityImage.setMediaUrl(image.optString("mediaUrl"));

                ActivityImageSet imageSet = new ActivityImageSet();
                ImageSize size90 = new ImageSize();
                size90.setWidth(image.optJSONObject("mediaThumbnails").optJSONObject("90").optInt("width"));
                size90.setHeight(image.optJSONObject("mediaThumbnails").optJSONObject("90").optInt("height"));
                size90.setSource(image.optJSONObject("mediaThumbnails").optJSONObject("90").optString("source"));
                imageSet.setSize90(size90);

                ImageSize size130 = new ImageSize();
                size130.setWidth(image.optJSONObject("mediaThumbnails").optJSONObject("130").optInt("width"));
                size130.setHeight(image.optJSONObject("mediaThumbnails").optJSONObject("130").optInt("height"));
                size130.setSource(image.optJSONObject("mediaThumbnails").optJSONObject("130").optString("source"));
                imageSet.setSize130(size130);

                ImageSize size240 = new ImageSize();
                size240.setWidth(image.optJSONObject("mediaThumbnails").optJSONObject("240").optInt("width"));
                size240.setHeight(image.optJSONObject("mediaThumbnails").optJSONObject("240").optInt("height"));
                size240.setSource(image.optJSONObject("mediaThumbnails").optJSONObject("240").optString("source"));
                imageSet.setSize240(size240);

                activityImage.setMediaThumbnails(imageSet);

                images.add(activityImage);
            }
            activity.setImages(images);

            //  Analytics (ActivityAnalytics)
            ActivityAnalytics activityAnalytics = new ActivityAnalytics();
            // When analytics is absent, an empty ActivityAnalytics is still attached.
            JSONObject analytics = obj.optJSONObject("analytics");
            if (analytics != null) {
                activityAnalytics.setSlope(analytics.optString("slope"));
                // slopeWork defaults to 0 when absent, unlike the NaN default of the plain
                // optDouble reads.
                activityAnalytics.setSlopeWork(analytics.optDouble("slopeWork", 0));

                //  Analytics Stability (StabilityAnalytics)
                StabilityAnalytics stabilityAnalytics = new StabilityAnalytics();
                JSONObject stability = analytics.optJSONObject("stability");
                if (stability != null) {
                    // METRIC and IMPERIAL are upper-case keys and each is optional; a missing one
                    // leaves that side of the stability data as it was created.
                    if (stability.optJSONObject("METRIC") != null) {
                        stabilityAnalytics.getMetric().setStabilityIndex(stability.optJSONObject("METRIC").optInt("stabilityIndex"));
                        stabilityAnalytics.getMetric().setAvgStability(stability.optJSONObject("METRIC").optInt("avgStability"));
                        stabilityAnalytics.getMetric().setStabilityScore(stability.optJSONObject("METRIC").optDouble("stabilityScore"));
                    }
                    if (stability.optJSONObject("IMPERIAL") != null) {
                        stabilityAnalytics.getImperial().setStabilityIndex(stability.optJSONObject("IMPERIAL").optInt("stabilityIndex"));
                        stabilityAnalytics.getImperial().setAvgStability(stability.optJSONObject("IMPERIAL").optInt("avgStability"));
                        stabilityAnalytics.getImperial().setStabilityScore(stability.optJSONObject("IMPERIAL").optDouble("stabilityScore"));
                    }
                }
                activityAnalytics.setStability(stabilityAnalytics);
            }
            activity.setAnalytics(activityAnalytics);

            cb.onModel(activity);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Loads the GPS track of an activity, with whole-activity samples, up to five lap sample sets
     * and the centre of each bounding box, then attaches it to the given activity.
     */
    public void getGpsDataSample(final Activity2 activity, final DataCallbacks.ModelCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20160825 + String.format("runApp/activity/%d/gpsDataSample", activity.getActivityId());
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject obj = new JSONObject(noSslClient.getBody());
            GpsTrack track = new GpsTrack();
            // Any non-zero elevationCompleted value counts as true; an absent field gives false.
            track.setElevationCompleted(obj.optInt("elevationCompleted") != 0);

            track.setId(obj.optInt("id"));

            // parseGpsSamples returns an empty list when sample is absent.
            track.setSamples(parseGpsSamples(obj.optJSONArray("sample")));

            // The centre is optional; without it sampleX and sampleY keep their defaults.
            if (obj.optJSONObject("boundingInfo") != null && obj.optJSONObject("boundingInfo").optJSONObject("center") != null) {
                track.setSampleX(obj.optJSONObject("boundingInfo").optJSONObject("center").optDouble("x"));
                track.setSampleY(obj.optJSONObject("boundingInfo").optJSONObject("center").optDouble("y"));
            }

            // Lap sets are stored by position in five fixed slots; with seven laps, the sets at
            // positions 5 and 6 are dropped. A non-array element yields an empty list for its
            // slot.
            JSONArray lapSample = obj.optJSONArray("lapSample");
            if (lapSample != null) {
                for (int j = 0; j < lapSample.length(); j++) {
                    switch (j) {
                        case 0:
                            track.setLap0Samples(parseGpsSamples(lapSample.optJSONArray(j)));
                            break;
                        case 1:
                            track.setLap1Samples(parseGpsSamples(lapSample.optJSONArray(j)));
                            break;
                        case 2:
                            track.setLap2Samples(parseGpsSamples(lapSample.optJSONArray(j)));
                            break;
                        case 3:
                            track.setLap3Samples(parseGpsSamples(lapSample.optJSONArray(j)));
                            break;
                        case 4:
                            track.setLap4Samples(parseGpsSamples(lapSample.optJSONArray(j)));
                            break;
                        default:
                            break;
                    }
                }
            }
            // Bounding centres use the same five positions; an entry lacking center leaves only
            // its own slot unset and does not shift later laps.
            JSONArray lapBoundingInfo = obj.optJSONArray("lapBoundingInfo");
            if (lapBoundingInfo != null) {
                for (int k = 0; k < lapBoundingInfo.length(); k++) {
                    JSONObject lapBounding = lapBoundingInfo.optJSONObject(k);
                    if (lapBounding != null && lapBounding.optJSONObject("center") != null) {
                        switch (k) {
                            case 0:
                                track.setSampleLap0X(lapBounding.optJSONObject("center").optDouble("x"));
                                track.setSampleLap0Y(lapBounding.optJSONObject("center").optDouble("y"));
                                break;
                            case 1:
                                track.setSampleLap1X(lapBounding.optJSONObject("center").optDouble("x"));
                                track.setSampleLap1Y(lapBounding.optJSONObject("center").optDouble("y"));
                                break;
                            case 2:
                                track.setSampleLap2X(lapBounding.optJSONObject("center").optDouble("x"));
                                track.setSampleLap2Y(lapBounding.optJSONObject("center").optDouble("y"));
                                break;
                            case 3:
                                track.setSampleLap3X(lapBounding.optJSONObject("center").optDouble("x"));
                                track.setSampleLap3Y(lapBounding.optJSONObject("center").optDouble("y"));
                                break;
                            case 4:
                                track.setSampleLap4X(lapBounding.optJSONObject("center").optDouble("x"));
                                track.setSampleLap4Y(lapBounding.optJSONObject("center").optDouble("y"));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            activity.setGpsData(track);
            // The activity is marked not committed once the track is attached, whereas
            // parseActivities marks its activities committed.
            activity.setCommitted(false);
            cb.onModel(activity);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * Converts an array of sample objects into points; a null array gives an empty list. Each
     * element must be an object. Absent integer fields become 0 and absent floating fields become
     * NaN, except bikeCadence, which defaults to 0 as flag does.
     */
    private ArrayList<GpsPoint> parseGpsSamples(JSONArray jsonArray) {
        ArrayList<GpsPoint> points = new ArrayList<>();
        if (jsonArray != null) {
            for (int s = 0; s < jsonArray.length(); s++) {
                JSONObject sample = jsonArray.optJSONObject(s);

                GpsPoint gpsPoint = new GpsPoint();
                gpsPoint.setTimestamp(sample.optInt("timestamp"));
                gpsPoint.setAccumulatedDistance((float) sample.optDouble("accumulatedDistance"));
                gpsPoint.setSpeed((float) sample.optDouble("speed"));
                gpsPoint.setHeartRate(sample.optInt("heartRate"));
                gpsPoint.setElevation((float) sample.optDouble("elevation"));
                gpsPoint.setAccumulatedDuration(sample.optInt("accumulatedDuration"));
                gpsPoint.setHeading((float) sample.optDouble("heading"));
                gpsPoint.setEcomposs((float) sample.optDouble("ecomposs"));
                gpsPoint.setStepCadence((float) sample.optDouble("stepCadence"));
                gpsPoint.setX(sample.optDouble("x"));
                gpsPoint.setY(sample.optDouble("y"));
                gpsPoint.setFlag(sample.optInt("flag", 0));
                gpsPoint.setBikeCadence((float) sample.optDouble("bikeCadence", 0));
                points.add(gpsPoint);
            }
        }
        return points;
    }

    /**
     * Loads the comments of an activity, newest first, and attaches them to the given activity.
     * The reply is a JSON array whose entries each need posterProfile with a nested goose object.
     */
    public void getActivityComments(Context context, final Activity2 activity, final DataCallbacks.ModelCallback cb) throws IOException, JSONException {
        String requestUrl = apiPrefix20141216 + String.format("runApp/activity/%d/comments", activity.getActivityId());
        noSslClient.get(requestUrl);
        int responseCode = noSslClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONArray comments = new JSONArray(noSslClient.getBody());
            ArrayList<ActivityComment> activityComments = new ArrayList<>();
            for (int i = 0; i < comments.length(); i++) {
                JSONObject obj = comments.optJSONObject(i);
                ActivityComment activityComment = new ActivityComment();
                activityComment.setId(obj.optInt("id"));
                activityComment.setRefId(obj.optInt("refID"));

                CommentPoster cp = new CommentPoster();
                cp.setGid(obj.optJSONObject("posterProfile").optInt("gid"));
                String photo = "";
                try {
                    // The photo shown is built from the poster's gid through EndpointConfig; if
                    // that throws UnsupportedEncodingException, the photo stays an empty string.
                    photo = EndpointConfig.getAvatarURL(String.valueOf(obj.optJSONObject("posterProfile").optInt("gid")), context);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                obj.optJSONObject("posterProfile").optString("photoUrl");
                cp.setShowPhotoUrl(photo);

                CommentAuthor ca = new CommentAuthor();
                ca.setUsername(obj.optJSONObject("posterProfile").optJSONObject("goose").optString("username"));
                ca.setFullname(obj.optJSONObject("posterProfile").optJSONObject("goose").optString("fullname"));
                cp.setProfile(ca);
                activityComment.setPosterProfile(cp);

                activityComment.setContent(obj.optString("content"));
                activityComment.setPostTime(obj.optString("postTime"));
                activityComments.add(activityComment);
            }
            // Sorts by postTime text in descending order; this gives newest first only while the
            // postTime strings sort in time order, as fixed-width year-first timestamps do.
            Collections.sort(activityComments, new Comparator<ActivityComment>() {
                @Override
                public int compare(ActivityComment o1, ActivityComment o2) {
                    return compareByPostTime(o1, o2);
                }

                public int compareByPostTime(ActivityComment o1, ActivityComment o2) {
                    return o2.getPostTime().compareTo(o1.getPostTime());
                }
            });
            activity.setComments(activityComments);
            cb.onModel(activity);
        } else {
            cb.onError(responseCode, parseError(responseCode, noSslClient));
        }
    }

    /**
     * get latest version from api
     */
    public void getLatestVersion(Context context, String model, String version, final DataCallbacks.TripleStringCallback cb) throws IOException, JSONException {
        // An empty key from toGwModelKey means the model has no gateway entry, so the answer is
        // produced locally by checkMinVersion without any request.
        String modelKey = toGwModelKey(model);
        if (modelKey.isEmpty()) {   //  not available on gateway api
            checkMinVersion(model, version, cb);
        } else {    //  available on gateway api
            // Models containing GW use the gw/ path with only the digits that toGwModelKey leaves;
            // others use their key directly. version and the locale tag go into the query string
            // unencoded, and no version prefix is used on the gateway.
            String requestUrl = isGwModel(model) ? String.format("gw/%s/version?version=%s&lang=%s", modelKey, version, MelridorUtils.getLocaleTag(context)) : String.format("%s/version?version=%s&lang=%s", modelKey, version, MelridorUtils.getLocaleTag(context));
            gatewayClient.get(requestUrl);
            int responseCode = gatewayClient.getHttpStatusCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject body = new JSONObject(gatewayClient.getBody());
                // The listener gets the version number, download url and change log, each an empty
                // string when absent.
                cb.onStrings(body.optString("number"), body.optString("url"), body.optString("changeLog"));
            } else {
                cb.onError(responseCode, parseError(responseCode, gatewayClient));
            }
        }
    }

    /**
     * Matches GW anywhere in the name, case-sensitively.
     */
    private boolean isGwModel(String model) {
        return model.contains("GW");
    }

    /**
     * Raises the version to a per-model minimum and returns it with empty url and change log;
     * models not listed pass through unchanged. The first three use plain string order, so 2.1.0
     * stays (its third character 1 sorts above 0) while 2.01.03 becomes 2.01.04. The last two
     * compare numerically, so 99 becomes 147 even though the string 99 sorts above 147.
     */
    private void checkMinVersion(String model, String version, DataCallbacks.TripleStringCallback cb) {
        switch (model) {
            case "MelriDor_CARE":
                version = version.compareTo("2.01.04") < 0
                        ? "2.01.04" : version;
                break;
            case "MelriDor_CAREX":
                version = version.compareTo("2.03.01") < 0
                        ? "2.03.01" : version;
                break;
            case "MelriDor_CAREXPlusHR":
                version = version.compareTo("2.03.01") < 0
                        ? "2.03.01" : version;
                break;
            case "MelriDor_CAREONE":
                version = compareNumberVersion(version, "4") < 0
                        ? "4" : version;
                break;
            case "MelriDor_CARE2":
                version = compareNumberVersion(version, "147") < 0
                        ? "147" : version;
                break;
        }
        cb.onStrings(version, "", "");
    }

    /**
     * Compares as long integers when both strings parse; otherwise, for example with a dotted or
     * empty value, falls back to string order.
     */
    private int compareNumberVersion(String version, String minVersion) {
        try {
            return Long.valueOf(version).compareTo(Long.valueOf(minVersion));
        } catch (NumberFormatException e) {
            return version.compareTo(minVersion);
        }
    }

    /**
     * Maps the listed model names to gateway keys, some of which differ from the name by a
     * lower-case first letter. Any other name returns an empty string, which getLatestVersion
     * treats as having no gateway entry.
     */
    private String toGwModelKey(String model) {
        String modelKey = "";
        switch (model) {
            case "GW002":
                modelKey = "GW002";
                break;
            case "GW003":
                modelKey = "GW003";
                break;
            case "GW005":
                modelKey = "GW005";
                break;
            case "GW001":
                modelKey = "GW001";
                break;
            case "GW004":
                modelKey = "GW004";
                break;
            case "SpovanPilot":
                modelKey = "spovanPilot";
                break;
            case "GoWatch790":
                modelKey = "goWatch790";
                break;
        }
        // For names containing GW only the characters after those letters remain, so a name GWnnn
        // becomes nnn.
        return isGwModel(model) ? modelKey.replace("GW", "") : modelKey;
    }

    /**
     * Lists social networks; the reply must be a JSON array and is passed on without conversion.
     */
    public void getSocialNetworks(final DataCallbacks.JsonArrayCallback cb) throws IOException, JSONException {
        socialClient.get(apiPrefix20151123 + "socialnetwork/");
        int responseCode = socialClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            cb.onJsonArray(new JSONArray(socialClient.getBody()));
        } else {
            cb.onError(responseCode, parseError(responseCode, socialClient));
        }
    }

    public void getWeixinQrTicket(String op, String type, String otp, String wxinfo, final DataCallbacks.ImageCallback cb) throws IOException, JSONException {
        // All four arguments go into the path unencoded, so they must already be path-safe.
        String requestUrl = apiPrefix20160906 + String.format("socialnetwork/weixin/%s/%s/%s/%s", op, type, otp, wxinfo);
        socialClient.get(requestUrl);
        int responseCode = socialClient.getHttpStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            JSONObject body = new JSONObject(socialClient.getBody());
            // Only the qrticket string is delivered; the first argument of onImage is null here.
            cb.onImage(null, body.optString("qrticket"));
        } else {
            cb.onError(responseCode, parseError(responseCode, socialClient));
        }
    }

}
