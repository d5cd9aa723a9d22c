/*
 * Stand-in for the platform's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: plain SQLite with a table for each URI the app uses and the columns it reads and
 * writes. Data rows are read with their raw contact's columns, contacts rows carry their photo_id,
 * and the profile lives in tables of its own with ids from ContactsContract.Profile.MIN_ID up.
 * The caller's selections and sort orders are passed through as given.
 */
package com.samsung.wear.contacts.sync.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Unlike the platform's contacts provider, which notifies observers after a change, no insert,
 * update or delete in this stub calls notifyChange, so observers of ContactsContract URIs are
 * never told of changes made here.
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, "");
                createTables(db, "profile_");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static void createTables(SQLiteDatabase db, String prefix) {
        db.execSQL("CREATE TABLE " + prefix + "raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                + " starred INTEGER NOT NULL DEFAULT 0, sec_companion_raw_contact_id INTEGER,"
                + " sec_companion_contact_id INTEGER, sec_companion_name_raw_contacts_id INTEGER,"
                + " sec_companion_image_raw_contacts_id INTEGER, sec_preferred_phone_account_name TEXT,"
                + " sec_preferred_phone_account_id TEXT, sec_frequent_contact_point INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE " + prefix + "data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, preferred_phone_account_component_name TEXT,"
                + " preferred_phone_account_id TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i);
        }
        db.execSQL(data.append(")").toString());
        // Each raw contact is its own contact, and its data rows go with it.
        db.execSQL("CREATE TRIGGER " + prefix + "raw_contact_inserted AFTER INSERT ON " + prefix + "raw_contacts"
                + " WHEN new.contact_id IS NULL BEGIN UPDATE " + prefix + "raw_contacts SET contact_id = new._id"
                + " WHERE _id = new._id; END");
        db.execSQL("CREATE TRIGGER " + prefix + "raw_contact_deleted AFTER DELETE ON " + prefix + "raw_contacts"
                + " BEGIN DELETE FROM " + prefix + "data WHERE raw_contact_id = old._id; END");
        db.execSQL("CREATE VIEW " + prefix + "data_view AS SELECT d.*, r.contact_id AS contact_id,"
                + " r.starred AS starred, r.sec_companion_raw_contact_id AS sec_companion_raw_contact_id"
                + " FROM " + prefix + "data d JOIN " + prefix + "raw_contacts r ON r._id = d.raw_contact_id");
        db.execSQL("CREATE VIEW " + prefix + "contacts AS SELECT r.contact_id AS _id, r.starred AS starred,"
                + " (SELECT MAX(d._id) FROM " + prefix + "data d WHERE d.raw_contact_id = r._id"
                + " AND d.mimetype = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AS photo_id"
                + " FROM " + prefix + "raw_contacts r WHERE r.deleted = 0");
    }

    /** The table that a URI's path names: raw_contacts, data, groups, contacts, or the profile's. */
    private static String table(Uri uri) {
        switch (uri.getPath()) {
            case "/raw_contacts":
                return "raw_contacts";
            case "/data":
                return "data";
            case "/groups":
                return "groups";
            case "/contacts":
                return "contacts";
            case "/profile":
                return "profile_contacts";
            case "/profile/raw_contacts":
                return "profile_raw_contacts";
            case "/profile/data":
                return "profile_data";
            default:
                throw new IllegalArgumentException("unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table.endsWith("data")) {
            table += "_view";
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        if (table.startsWith("profile_") && DatabaseUtils.queryNumEntries(db, table) == 0) {
            row.put("_id", ContactsContract.Profile.MIN_ID);
        }
        long id = db.insertOrThrow(table, null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table.endsWith("contacts") && !table.endsWith("raw_contacts")) {
            // A contact goes with its raw contacts.
            String rawTable = table.replace("contacts", "raw_contacts");
            String where = selection == null ? "" : " WHERE " + selection;
            // This removes the matching raw contacts at once, and their data rows go too through
            // the delete trigger, whoever the caller is. The platform provider instead marks a
            // deleted contact's raw contacts deleted = 1 and leaves their removal to sync
            // adapters.
            return db.delete(rawTable, "contact_id IN (SELECT _id FROM " + table + where + ")", selectionArgs);
        }
        if (table.equals("raw_contacts")
                && !uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
            // Only a sync adapter removes raw contacts at once; anyone else marks them deleted.
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return db.update(table, deleted, selection, selectionArgs);
        }
        return db.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, where the platform provider answers with the MIME type of
        // the directory or item that the URI names.
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }
}
