// Stand-in for Google Play services (Robolectric has none): the app indexing API.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");
}
