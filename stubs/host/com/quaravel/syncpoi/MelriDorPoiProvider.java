// Host-side stand-in for the companion app's POI provider (com.quaravel.syncpoi): an in-memory table per test.
package com.quaravel.syncpoi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Answers the paths ipoiController calls from the rows it is given. For the single-row paths the
 * selection argument is the id (local IPOI_LID or remote IPOI_PID) or the photo file name;
 * QUERY_ALL_DATA takes the caller's selection and sort order as SQL.
 */
public class MelriDorPoiProvider extends ContentProvider {
    public static final String AUTHORITY = "com.quaravel.syncpoi.MelriDorPoiProvider";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE IPOI (IPOI_LID INTEGER PRIMARY KEY AUTOINCREMENT, IPOI_PID INTEGER,"
                + " IPOI_NAME TEXT, IPOI_CATEGORY INTEGER, _IPOI_X TEXT, _IPOI_Y TEXT, IPOI_DATA BLOB,"
                + " IPOI_CHANGE INTEGER)");
        db.execSQL("CREATE TABLE PHOTO (PHOTO_LID INTEGER, PHOTO_NAME TEXT, PHOTO_PID INTEGER)");
        return true;
    }

    private static String[] arg(String id) {
        return new String[] {id};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uri.getLastPathSegment()) {
            case "QUERY_ALL_DATA":
                return db.query("IPOI", projection, selection, selectionArgs, null, null, sortOrder);
            case "QUERY_A_DATA_BYLID":
            case "QUERY_DATA_COUNT_BYLID":
                return db.query("IPOI", projection, "IPOI_LID = ?", arg(selection), null, null, null);
            case "QUERY_A_DATA_BYPID":
            case "QUERY_DATA_COUNT_BYPID":
                return db.query("IPOI", projection, "IPOI_PID = ?", arg(selection), null, null, null);
            case "QUERY_LID_BY_PID":
                return db.query("IPOI", new String[] {"IPOI_LID"}, "IPOI_PID = ?", arg(selection), null, null, null);
            case "PHOTO_QUERY_ALL_DATA":
                return db.query("PHOTO", projection, null, null, null, null, null);
            default:
                throw new IllegalArgumentException("Unknown path " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"INSERT_A_DATA".equals(uri.getLastPathSegment()))
            throw new IllegalArgumentException("Unknown path " + uri);
        // The caller reads the new local id from the whole Uri text.
        return Uri.parse(String.valueOf(db.insert("IPOI", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uri.getLastPathSegment()) {
            case "UPDATE_DATA_BYLID":
                return db.update("IPOI", values, "IPOI_LID = ?", arg(selection));
            case "UPDATE_DATA_BYPID":
                return db.update("IPOI", values, "IPOI_PID = ?", arg(selection));
            case "PHOTO_UPDATE_BY_LID":
                return db.update("PHOTO", values, "PHOTO_LID = ?", arg(selection));
            default:
                throw new IllegalArgumentException("Unknown path " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uri.getLastPathSegment()) {
            case "DELETE_A_DATA_BYLID":
                return db.delete("IPOI", "IPOI_LID = ?", arg(selection));
            case "DELETE_A_DATA_BYPID":
                return db.delete("IPOI", "IPOI_PID = ?", arg(selection));
            case "CLEAR_IPOI_DATA":
                return db.delete("IPOI", null, null);
            case "PHOTO_DELETE_BY_NAME":
                return db.delete("PHOTO", "PHOTO_NAME = ?", arg(selection));
            default:
                throw new IllegalArgumentException("Unknown path " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
