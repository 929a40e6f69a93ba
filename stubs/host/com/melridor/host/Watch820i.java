/*
 * Host side, not the app: a GoWatch 820i - service 1778 with notify 1781 and write 1782. Frames are a header byte
 * then the command. It answers the pairing request with 0x02 and its channel (the long request only when it carries
 * the watch's four-digit code); the short request also shows its code: 0x03, its pairing time, the four digits and
 * the channel. It then takes commands on that channel only: the code confirmation 0x04 with 0x04, the EPO session's
 * start 75 with 76 and stop 96 with 97, the handshake 0x12 with 0x13, the version request 13 (item 1) with 0x0E, the
 * channel, 01, the length and its firmware version, and the rest of the GoWatch activity protocol (GoWatch), summary
 * records as the 820i sync reads them: type, start, duration, distance, calories, speed, heart rate.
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
    /** When the code was made (seconds), sent with it. */
    public int pairTime = 1700000000;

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
            byte[] shown = new byte[] {0x00, 0x03, (byte) pairTime, (byte) (pairTime >> 8), (byte) (pairTime >> 16), (byte) (pairTime >> 24),
                    0, 0, 0, 0, channel};
            for (int i = 0; i < 4; i++) {
                shown[6 + i] = (byte) (pairingCode.charAt(i) - '0');
            }
            notify(NOTIFY, shown);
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

    @Override
    protected void other(byte[] value) {
        if (value[1] == 0x04) {
            notify(NOTIFY, new byte[] {0x00, 0x04});
        } else if (value[1] == 75) {
            notify(NOTIFY, new byte[] {0x00, 76});
        } else if (value[1] == 96) {
            notify(NOTIFY, new byte[] {0x00, 97});
        }
    }
}
