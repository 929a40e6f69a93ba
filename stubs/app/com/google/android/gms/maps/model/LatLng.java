// Stand-in for Google Play services maps (Robolectric has none): a position; b and c are the obfuscated names the watch flow reads.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;
    /** latitude */
    public final double b;
    /** longitude */
    public final double c;

    public LatLng(double latitude, double longitude) {
        // Stored unclamped and unwrapped, unlike Play services.
        this.latitude = latitude;
        this.longitude = longitude;
        this.b = latitude;
        this.c = longitude;
    }
}
