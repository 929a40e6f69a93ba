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

    private static final String RES_HOST = "http://res.fitness-app.example/app/get/res/";

    private static String getBase(Context context, String base, String host) {
        String environment = context.getSharedPreferences("CLOUD_ENVIRONMENT_SP", Context.MODE_PRIVATE)
                .getString("CLOUD_ENVIRONMENT_WHICH", "CLOUD_ENVIRONMENT_INT");
        return System.getProperty("melridor.cloud." + environment + "." + base,
                System.getProperty("melridor.cloud." + base, host));
    }

    /**
     * The resource address of a member's thumbnail photo; the path is URL-encoded twice, e.g.
     * "profiles%252F42%252Fphoto.thumb.jpg" for gid 42.
     */
    public static String getAvatarURL(String gid, Context context) throws UnsupportedEncodingException {
        return getBase(context, "res", RES_HOST) + URLEncoder.encode(URLEncoder.encode(
                String.format("profiles/%s/photo.thumb.jpg", gid), "UTF-8"), "UTF-8");
    }
}
