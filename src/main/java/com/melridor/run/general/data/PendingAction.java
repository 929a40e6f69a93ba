package com.melridor.run.general.data;

/**
 * What a watch detail screen does once its auth token arrives.
 */
public enum PendingAction {
    /**
     * Each value names the request made once the token comes back.
     */
    checkDeviceVersion,
    listUserAccount,
    deleteDevice
}
