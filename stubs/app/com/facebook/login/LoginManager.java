// Stand-in for the Facebook Android SDK (can't be had here): sign-in. It signs in the user that the setting
// "stub.facebook.user" (system property, set by a test or the start) names, granting what is asked, and reports a
// cancel when none is set; the answer comes on the main looper, as after the Facebook screen.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The callback manager is ignored; the SDK registers the callback with it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Only the token is cleared; the SDK also clears the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final String user = System.getProperty("stub.facebook.user", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) return;
                if (user.isEmpty()) {
                    target.onCancel();
                    return;
                }
                Set<String> granted = new HashSet<>(permissions);
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current != null && current.getUserId().equals(user)) granted.addAll(current.getPermissions());
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), user, granted);
                AccessToken.setCurrentAccessToken(token);
                target.onSuccess(new LoginResult(token, new HashSet<>(permissions)));
            }
        });
    }
}
