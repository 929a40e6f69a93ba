/*
 * Host side, not the app: the GoWatch 110i Plus ("GW001", service FE78), the 820i with notifications ("GW002", FD78)
 * and the Spovan Pilot ("SpovanPilot", FF78) - the GoWatch activity protocol (GoWatch) with the records as the phone
 * app's own sync (SyncService) reads them: summaries as item 8 (start, duration, distance, (strokes), calories, heart
 * rate, kind), laps as item 10 (start, duration, distance, speed, (altitude), steps, tag) and 33-byte track points.
 */
package com.melridor.host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FitPlusWatch extends GoWatch {
    private FitPlusWatch(String address, String name, String prefix, String firmwareVersion) {
        super(address, name, prefix + "78", prefix + "81", prefix + "82", firmwareVersion);
    }

    public static FitPlusWatch watch110iPlus(String address) {
        return new FitPlusWatch(address, "GW001", "FE", "1.12.0");
    }

    public static FitPlusWatch watch820iNotify(String address) {
        return new FitPlusWatch(address, "GW002", "FD", "8.21.0");
    }

    public static FitPlusWatch spovanPilot(String address) {
        return new FitPlusWatch(address, "SpovanPilot", "FF", "3.0.2");
    }

    @Override
    protected byte[] record(Run run) {
        ByteBuffer out = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN).putInt(run.start).putInt(run.duration)
                .putFloat(run.distance);
        if (runs.contains(run)) {
            // a run's summary: strokes (none) at 20
            return out.position(24).putFloat(run.calories).putInt(run.heartRate).put((byte) run.type).array();
        }
        // a lap: altitude (none) at 24
        return out.putFloat(run.speed).position(28).putInt(run.steps).array();
    }

    @Override
    protected byte[] point(double[] p) {
        // then heading, accuracy, valid, the point's kind and packet, satellites and the raw coordinates
        return pointBuffer(33, p).putShort((short) 0).putShort((short) 5).put((byte) 1).array();
    }
}
