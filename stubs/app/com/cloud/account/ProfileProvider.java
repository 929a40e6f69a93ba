// Stand-in for the contract of the companion app com.quaravel.services (its profile provider and sign-in result), which can't be had.
package com.cloud.account;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.app.config.EndpointConfig;

public final class ProfileProvider {
	/** The result code the companion's sign-in screen returns when an account was added. */
	public static final int RESULT_SUCCESS = Activity.RESULT_OK;

	/** The companion's profile table: one row, the signed-in profile's JSON in column 0. */
	public static final Uri CONTENT_URI = Uri.parse("content://com.quaravel.services.profile/profile");

	/** The companion's cloud server address: here the app's own cloud setting (its http base). */
	public static String getServerUrl(Context context) {
		return EndpointConfig.getNoSslEndpoint(context);
	}

	private ProfileProvider() {}
}
