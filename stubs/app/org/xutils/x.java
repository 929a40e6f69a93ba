// Small replacement for xUtils3's entry class org.xutils.x (not served): Ext keeps the Application for image loading, handed on to Picasso.
package org.xutils;

import android.app.Application;

public final class x {

    private static Application app;
    private static boolean debug;

    private x() {
    }

    public static class Ext {
        public static void init(Application application) {
            app = application;
        }

        public static void setDebug(boolean isDebug) {
            debug = isDebug;
        }
    }
}
