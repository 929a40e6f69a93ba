/*
 * Host side, not the app: a GoWatch 110i ("MelriDor_110i") - service FA78 with notify FA81 and write FA82, the GoWatch
 * activity protocol (GoWatch), summary records as the 110i sync reads them: type, start, steps, calories, distance,
 * speed, duration.
 */
package com.melridor.host;

public class Watch110i extends GoWatch {
    public Watch110i(String address) {
        super(address, "MelriDor_110i", "FA78", "FA81", "FA82", "1.10.4");
    }

    @Override
    protected byte[] record(Run run) {
        return record33().put((byte) run.type).putInt(run.start).putInt(run.steps).putFloat(run.calories)
                .putFloat(run.distance).position(25).putFloat(run.speed).putInt(run.duration).array();
    }
}
