// Stand-in for the Facebook Android SDK (can't be had here): the Graph API request (only its log tag is used).
package com.facebook;

public class GraphRequest {
    public static final String TAG = GraphRequest.class.getSimpleName();
}
