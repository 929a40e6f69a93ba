/*
 * Wraps Bluetooth results into broadcast intents whose action is the caller's broadcastName and
 * sends them through the given Context. Each static method builds a fresh Intent, puts one payload
 * under a fixed extra key, and sends it. Every method does nothing when the context is null.
 * broadcastRawData also reads the first packet byte to add a derived care type, and
 * broadcastCareData sends only packets that match a fixed header.
 */
package com.melridor.bluetooth.broadcast;

import android.content.Context;
import android.content.Intent;

public class BluetoothBroadcaster {
    public static void broadcastRawData(Context context, String broadcastName, byte[] value){
        if(context != null){
            final Intent intent = new Intent(broadcastName);
            // The raw bytes go out under this key whatever their content, including null or empty
            // arrays; the care-type extra below is only an addition.
            intent.putExtra("RECEIVE_RAW_DATA", value);

            if (value != null && value.length > 0) {
                // Only a leading 0x35 gets special handling; any other first byte sends the intent
                // with the raw data alone.
                switch (value[0]) {
                    case (byte) 0x35:
                        if (value.length > 4) { // care type taken from byte 3
                            // The care type puts 0x35 in the high byte and byte 3 in the low byte,
                            // so value[3] = 4 gives 0x3504. Values outside 1 to 7 leave it at 0,
                            // and the extra is still added with 0. A packet must have at least
                            // five bytes to get this extra.
                            int careType = 0;
                            switch (value[3]) {
                                case 1:
                                    careType = 0x3501;
                                    break;
                                case 2:
                                    careType = 0x3502;
                                    break;
                                case 3:
                                    careType = 0x3503;
                                    break;
                                case 4:
                                    careType = 0x3504;
                                    break;
                                case 5:
                                    careType = 0x3505;
                                    break;
                                case 6:
                                    careType = 0x3506;
                                    break;
                                case 7:
                                    careType = 0x3507;
                                    break;
                                default:
                                    break;
                            }

                            intent.putExtra("Receive_Care_Type", careType);
                        }
                        break;
                }
            }

            context.sendBroadcast(intent);
        }
    }

    public static void broadcastRssi(Context context, String broadcastName, int rssi){
        if(context != null){
            final Intent intent = new Intent(broadcastName);
            intent.putExtra("RECEIVE_RSSI", rssi);
            context.sendBroadcast(intent);
        }
    }

    public static void broadcastString(Context context, String broadcastName, String data){
        if(context != null){
            final Intent intent = new Intent(broadcastName);
            intent.putExtra("RECEIVE_STRING", data);
            context.sendBroadcast(intent);
        }
    }

    public static void broadcastInteger(Context context, String broadcastName, int data){
        if(context != null){
            final Intent intent = new Intent(broadcastName);
            intent.putExtra("RECEIVE_INTEGER", data);
            context.sendBroadcast(intent);
        }
    }

    // Only packets starting with 0x34 and having subtype 6 at byte 2 are broadcast
    public static void broadcastCareData(Context context, String broadcastName, byte[] value){
        // The length check makes sure indexes 0 and 2 exist before they are read. 0x34 and 6 both
        // fit in a signed byte, so the comparisons can match. A null context or value sends
        // nothing.
        if(context != null && value != null && value.length >= 3 &&
                value[0] == 0x34 &&
                value[2] == 6) {
            Intent intent = new Intent(broadcastName);
            // Uses the same high-byte/low-byte pattern as broadcastRawData: header 0x34 with
            // subtype 6 gives 0x3406.
            intent.putExtra("Receive_Care_Type", 0x3406);
            intent.putExtra("RECEIVE_RAW_DATA", value);
            context.sendBroadcast(intent);
        }
    }

}
