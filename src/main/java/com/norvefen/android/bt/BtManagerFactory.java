package com.norvefen.android.bt;

import com.norvefen.android.bt.manager.BtManager;

/**
 * Hands out the one meter scanner of the app.
 */
public class BtManagerFactory {

    private static BtManager instance = null;

    /**
     * Creates the manager on the first call and returns that same one afterwards.
     */
    public static BtManager create() {
        if (instance == null) {
            instance = new BtManager();
        }
        return instance;
    }
}
