// Host-side stand-in for the companion app's profile provider (content://com.quaravel.services.profile): the signed-in account's profile JSON.
package com.quaravel.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/** One row, column 0: {"goose": {"username": the wsfms account's name}}; no row when signed out. */
public class ProfileContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.quaravel.services.profile";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"profile"});
        Account[] accounts = AccountManager.get(getContext()).getAccountsByType(WsfmsAuthenticator.TYPE);
        if (accounts.length > 0) {
            try {
                cursor.addRow(new Object[] {new JSONObject().put("goose", new JSONObject().put("username", accounts[0].name)).toString()});
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
