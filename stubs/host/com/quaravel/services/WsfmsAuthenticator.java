// Host-side stand-in for the companion app's account authenticator (type com.quaravel.wsfms): signs in against the cloud replacement server.
package com.quaravel.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * addAccount signs in with the e-mail and password the app passes in its options, or with the
 * platform account (Facebook, QQ, Weibo) it passes, and stores the account (its gid as user data
 * "gid"); getAuthToken signs in again the same way and hands back the server's session cookie as
 * the token.
 */
public class WsfmsAuthenticator extends AbstractAccountAuthenticator {
    public static final String TYPE = "com.quaravel.wsfms";

    private final Context context;
    private final String server;

    public WsfmsAuthenticator(Context context, String server) {
        super(context);
        this.context = context;
        this.server = server;
    }

    /** The session cookie and gid of one sign-in. */
    static final class Session {
        String cookie;
        String gid;
    }

    /** The sign-in options the app may pass for each platform, and the platform's id and token fields in them. */
    private static final String[][] PLATFORMS = {
            {"com.quaravel.account.options.facebookv20141007", "facebook", "userID", "accessToken"},
            {"com.quaravel.account.options.qq", "qq", "openid", "access_token"},
            {"com.quaravel.account.options.weibo", "weibo", "uid", "accessToken"}};

    Session signIn(String email, String password) throws IOException, JSONException {
        return post("/v20160311/aaa/login", new JSONObject().put("username", email).put("password", password));
    }

    Session signInWith(String platform, String uid, String token) throws IOException, JSONException {
        return post("/v20151123/aaa/loginViaSocialNetwork", new JSONObject().put("serviceProviderID", platform)
                .put("serviceUID", uid).put("serviceAccessToken", token).put("gid", "-1"));
    }

    /** An e-mail account signs in with its password; a platform's account with the platform, id and token it keeps. */
    private Session signIn(String name, String password, boolean social) throws IOException, JSONException {
        if (!social) return signIn(name, password);
        String[] p = password.split("\n", 3);
        return signInWith(p[0], p[1], p[2]);
    }

    private Session post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) return null;
        Session s = new Session();
        String setCookie = c.getHeaderField("Set-Cookie");
        s.cookie = setCookie == null ? "" : setCookie.split(";", 2)[0];
        try (InputStream in = c.getInputStream()) {
            s.gid = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("gid");
        }
        return s;
    }

    private static Bundle error(int code, String message) {
        Bundle b = new Bundle();
        b.putInt(AccountManager.KEY_ERROR_CODE, code);
        b.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        return b;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        String email = options == null ? null : options.getString("com.quaravel.account.field.email");
        String password = options == null ? null : options.getString("com.quaravel.account.field.password");
        String social = null;
        for (String[] p : PLATFORMS) {
            String json = options == null ? null : options.getString(p[0]);
            if (json == null) continue;
            try {
                JSONObject user = new JSONObject(json);
                social = p[1] + "\n" + user.optString(p[2]) + "\n" + user.optString(p[3]);
                email = p[1] + ":" + user.optString(p[2]);
                password = social;
            } catch (JSONException e) {
                return error(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "Unreadable sign-in options");
            }
        }
        if (email == null || password == null) {
            return error(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "No sign-in given");
        }
        try {
            Session s = signIn(email, password, social != null);
            if (s == null) return error(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "Wrong e-mail or password");
            Account account = new Account(email, TYPE);
            Bundle userData = new Bundle();
            userData.putString("gid", s.gid);
            AccountManager am = AccountManager.get(context);
            am.addAccountExplicitly(account, password, userData);
            am.setUserData(account, "gid", s.gid);
            am.setUserData(account, "social", social == null ? null : "1");
            am.setAuthToken(account, "", s.cookie);
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ACCOUNT_NAME, email);
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, TYPE);
            return b;
        } catch (IOException | JSONException e) {
            throw new NetworkErrorException(e);
        }
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException {
        AccountManager am = AccountManager.get(context);
        try {
            Session s = signIn(account.name, am.getPassword(account), am.getUserData(account, "social") != null);
            if (s == null) return error(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "Wrong e-mail or password");
            am.setAuthToken(account, authTokenType, s.cookie);
            am.setUserData(account, "gid", s.gid);
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            b.putString(AccountManager.KEY_AUTHTOKEN, s.cookie);
            return b;
        } catch (IOException | JSONException e) {
            throw new NetworkErrorException(e);
        }
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
