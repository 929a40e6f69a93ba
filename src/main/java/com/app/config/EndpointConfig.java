package com.app.config;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The cloud's addresses. The environment that LoginActivity writes (CLOUD_ENVIRONMENT_SP /
 * CLOUD_ENVIRONMENT_WHICH: CHINA or INT, INT when unset) picks the setting each base is read from:
 * the system property "melridor.cloud.&lt;environment&gt;.&lt;base&gt;" (e.g.
 * melridor.cloud.CLOUD_ENVIRONMENT_INT.res), else "melridor.cloud.&lt;base&gt;", else the code's host.
 */
public class EndpointConfig {

    /**
     * The encoded avatar path is appended directly to the base, so this host, and any "res"
     * setting that replaces it, must end with "/".
     */
    private static final String RES_HOST = "http://res.fitness-app.example/app/get/res/";
    private static final String API_HOST = "run.service.example";

    /** How a download (ApkDownloader) ended. */
    public enum DownloadStatus {
        none, fail, finish
    }

    /**
     * Called before the environment setting changes. The addresses are read from that setting on
     * every call, so no earlier choice is kept here to clear.
     */
    public static void reset() {
    }

    /**
     * The environment is read from preferences on every call, so a changed setting takes effect on
     * the next call without any cached state.
     */
    private static String getBase(Context context, String base, String host) {
        // Without a context (FitApiClient's profile) the default environment's setting is used.
        String environment = context == null ? "CLOUD_ENVIRONMENT_INT"
                : context.getSharedPreferences("CLOUD_ENVIRONMENT_SP", Context.MODE_PRIVATE)
                .getString("CLOUD_ENVIRONMENT_WHICH", "CLOUD_ENVIRONMENT_INT");
        // The environment-specific property wins over the generic one, and the built-in host is
        // used only when neither is set.
        return System.getProperty("melridor.cloud." + environment + "." + base,
                System.getProperty("melridor.cloud." + base, host));
    }

    /** The https base of the cloud's API (setting "https"). */
    public static String getEndpoint(Context context) {
        // The default has no trailing slash.
        return getBase(context, "https", "https://" + API_HOST);
    }

    /** The http base of the cloud's API (setting "http"). */
    public static String getNoSslEndpoint(Context context) {
        return getBase(context, "http", "http://" + API_HOST);
    }

    /** Where the watch app asks for its latest build (setting "update"). */
    public static String getUpdateEndpoint(Context context) {
        return getBase(context, "update", "https://api.fir.im/apps/latest");
    }

    /** The firmware gateway: the https base. */
    public static String getGatewayEndpoint(Context context) {
        // There is no separate gateway setting, so overriding "https" moves this address too.
        return getEndpoint(context);
    }

    /** The social (platform) API: the https base. */
    public static String getSocialEndpoint(Context context) {
        // There is no separate social setting, so overriding "https" moves this address too.
        return getEndpoint(context);
    }

    /**
     * The resource address of a member's thumbnail photo; the path is URL-encoded twice, e.g.
     * "profiles%252F42%252Fphoto.thumb.jpg" for gid 42.
     */
    public static String getAvatarURL(String gid, Context context) throws UnsupportedEncodingException {
        // After the first encoding the slashes become %2F; the second encoding turns each "%" into
        // "%25".
        return getBase(context, "res", RES_HOST) + URLEncoder.encode(URLEncoder.encode(
                String.format("profiles/%s/photo.thumb.jpg", gid), "UTF-8"), "UTF-8");
    }
}
