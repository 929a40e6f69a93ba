// Stand-in for the Facebook Android SDK (can't be had here): what a share dialog posts.
package com.facebook.share.model;

public abstract class ShareContent {
}
