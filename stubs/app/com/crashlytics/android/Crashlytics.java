// Stand-in for the Crashlytics kit (not served): a kit handed to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
