/*
 * Host side, not the app: a GoWatch X-PRO ("MelriDor_X-PRO") - service FC78 with notify FC81 and write FC82, the GoWatch
 * activity protocol (GoWatch), summary records as the X-PRO sync reads them: kind, start, NMEA record count, exercise
 * time, distance, speed, calories.
 */
package com.melridor.host;

public class WatchXPro extends GoWatch {
    public WatchXPro(String address) {
        super(address, "MelriDor_X-PRO", "FC78", "FC81", "FC82", "2.0.7");
    }

    @Override
    protected byte[] record(Run run) {
        return record33().put((byte) run.type).putInt(run.start).putInt(run.points.size() * 3).putFloat(run.duration)
                .putFloat(run.distance).position(25).putFloat(run.speed).putInt((int) run.calories).array();
    }
}
