/*
 * Wraps a single Bluetooth address and writes it to a Parcel as one string. CREATOR reads that
 * string back to rebuild a BTInfo with the same address.
 */
package com.norvefen.android.bt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One meter found by the scan: its Bluetooth address. Travels in message bundles under "BTInfo".
 */
public class BTInfo implements Parcelable {

    /**
     * Fixed at construction; BtStateListener passes it to getRemoteDevice when connecting.
     */
    private final String deviceAddress;

    public BTInfo(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceAddress);
    }

    public static final Creator<BTInfo> CREATOR = new Creator<BTInfo>() {
        @Override
        public BTInfo createFromParcel(Parcel in) {
            return new BTInfo(in.readString());
        }

        @Override
        public BTInfo[] newArray(int size) {
            return new BTInfo[size];
        }
    };
}
