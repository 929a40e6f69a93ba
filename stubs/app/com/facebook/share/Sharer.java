// Stand-in for the Facebook Android SDK (can't be had here): what a share dialog reports.
package com.facebook.share;

public interface Sharer {
    /**
     * This stub has no getPostId, unlike the SDK's Result.
     */
    class Result {
    }
}
