// Stand-in for the Facebook SDK's GraphRequest (the SDK is a stand-in here): only its log tag is used so far.
package com.facebook;

public class GraphRequest {
    public static final String TAG = GraphRequest.class.getSimpleName();
}
