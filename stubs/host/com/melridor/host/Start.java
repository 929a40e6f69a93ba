/*
 * Host side, not the app: the start command's runner (README, "Start"). It boots the app in Robolectric as a
 * phone would (the manifest's Application, the launcher named by -Dlauncher), lets timers and the main looper
 * run, follows the screens the app starts, then prints the screen reached (activity class and visible texts)
 * and writes it to target/start-screen.png when Robolectric's native graphics can draw it. First it starts the
 * cloud replacement server (CloudServer) and points the app's cloud settings at it. -Ddevices names the device
 * stand-ins that are switched on near the phone (comma-separated: care, careX, careXHr, careOne, care2hr, meter,
 * fit, fitPlus, watch790, watch110i, watch110iPlus, watchXPro, watch820i, watch820iNotify, spovanPilot); they hold a few records of today and advertise while the app scans.
 */
package com.melridor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravel.services.CompanionAccountManager;
import com.quaravel.services.ServicePack;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CompanionAccountManager.class)
public class Start {

    static final String APPLICATION = "com.melridor.contract.FitApplication";

    /** Points the app's cloud settings (system properties, see EndpointConfig) at the server. */
    public static void pointAt(CloudServer cloud) {
        System.setProperty("melridor.cloud.https", cloud.httpsUrl());
        System.setProperty("melridor.cloud.http", cloud.httpUrl());
        System.setProperty("melridor.cloud.res", cloud.httpUrl() + "/app/get/res/");
        System.setProperty("melridor.qq.openmobile", cloud.httpsUrl());
        System.setProperty("melridor.wechat.oauth2", cloud.httpsUrl() + "/sns/oauth2");
        System.setProperty("melridor.cloud.update", cloud.httpsUrl() + "/apps/latest");
    }

    @Test
    public void start() throws Exception {
        CloudServer cloud = CloudServer.start();
        pointAt(cloud);
        System.out.println("START: cloud server at " + cloud.httpUrl() + " and " + cloud.httpsUrl());
        // The companion app (service pack and account authenticator) is on the phone.
        ServicePack.install(RuntimeEnvironment.getApplication(), cloud.httpUrl());
        String launcher = System.getProperty("launcher", "com.melridor.ui.activity.LoginActivity");
        for (String name : new String[] {APPLICATION, launcher}) {
            if (!inBuild(name)) {
                System.out.println("START: " + name + " is not yet in the build; the app can't start.");
                return;
            }
        }
        Map<String, Object> devices = devices(System.getProperty("devices", ""));
        Activity screen = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
        for (int round = 0; round < 20; round++) {
            advertise(devices);
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) continue;
            String name = next.getComponent().getClassName();
            if (!inBuild(name)) {
                System.out.println("START: " + name + " (started by " + screen.getClass().getName() + ") is not yet in the build.");
                break;
            }
            screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
        }
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("START: screen " + screen.getClass().getName());
        for (String text : texts) System.out.println("START:   " + text);
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("START: picture in target/start-screen.png");
        } catch (Throwable e) {
            System.out.println("START: no picture (" + e + ")");
        }
    }

    /** Switches on the named device stand-ins (see the class comment), each with a few records of today. */
    static Map<String, Object> devices(String names) {
        Map<String, Object> devices = new LinkedHashMap<>();
        if (names.trim().isEmpty()) {
            return devices;
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        long hourAgo = (System.currentTimeMillis() - 3600_000L) / 60_000L * 60_000L;
        for (String name : names.split(",")) {
            Object device;
            switch (name.trim()) {
                case "care":
                case "careX":
                case "careXHr": {
                    CareXBand.Model model = name.trim().equals("care") ? CareXBand.Model.CARE
                            : name.trim().equals("careX") ? CareXBand.Model.CARE_X : CareXBand.Model.CARE_X_HR;
                    CareXBand band = new CareXBand("C0:11:22:33:50:0" + model.ordinal(), model);
                    band.firmwareVersion = "2.03.01";
                    band.stepRecords.add(new int[] {CareXBand.localTime(hourAgo), 1500, 1100, 60});
                    band.heartRecords.add(new int[] {CareXBand.localTime(hourAgo), 68, 97});
                    device = band;
                    break;
                }
                case "careOne":
                    device = new CareOneBand("C0:11:22:33:50:03");
                    break;
                case "care2hr": {
                    Care2HrBand band = new Care2HrBand("C0:11:22:33:50:04");
                    int minute = Care2HrBand.bandTime(hourAgo);
                    for (int i = 0; i < 10; i++) {
                        band.addSteps(minute + i * 60, 90 + i);
                        band.addHeartRate(minute + i * 60, 70 + i);
                    }
                    device = band;
                    break;
                }
                case "meter": {
                    PulseMeter meter = new PulseMeter("00:11:22:33:50:05", "BT-BPM V125", 3, 2, 48, 24);
                    java.util.Calendar now = java.util.Calendar.getInstance();
                    meter.addRecord(0, meter.record(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                            now.get(java.util.Calendar.DAY_OF_MONTH), 7, 30, 128, 84, 66, false));
                    device = meter;
                    break;
                }
                case "fit":
                case "fitPlus": {
                    FitScale scale = new FitScale(name.trim().equals("fit") ? "C0:11:22:33:50:06" : "C0:11:22:33:50:07",
                            name.trim().equals("fitPlus"));
                    scale.addWeight(1, hourAgo, 64.5f);
                    device = scale;
                    break;
                }
                case "watch790":
                    device = new LegacyWatch("C0:11:22:33:50:08");
                    break;
                case "watch110i":
                case "watch110iPlus":
                case "watchXPro":
                case "watch820i":
                case "watch820iNotify":
                case "spovanPilot": {
                    String n = name.trim();
                    String address = "C0:11:22:33:50:1" + java.util.Arrays.asList("watch110i", "watch110iPlus", "watchXPro", "watch820i",
                            "watch820iNotify", "spovanPilot").indexOf(n);
                    GoWatch watch = n.equals("watch110i") ? new Watch110i(address) : n.equals("watchXPro") ? new WatchXPro(address)
                            : n.equals("watch820i") ? new Watch820i(address) : n.equals("watch110iPlus") ? FitPlusWatch.watch110iPlus(address)
                            : n.equals("watch820iNotify") ? FitPlusWatch.watch820iNotify(address) : FitPlusWatch.spovanPilot(address);
                    int local = (int) ((hourAgo + java.util.TimeZone.getDefault().getOffset(hourAgo)) / 1000L);
                    watch.steps.add(new GoWatch.Steps(2400, 1700, 90, local));
                    GoWatch.Run run = new GoWatch.Run((int) (hourAgo / 1000L), 1, 1800, 5000f);
                    run.calories = 300;
                    run.speed = 10f;
                    run.heartRate = 135;
                    watch.runs.add(run);
                    device = watch;
                    break;
                }
                default:
                    System.out.println("START: no device stand-in named " + name.trim());
                    continue;
            }
            devices.put(name.trim(), device);
            String address = device instanceof GattPeer ? ((GattPeer) device).device.getAddress() : ((PulseMeter) device).device.getAddress();
            System.out.println("START: device " + name.trim() + " at " + address);
        }
        return devices;
    }

    /** Each device switched on advertises once to the scans running now. */
    static void advertise(Map<String, Object> devices) {
        for (Object device : devices.values()) {
            if (device instanceof GattPeer) {
                ((GattPeer) device).advertise();
            } else {
                ((PulseMeter) device).advertise();
            }
        }
    }

    private static boolean inBuild(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
