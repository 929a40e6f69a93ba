/*
 * Test helper, not the app: the Watch820i stand-in as the watch flow's pairing and EPO upload see it - it advertises
 * as MelriDor_IRONMAN; after the pairing request it shows a four-digit code (frame 3: its pairing time, the digits and
 * its channel), it accepts the code confirmation (4), opens the EPO session on 75 (76) and closes it on 96 (97).
 */
package com.melridor.run.general.ble;

import static org.robolectric.Shadows.shadowOf;

import com.melridor.host.Watch820i;

import java.util.UUID;

public class Watch820iCodePeer extends Watch820i {
    public final byte[] code = {4, 7, 1, 9};
    public final int pairTime = 1700000000;

    public Watch820iCodePeer(String address) {
        super(address);
        shadowOf(device).setName("MelriDor_IRONMAN");
    }

    @Override
    protected void answer(UUID uuid, byte[] value) {
        super.answer(uuid, value);
        if (value.length == 2 && value[0] == 0 && value[1] == 0x01) {
            notify(NOTIFY, new byte[] {0x00, 0x03, (byte) pairTime, (byte) (pairTime >> 8), (byte) (pairTime >> 16), (byte) (pairTime >> 24),
                    code[0], code[1], code[2], code[3], channel});
        } else if (value.length == 3 && value[0] == 0 && value[1] == 4) {
            notify(NOTIFY, new byte[] {0x00, 0x04});
        } else if (value.length == 3 && value[0] == 0 && value[1] == 75) {
            notify(NOTIFY, new byte[] {0x00, 76});
        } else if (value.length == 3 && value[0] == 0 && value[1] == 96) {
            notify(NOTIFY, new byte[] {0x00, 97});
        }
    }
}
