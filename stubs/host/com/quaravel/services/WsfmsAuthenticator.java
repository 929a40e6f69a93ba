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
 * addAccount signs in with the e-mail and password the app passes in its options and stores the
 * account (its gid as user data "gid"); getAuthToken signs in again with the stored password and
 * hands back the server's session cookie as the token. E-mail sign-in only; the social options
 * are refused.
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

    Session signIn(String email, String password) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/v20160311/aaa/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject().put("username", email).put("password", password);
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
        if (email == null || password == null) {
            return error(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "Only e-mail sign-in is available");
        }
        try {
            Session s = signIn(email, password);
            if (s == null) return error(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "Wrong e-mail or password");
            Account account = new Account(email, TYPE);
            Bundle userData = new Bundle();
            userData.putString("gid", s.gid);
            AccountManager am = AccountManager.get(context);
            am.addAccountExplicitly(account, password, userData);
            am.setUserData(account, "gid", s.gid);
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
            Session s = signIn(account.name, am.getPassword(account));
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
