// Stand-in for the Tencent QQ Open SDK (can't be had here): sign-in (c) and share (a), under the callers'
// obfuscated names. It signs in the QQ user that the setting "stub.qq.user" (system property, set by a test or the
// start) names and reports a cancel when none is set; answers come on the main looper, as after the QQ screen.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Sign-in with the given scope. */
    public int c(Activity activity, String scope, final IUiListener listener) {
        final String user = System.getProperty("stub.qq.user", "");
        answer(listener, user, new Answer() {
            @Override
            public JSONObject make() throws JSONException {
                JSONObject o = new JSONObject();
                o.put("ret", 0);
                o.put("openid", user);
                o.put("access_token", UUID.randomUUID().toString().replace("-", ""));
                o.put("expires_in", 7776000);
                o.put("appid", appId);
                return o;
            }
        });
        return 0;
    }

    /** Share to QQ (Bundle keys req_type, title, summary, targetUrl, imageLocalUrl, appName, cflag). */
    public void a(Activity activity, final Bundle params, IUiListener listener) {
        final String user = System.getProperty("stub.qq.user", "");
        answer(listener, user, new Answer() {
            @Override
            public JSONObject make() throws JSONException {
                if (params.getString("title", "").isEmpty() && params.getString("imageLocalUrl", "").isEmpty()) {
                    return null;
                }
                JSONObject o = new JSONObject();
                o.put("ret", 0);
                return o;
            }
        });
    }

    /** Results of this stand-in arrive through the listener itself, never as an activity result. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private interface Answer {
        JSONObject make() throws JSONException;
    }

    private static void answer(final IUiListener listener, final String user, final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (user.isEmpty()) {
                    listener.onCancel();
                    return;
                }
                try {
                    JSONObject o = answer.make();
                    if (o == null) listener.onError(new UiError(-6, "nothing to share", null));
                    else listener.onComplete(o);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.toString(), null));
                }
            }
        });
    }
}
