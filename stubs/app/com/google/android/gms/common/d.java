// Stand-in for Google Play services (Robolectric has none): the availability check under the obfuscated name the watch flow calls.
package com.google.android.gms.common;

import android.content.Context;

public class d {

    /** isGooglePlayServicesAvailable. */
    public static int a(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
