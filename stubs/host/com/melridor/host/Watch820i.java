/*
 * Host side, not the app: a GoWatch 820i - service 1778 with notify 1781 and write 1782. Frames are a header byte
 * then the command. It answers the pairing request with 0x02 and its channel (the long request only when it carries
 * the watch's four-digit code), then takes commands on that channel only: the handshake 0x12 with 0x13, the version
 * request 13 (item 1) with 0x0E, the channel, 01, the length and its firmware version, and the rest of the GoWatch
 * activity protocol (GoWatch), summary records as the 820i sync reads them: type, start, duration, distance,
 * calories, speed, heart rate.
 */
package com.melridor.host;

import java.util.UUID;

public class Watch820i extends GoWatch {
    public static final String SERVICE = "00001778-2d2e-4546-494c-52554f594f47";
    public static final String NOTIFY = "00001781-2d2e-4546-494c-52554f594f47";
    public static final String WRITE = "00001782-2d2e-4546-494c-52554f594f47";

    public byte channel = 5;
    /** The code the watch shows for pairing. */
    public String pairingCode = "2468";

    public Watch820i(String address) {
        this(address, "GoWatch820i");
    }

    /** The watch as the phone's scan sees it ("MelriDor_IRONMAN" in the watch screens' search). */
    public Watch820i(String address, String name) {
        super(address, name, "1778", "1781", "1782", "8.20.3");
    }

    @Override
    protected byte[] record(Run run) {
        return record33().put((byte) run.type).putInt(run.start).putInt(run.duration).putFloat(run.distance)
                .putFloat(run.calories).position(25).putFloat(run.speed).putInt(run.heartRate).array();
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        if (value.length == 2 && value[0] == 0 && value[1] == 0x01) {
            notify(NOTIFY, new byte[] {0x00, 0x02, channel});
        } else if (value.length == 11 && value[0] == 0 && value[1] == 0x01) {
            // the long request: 01, the pairing time, then the code one digit a byte
            String code = "" + value[7] + value[8] + value[9] + value[10];
            if (code.equals(pairingCode)) {
                notify(NOTIFY, new byte[] {0x00, 0x02, channel});
            }
        } else if (value.length >= 3 && value[2] == channel) {
            super.answer(uuid, value);
        }
    }
}
