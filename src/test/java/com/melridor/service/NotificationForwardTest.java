/*
 * Checks that a Care X band connected through the notification listener service receives phone
 * events as 20-byte frames starting with 0x2C. Each test stores the band as paired, starts the
 * listener and advances the looper past its reconnect wait. It then feeds in a posted notification
 * or a call-state change and filters the band's writes down to those frames. The per-app switches
 * live in the NotificationForMelriDorCareX preferences. tearDown closes the app-wide band
 * connection so tests do not share it.
 */
package com.melridor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.melridor.bluetooth.ble.connection.data.CareXProfiles;
import com.melridor.host.CareXBand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Phone notifications forwarded by the notification listener service to a connected band. */
@RunWith(RobolectricTestRunner.class)
public class NotificationForwardTest {
    private static final String MAC = "C0:11:22:33:44:58";

    @After
    public void tearDown() {
        // the band's connection is an app-wide singleton: leave it closed for the next test
        CareXProfiles.profile.disconnectDevice2();
        CareXProfiles.profile.uninit();
        CareXProfiles.profile.setAppContext(null);
        CareXProfiles.profile.setServiceContext(null);
    }

    /**
     * Builds a posted notification for pkg with one title and text; id 1, uid 1000 and the given
     * post time are what the listener sees.
     */
    private static StatusBarNotification posted(Context context, String pkg, String title, String text, long time) {
        Notification notification = new Notification.Builder(context, "chat")
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 1000, 0, notification, Process.myUserHandle(), null, time);
    }

    /** The notification frames (0x2C) the band got. */
    private static List<byte[]> frames(CareXBand band) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] value : band.written) {
            // Any write that is not 20 bytes long or does not start with 0x2C is skipped.
            if (value.length == 20 && value[0] == 0x2C) {
                frames.add(value);
            }
        }
        return frames;
    }

    @Test
    public void aPostedNotificationReachesTheBandOnlyWhileItsSwitchIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        CareXBand band = new CareXBand(MAC);
        // WhatsApp forwarding is switched on before the listener starts.
        app.getSharedPreferences("NotificationForMelriDorCareX", 0).edit().putBoolean("com.whatsapp", true).commit();
        MelriDorNotificationListenerService service =
                connectedListener(app, "{\"pairCode\":\"1234\",\"pairTime\":\"100\"}", band);
        assertTrue(CareXProfiles.profile.isConnected());

        long now = System.currentTimeMillis();
        service.onNotificationPosted(posted(app, "com.whatsapp", "Mom", "See you at 7", now));
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> sent = frames(band);
        assertTrue(sent.size() > 0);
        // header: 0x2C, sequence, counter/last flag, the WhatsApp type code 12, the text length
        assertEquals(12, sent.get(0)[3]);
        // Byte 4 is read as the text length and capped at 15, the room left after 5 header bytes
        // in a 20-byte frame: "Mom:See you at 7" is 16 bytes, so 15 are read, "Mom:See you at ",
        // which holds "Mom:See yo".
        String text = new String(sent.get(0), 5, sent.get(0)[4] > 15 ? 15 : sent.get(0)[4], StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Mom:See yo"));

        // The switch is turned off with the listener still running; the next post, 10 s later,
        // must respect it.
        app.getSharedPreferences("NotificationForMelriDorCareX", 0).edit().putBoolean("com.whatsapp", false).commit();
        service.onNotificationPosted(posted(app, "com.whatsapp", "Mom", "Running late", now + 10000));
        shadowOf(Looper.getMainLooper()).idle();
        // sent was collected before the second post, so an equal count means no new frame went
        // out.
        assertEquals(sent.size(), frames(band).size());
    }

    private MelriDorNotificationListenerService connectedListener(Application app, String details, CareXBand band) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the installed app has a launcher screen, which the connection's status notification opens
        DeviceTestHost.registerLauncher(app);
        DeviceTestHost.storeDevice(app, "MelriDor_CAREX", MAC, details);
        MelriDorNotificationListenerService service = Robolectric.setupService(MelriDorNotificationListenerService.class);
        // the listener reconnects the bound band after it starts; a direct connect in the phone's
        // first two minutes waits 60 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        return service;
    }

    @Test
    public void anIncomingCallAndItsEndReachTheBandWithTheCallTypes() {
        Application app = RuntimeEnvironment.getApplication();
        CareXBand band = new CareXBand(MAC);
        connectedListener(app, "{\"pairCode\":\"1234\",\"pairTime\":\"100\"}", band);
        assertTrue(CareXProfiles.profile.isConnected());
        // calls are forwarded unless the user switched them off
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing with a number, then idle, gives the two call events checked below.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idle();

        List<Integer> types = new ArrayList<>();
        for (byte[] frame : frames(band)) {
            // Byte 3 of each frame is its type.
            types.add((int) frame[3]);
        }
        // 1: the call starts, 4: it ended
        assertEquals(java.util.Arrays.asList(1, 4), types);
        // Reads the 15 bytes after the header without looking at the length byte; the 10-digit
        // number fits in them.
        String number = new String(frames(band).get(0), 5, 15, StandardCharsets.UTF_8);
        assertTrue(number, number.contains("0912345678"));
    }

    @Test
    public void aBandPairedWithoutACodeIsNotConnectedAndTheListenerKeepsRunning() {
        Application app = RuntimeEnvironment.getApplication();
        CareXBand band = new CareXBand(MAC);
        // Details without a pairCode.
        MelriDorNotificationListenerService service = connectedListener(app, "{}", band);
        // No connection was even attempted.
        assertEquals(0, band.connections);
        app.getSharedPreferences("NotificationForMelriDorCareX", 0).edit().putBoolean("com.whatsapp", true).commit();
        service.onNotificationPosted(posted(app, "com.whatsapp", "Mom", "See you at 7", System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        // The post is handled with no frame sent and no exception, so the listener stays usable.
        assertEquals(0, frames(band).size());
    }
}
