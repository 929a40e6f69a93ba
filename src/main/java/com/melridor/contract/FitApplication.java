/*
 * Sets up process-wide services when the application starts: Fabric crash reporting, the xUtils
 * framework with debug turned off, and the shared application context in AppUtils.
 */
package com.melridor.contract;

import android.support.multidex.MultiDexApplication;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.melridor.ui.util.AppUtils;

import org.xutils.x;

public class FitApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        x.Ext.init(this);
        x.Ext.setDebug(false);

        AppUtils.context = getApplicationContext();
    }
}
