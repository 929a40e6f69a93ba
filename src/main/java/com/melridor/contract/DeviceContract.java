package com.melridor.contract;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.Date;

/**
 * Shared device constants and process-wide state.
 */
public class DeviceContract {

    /**
     * The devices the app pairs with; each carries its type name, the name the database and the
     * connections know it by.
     */
    public enum DeviceModel {
        MelriDorFit("MelriDor_Fit"),
        MelriDorFitPlus("MelriDor_FitPlus"),
        MelriDorCare("MelriDor_CARE"),
        MelriDorCareX("MelriDor_CAREX"),
        MelriDorCareXHR("MelriDor_CAREXPlusHR"),
        MelriDorCare2HR("MelriDor_CARE2"),
        MelriDorCareOne("MelriDor_CAREONE"),
        MelriDorPulse("MelriDor_BloodPressureMonitor"),
        CareWatch("GW004"),
        GoWatch820i("GoWatch820i"),
        GoWatch820iSupportNotification("GW002"),
        GoWatchXPRO("GW003"),
        GoWatch110i("GW005"),
        GoWatch110iPlus("GW001"),
        GoWatch790("GoWatch790"),
        SpovanPilot("SpovanPilot");

        final String typeName;

        DeviceModel(String typeName) {
            this.typeName = typeName;
        }
    }

    /** Languages a band can show. */
    public enum Language {
        zhrTW, zhrCN, en, ja
    }

    /** Which contexts a connection holds: the service's, the app's, both or none. */
    public enum ContextMode {
        Both, Service, App, None
    }

    /** When set, an auto-mode connect waits 5 s before it starts. */
    public static boolean delayAutoConnect = false;

    /** Time of the user's last device action, in ms; -1 when there was none. */
    public static long lastActionTimestamp = -1;

    /** Highest sequence number of a watch packet; the next one is 0. */
    public static final int MAX_SEQUENCE_NUMBER = 255;

    /** Highest frame counter of a band packet; the next one is 0. */
    public static final int MAX_COUNTER = 0x7F;

    /**
     * Byte 2 of a band frame: the frame counter in the low 7 bits, and bit 7 set when this frame
     * (at payload offset {@code offset}) carries the end of {@code data}.
     */
    public static byte packetHeaderByte(byte[] data, int payloadFirst, int payloadNext, int offset, int counter) {
        int frameEnd = offset + (offset == 0 ? payloadFirst : payloadNext);
        int last = frameEnd >= data.length ? 0x80 : 0;
        return (byte) (last | (counter & MAX_COUNTER));
    }

    /** UTC offset of this device, sent with heart-rate and SpO2 records, e.g. "+08:00". */
    public static String timezone = MelridorUtils.getTimeZoneOffset(new Date());

    /** The notification listener service's context while it runs (null otherwise); connections made from it outlive the screens. */
    public static Context appContext;

    /** A WeChat request (sign-in or share) is out; WeChat answers through WXEntryActivity. */
    public static boolean wechatInProgress;

    /** WeChat's answer to the last sign-in (WXEntryActivity keeps it); LoginControllerActivity hands it on while pending. */
    public static BaseResp authResponse;
    public static boolean authResponsePending;

    /** A device operation (a sync or a firmware update) holds the band; notifications wait. */
    public static boolean busy;

    /** The firmware update service is running. */
    public static boolean dfuServiceRunning;

    /** A sync stored new health data; the health screen rebuilds its pages once. */
    public static boolean dataChanged;

    /** Activity categories by the type byte a watch reports. */
    public static final String[] ACTIVITY_TYPES = {
            "running", "cycling", "swimming", "triathlon", "hiking", "climbing", "others"
    };
}
