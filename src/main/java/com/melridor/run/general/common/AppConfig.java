package com.melridor.run.general.common;

/**
 * The signed-in session of the watch screens: the auth token (the cloud's session cookie), the
 * account's gid and the cloud client made with them.
 */
public class AppConfig {
	/**
	 * fetchProfile reads token and userId straight from these fields rather than through cloudApi.
	 */
	public static String token;
	public static String userId;
	public static CloudClient cloudApi;

	private AppConfig() {}
}
