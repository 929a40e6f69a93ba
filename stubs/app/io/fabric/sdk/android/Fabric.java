// Stand-in for Fabric's SDK entry point (Fabric is not served): keeps the kits it was started with and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric instance;

    private final Context context;
    private final Object[] kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context;
        this.kits = kits;
    }

    /**
     * The kits are only kept; Fabric itself starts each one.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        instance = new Fabric(context.getApplicationContext(), kits);
        return instance;
    }
}
