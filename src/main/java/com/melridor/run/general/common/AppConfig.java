package com.melridor.run.general.common;

/**
 * The signed-in session of the watch screens: the auth token (the cloud's session cookie) and the
 * account's gid.
 */
public class AppConfig {
	public static String token;
	public static String userId;

	private AppConfig() {}
}
