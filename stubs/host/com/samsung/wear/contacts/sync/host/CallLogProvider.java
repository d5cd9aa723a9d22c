/*
 * Stand-in for the device's call-log provider (authority logs, URI content://logs/call), which
 * Robolectric does not have: one SQLite table with the columns the app reads and writes, the
 * caller's selections and sort orders passed through. A delete marks rows sec_deleted = 1 and
 * queries leave such rows out, unless the URI carries sec_deleted_flag=true: then a delete removes
 * rows and a query sees them all. Every change is announced on CallLog.Calls.CONTENT_URI, the URI
 * that content-triggered jobs watch.
 */
package com.samsung.wear.contacts.sync.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE call (_id INTEGER PRIMARY KEY AUTOINCREMENT, sec_companion_calllog_id INTEGER,"
                        + " date INTEGER, type INTEGER, number TEXT, normalized_number TEXT, name TEXT,"
                        + " duration INTEGER, sec_logtype INTEGER, new INTEGER, is_read INTEGER,"
                        + " presentation INTEGER, features INTEGER, sec_is_one_number_service INTEGER DEFAULT 0,"
                        + " sec_contact_id INTEGER, sec_sim_id INTEGER, sec_smartcall TEXT, sec_custom2 TEXT,"
                        + " sec_cmc_device TEXT, data2 TEXT, sec_stir_shaken INTEGER, subscription_id TEXT,"
                        + " subscription_component_name TEXT, sec_deleted INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static boolean withDeleted(Uri uri) {
        return uri.getBooleanQueryParameter("sec_deleted_flag", false);
    }

    private static void checkUri(Uri uri) {
        if (!"/call".equals(uri.getPath())) {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        if (!withDeleted(uri)) {
            selection = selection == null ? "sec_deleted = 0" : "(" + selection + ") AND sec_deleted = 0";
        }
        return db.query("call", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long id = db.insertOrThrow("call", null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = db.update("call", values, selection, selectionArgs);
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count;
        if (withDeleted(uri)) {
            count = db.delete("call", selection, selectionArgs);
        } else {
            ContentValues deleted = new ContentValues();
            deleted.put("sec_deleted", 1);
            count = db.update("call", deleted, selection, selectionArgs);
        }
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }
}
