// Host-side stand-in for the companion app com.quaravel.services: makes it present on the Robolectric phone with its account authenticator.
package com.quaravel.services;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;

/**
 * The companion app is another program on the phone: this installs it (package com.quaravel.services,
 * version 32) in Robolectric's package manager, registers its authenticator for com.quaravel.wsfms,
 * signing in against the given server, and its profile provider. Tests and the start use it with @Config(shadows =
 * CompanionAccountManager.class).
 */
public final class ServicePack {
    public static final String PACKAGE = "com.quaravel.services";

    private ServicePack() {}

    public static void install(Context context, String server) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 32;
        info.versionName = "32";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(AccountManager.get(context)).addAuthenticator(WsfmsAuthenticator.TYPE);
        CompanionAccountManager.authenticator = new WsfmsAuthenticator(context.getApplicationContext(), server);
        Robolectric.setupContentProvider(ProfileContentProvider.class, ProfileContentProvider.AUTHORITY);
    }
}
