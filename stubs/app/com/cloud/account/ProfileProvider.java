// Stand-in for the contract of the companion app com.quaravel.services (its profile provider and sign-in result), which can't be had.
package com.cloud.account;

import android.app.Activity;
import android.net.Uri;

public final class ProfileProvider {
	/** The result code the companion's sign-in screen returns when an account was added. */
	public static final int RESULT_SUCCESS = Activity.RESULT_OK;

	/** The companion's profile table: one row, the signed-in profile's JSON in column 0. */
	public static final Uri CONTENT_URI = Uri.parse("content://com.quaravel.services.profile/profile");

	private ProfileProvider() {}
}
