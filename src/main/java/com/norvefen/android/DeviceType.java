package com.norvefen.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The meter's kind, carried under "DeviceType" in the init-data message (2011). No caller reads
 * any of it, so it carries nothing more than its type.
 */
public class DeviceType implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, and createFromParcel reads nothing; a new field must be written here and
     * read there in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<DeviceType> CREATOR = new Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel in) {
            return new DeviceType();
        }

        @Override
        public DeviceType[] newArray(int size) {
            return new DeviceType[size];
        }
    };
}
