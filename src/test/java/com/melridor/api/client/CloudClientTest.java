/*
 * Exercises the cloud client's write calls on FitnessApi and its read calls on FitApiClient
 * against a CloudServer started for each test. setUp creates an account and signs in with a direct
 * HTTP request, and every client built here carries the Set-Cookie value from that login. Tests
 * check results right after each call without waiting, so these calls deliver their callback
 * before returning. Writes go in as JSON bodies and reads come back as UserProfile, DeviceRecord,
 * SleepRecord2 or StepRecord2 objects, which the tests compare with what was written.
 */
package com.melridor.api.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.config.EndpointConfig;
import com.melridor.ble.callback.DataCallbacks;
import com.melridor.ble.callback.SyncCallbacks;
import com.melridor.customizeclass.data.SleepSegment;
import com.melridor.health.DeviceRecord;
import com.melridor.health.SleepRecord2;
import com.melridor.health.StepRecord2;
import com.melridor.health.UserProfile;
import com.melridor.host.CloudServer;
import com.melridor.host.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The cloud client (FitApiClient, FitnessApi over AnyRestClient) against the cloud replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    /**
     * Credentials for the account that setUp adds.
     */
    private static final String EMAIL = "ada@example.org";
    private static final String PASSWORD = "correct horse";

    private CloudServer server;
    private Context context;
    private String gid;
    private String cookie;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start();
        Start.pointAt(server);
        context = RuntimeEnvironment.getApplication();
        // The server assigns the gid; it is kept as a string because the client calls take it that
        // way.
        gid = String.valueOf(server.addAccount(EMAIL, PASSWORD));
        cookie = signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Test setup: a session cookie, as the login answers it. */
    private String signIn() throws Exception {
        // setDoOutput makes the connection POST the JSON body. The login must answer 200, and its
        // Set-Cookie header is the session cookie.
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpsUrl() + "/v20160311/aaa/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("username", EMAIL).put("password", PASSWORD).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return c.getHeaderField("Set-Cookie");
    }

    /** Records what a callback reports. */
    static class Result<T> implements SyncCallbacks.SyncDoneCallback, DataCallbacks.SingleItemCallback,
            DataCallbacks.DataListCallback, DataCallbacks.ReportListCallback, DataCallbacks.GoalListCallback {
        /**
         * Whichever callback fires casts its value to T without a check, so each test's T must
         * match the call it makes.
         */
        T value;
        /**
         * Only the success callbacks set this. onError leaves it false and keeps code and message,
         * which tests pass as assertion messages.
         */
        boolean done;
        int code;
        String message;

        @Override public void onSuccess() { done = true; }
        @SuppressWarnings("unchecked") @Override public void onItemLoaded(UserProfile p) { done = true; value = (T) p; }
        @SuppressWarnings("unchecked") @Override public void onDataList(List<DeviceRecord> l) { done = true; value = (T) l; }
        @SuppressWarnings("unchecked") @Override public void onReports(List<SleepRecord2> l) { done = true; value = (T) l; }
        @SuppressWarnings("unchecked") @Override public void onGoals(List<StepRecord2> l) { done = true; value = (T) l; }
        @Override public void onError(int code, String msg) { this.code = code; this.message = msg; }
    }

    /**
     * A FitnessApi that carries the session cookie; the tests use it for writes.
     */
    private FitnessApi fitnessApi() throws Exception {
        FitnessApi api = new FitnessApi(context);
        api.setCookie(cookie);
        return api;
    }

    private FitApiClient apiClient() throws Exception {
        FitApiClient client = new FitApiClient(context);
        client.setCookie(cookie);
        return client;
    }

    /**
     * Builds one device entry in the shape addDevices expects, with the uuid and serial number
     * derived from the MAC so reads can be matched back to it.
     */
    private JSONObject device(String mac, String productLine, String lastSync) throws Exception {
        return new JSONObject().put("gid", gid).put("memberID", "1").put("productLine", productLine)
                .put("uuid", "uuid-" + mac).put("macAddress", mac).put("lastSyncTime", lastSync)
                .put("details", new JSONObject().put("detailsVersion", "v20160527").put("serialNumber", "SN-" + mac));
    }

    @Test
    public void profileIsSavedAndReadBack() throws Exception {
        // gid goes as a number, both at the top and in the settings, while weight and height go as
        // strings.
        JSONObject body = new JSONObject().put("gid", Integer.valueOf(gid)).put("birthday", "1990-04-02").put("gender", "female")
                .put("goose", new JSONObject().put("fullname", "Ada L"))
                .put("runProfileSettings", new JSONObject().put("gid", Integer.valueOf(gid)).put("unit", "imperial"))
                .put("runMemberProfile", new JSONObject().put("name", "Ada L").put("birthday", "1990-04-02")
                        .put("weight", "61.50").put("height", "168.00").put("gender", "female"));
        Result<Void> saved = new Result<>();
        fitnessApi().updateProfile(gid, body.toString(), saved);
        assertTrue(saved.message, saved.done);

        Result<UserProfile> read = new Result<>();
        apiClient().getRunProfile(gid, read);
        UserProfile profile = read.value;
        assertNotNull(profile);
        assertEquals(Integer.parseInt(gid), profile.getGid());
        assertEquals("Ada L", profile.getFullname());
        // The username comes from the account's login, not from the body.
        assertEquals(EMAIL, profile.getUsername());
        assertEquals("female", profile.getGender());
        assertEquals("imperial", profile.getSystemUnit());
        // The height and weight strings "168.00" and "61.50" come back as floats.
        assertEquals(168.0f, profile.getHeight(), 0.001f);
        assertEquals(61.5f, profile.getWeight(), 0.001f);
        assertEquals("1990-04-02", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(profile.getBirthday()));
    }

    @Test
    public void avatarIsUploadedAndServedAtItsAddress() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), picture);
        Result<Void> uploaded = new Result<>();
        fitnessApi().uploadAvatar(photo.getPath(), uploaded);
        assertTrue(uploaded.message, uploaded.done);

        // The address from getAvatarURL serves exactly the uploaded bytes.
        URL avatar = new URL(EndpointConfig.getAvatarURL(gid, context));
        try (InputStream in = avatar.openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }

    @Test
    public void devicesListIsReadBack() throws Exception {
        JSONObject body = new JSONObject().put("inputdata", new JSONArray().put(device("C0:11:22:33:44:55", "GW002", "2026-12-01 08:00:00")));
        Result<Void> added = new Result<>();
        fitnessApi().addDevices(gid, body.toString(), added);
        assertTrue(added.message, added.done);

        Result<List<DeviceRecord>> read = new Result<>();
        apiClient().getDevices(gid, read);
        assertEquals(1, read.value.size());
        DeviceRecord device = read.value.get(0);
        assertEquals("C0:11:22:33:44:55", device.getMacAddress());
        assertEquals("GW002", device.getProductLine());
        assertEquals("uuid-C0:11:22:33:44:55", device.getUuid());
        assertEquals("SN-C0:11:22:33:44:55", new JSONObject(device.getDetails()).getString("serialNumber"));
    }

    @Test
    public void devicesListDropsUnknownDevicesAndKeepsTheNewestOfAModel() throws Exception {
        // Two entries share GW002 and differ only in lastSyncTime; the other three carry different
        // product lines or a malformed MAC.
        JSONArray devices = new JSONArray()
                .put(device("C0:11:22:33:44:01", "GW002", "2026-12-01 08:00:00"))
                .put(device("C0:11:22:33:44:02", "GW002", "2026-12-03 08:00:00"))
                .put(device("C0:11:22:33:44:03", "SpovanPilot", "2026-12-02 08:00:00"))
                .put(device("C0:11:22:33:44:04", "MelriDor_CARE", "2026-12-02 08:00:00"))
                .put(device("not-a-mac", "GW003", "2026-12-02 08:00:00"));
        fitnessApi().addDevices(gid, new JSONObject().put("inputdata", devices).toString(), new Result<Void>());

        Result<List<DeviceRecord>> read = new Result<>();
        apiClient().getDevices(gid, read);
        List<String> macs = new ArrayList<>();
        for (DeviceRecord d : read.value) macs.add(d.getMacAddress());
        // Two entries remain: the GW002 entry with the later lastSyncTime and the SpovanPilot
        // entry. The other product line and the malformed address are dropped.
        assertEquals(2, macs.size());
        assertTrue(macs.toString(), macs.contains("C0:11:22:33:44:02"));
        assertTrue(macs.toString(), macs.contains("C0:11:22:33:44:03"));
    }

    @Test
    public void refusedRequestsReportTheServersStatusAndMessage() throws Exception {
        Result<UserProfile> noSession = new Result<>();
        // A client without setCookie is refused with 401.
        new FitApiClient(context).getRunProfile(gid, noSession);
        assertEquals(401, noSession.code);
        assertEquals("Please log in", noSession.message);

        String other = String.valueOf(server.addAccount("bob@example.org", "another password"));
        Result<Void> notOwn = new Result<>();
        // A valid cookie used on another account's gid is refused with 403.
        fitnessApi().updateProfile(other, "{}", notOwn);
        assertEquals(403, notOwn.code);
        assertEquals("Not your account", notOwn.message);

        Result<UserProfile> noProfileYet = new Result<>();
        // No profile was saved in this test, so the read succeeds with a null value.
        apiClient().getRunProfile(gid, noProfileYet);
        assertTrue(noProfileYet.done);
        assertNull(noProfileYet.value);
    }

    @Test
    public void sleepIsGroupedIntoSleepDaysFrom21To21() throws Exception {
        // The first night has two score-1 segments at 22:00 and 23:00 and a score-2 segment at
        // 01:00; the next evening has two score-3 segments.
        String[][] segments = {
                {"2026-12-01 22:00:00", "1"}, {"2026-12-01 23:00:00", "1"}, {"2026-12-02 01:00:00", "2"},
                {"2026-12-02 22:00:00", "3"}, {"2026-12-02 23:00:00", "3"}};
        JSONArray data = new JSONArray();
        for (String[] s : segments) data.put(new JSONObject().put("timestamp", s[0]).put("score", Integer.parseInt(s[1])));
        JSONObject body = new JSONObject().put("inputData", new JSONArray().put(new JSONObject()
                .put("gid", Integer.valueOf(gid)).put("memberID", 1).put("sourceName", "GW002").put("data", data)));
        Result<Void> uploaded = new Result<>();
        fitnessApi().uploadSleep(gid, body.toString(), uploaded);
        assertTrue(uploaded.message, uploaded.done);

        Result<List<SleepRecord2>> read = new Result<>();
        // The window starts one second after 21:00 on the first day and ends at 21:00 two days
        // later, so it holds two sleep days.
        apiClient().getSleepData(gid, "2026-12-01 21:00:01", "2026-12-03 21:00:00", read);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        assertEquals(2, read.value.size());
        SleepRecord2 first = read.value.get(0), second = read.value.get(1);
        // Each sleep day is stamped with the 21:00 that closes it.
        assertEquals("2026-12-02 21:00", f.format(first.getTimestamp()));
        assertEquals("2026-12-03 21:00", f.format(second.getTimestamp()));
        List<SleepSegment> night = first.getSleepSegments();
        // Consecutive segments with the same score merge. The score-1 segments at 22:00 and 23:00
        // become one segment ending at 01:00, where the score-2 segment starts.
        assertEquals(2, night.size());
        assertEquals("2026-12-01 22:00", f.format(night.get(0).getStartTime()));
        assertEquals("2026-12-02 01:00", f.format(night.get(0).getEndTime()));
        assertEquals(2, night.get(1).getScore());
        // The second night's two score-3 segments merge into one.
        assertEquals(1, second.getSleepSegments().size());
    }

    @Test
    public void stepGoalsBelow8000AreRaisedTo8000() throws Exception {
        JSONArray goals = new JSONArray()
                .put(new JSONObject().put("gid", gid).put("memberID", "1").put("date", "2026-12-01").put("steps", "5000"))
                .put(new JSONObject().put("gid", gid).put("memberID", "1").put("date", "2026-12-02").put("steps", "12000"));
        Result<Void> saved = new Result<>();
        fitnessApi().updateStepGoals(gid, new JSONObject().put("inputdata", goals).toString(), saved);
        assertTrue(saved.message, saved.done);

        Result<List<StepRecord2>> read = new Result<>();
        apiClient().getStepGoals(gid, "2026-12-01 00:00:00", "2026-12-02 23:59:59", read);
        assertEquals(2, read.value.size());
        // 5000 is raised to 8000, while 12000 is kept.
        assertEquals(8000, read.value.get(0).getStepGoal());
        assertEquals(12000, read.value.get(1).getStepGoal());
    }

    /** Health data and the session cookie go over the https base: with nothing on the http base they still arrive. */
    @Test
    public void healthDataTravelsOverTheHttpsBase() throws Exception {
        // Points the http base at an unreachable loopback port, so any request sent there would
        // fail.
        System.setProperty("melridor.cloud.http", "http://127.0.0.1:1");
        JSONArray goals = new JSONArray().put(new JSONObject().put("gid", gid).put("memberID", "1").put("date", "2026-12-01").put("steps", "9000"));
        Result<Void> saved = new Result<>();
        fitnessApi().updateStepGoals(gid, new JSONObject().put("inputdata", goals).toString(), saved);
        assertTrue(saved.message, saved.done);

        Result<List<StepRecord2>> read = new Result<>();
        apiClient().getStepGoals(gid, "2026-12-01 00:00:00", "2026-12-01 23:59:59", read);
        // The goal was both saved and read back, so neither request went through the http base.
        assertEquals(9000, read.value.get(0).getStepGoal());
    }
}
