/*
 * Helpers the tests use to read and seed what the app works against under Robolectric. They decode
 * each JSON message recorded in Phone.messages, read the app's shared preferences and
 * Settings.System values, insert raw contacts, data rows and call-log rows, and read back one
 * column of a query. Store access goes through Host.context(), so Host.install must have
 * registered the content providers before the insert and query helpers run. No state is kept
 * between calls, so each method sees the stores as they are now.
 */
package com.samsung.wear.contacts.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.wear.contacts.sync.host.Host;
import com.samsung.wear.contacts.sync.host.Phone;

import java.util.ArrayList;
import java.util.List;

/** Reads and seeds the watch's stores for the tests, and reads what the app sent to the phone. */
final class Watch {
    /**
     * Uses the "logs" authority under which Host.install registers its call-log provider, so
     * inserts and queries here reach that provider.
     */
    static final Uri CALL_LOG = Uri.parse("content://logs/call");
    static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private Watch() {
    }

    /**
     * Keeps the order of Phone.messages. Each message must be a JSON object with a msgId, or this
     * throws.
     */
    static List<String> sentIds() {
        List<String> ids = new ArrayList<>();
        for (Phone.Sent sent : Phone.messages) {
            ids.add(json(sent.text()).get("msgId").getAsString());
        }
        return ids;
    }

    /**
     * Returns the first match, so later messages with a duplicate id are never returned, and
     * returns null when nothing matches. Every message up to the match is parsed, so a malformed
     * earlier message throws.
     */
    static JsonObject sent(String msgId) {
        for (Phone.Sent sent : Phone.messages) {
            JsonObject message = json(sent.text());
            if (msgId.equals(message.get("msgId").getAsString())) {
                return message;
            }
        }
        return null;
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static SharedPreferences prefs() {
        return Host.context().getSharedPreferences("sync_preference", Context.MODE_PRIVATE);
    }

    static int setting(String name) {
        // -1 is the default for a name that was never written, so a test cannot tell it apart from
        // a stored -1.
        return Settings.System.getInt(Host.context().getContentResolver(), name, -1);
    }

    /** A raw contact: synced from the phone when it has a companion id, the watch's own otherwise. */
    static long rawContact(Uri uri, Long companionId) {
        ContentValues values = new ContentValues();
        // A null companionId is stored as SQL NULL, which is how a raw contact counts as the
        // watch's own.
        values.put("sec_companion_raw_contact_id", companionId);
        return ContentUris.parseId(Host.context().getContentResolver().insert(uri, values));
    }

    static long data(Uri uri, long rawContactId, String mimetype, Object data1, Object data2) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawContactId);
        values.put("mimetype", mimetype);
        // data1 always becomes text, so a null data1 is stored as "null", while a null data2 stays
        // SQL NULL.
        values.put("data1", String.valueOf(data1));
        values.put("data2", data2 == null ? null : String.valueOf(data2));
        return ContentUris.parseId(Host.context().getContentResolver().insert(uri, values));
    }

    static long callLog(long companionId, int type, String number) {
        ContentValues values = new ContentValues();
        values.put("sec_companion_calllog_id", companionId);
        values.put("type", type);
        values.put("number", number);
        // A fixed timestamp keeps the inserted rows the same on every run.
        values.put("date", 1_700_000_000_000L);
        return ContentUris.parseId(Host.context().getContentResolver().insert(CALL_LOG, values));
    }

    /** The values of one column of the rows a query finds, as strings. */
    static List<String> column(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        // A null selection matches every row, and sorting by _id makes the list follow row ids.
        // Try-with-resources closes the cursor even if reading throws.
        try (Cursor cursor = Host.context().getContentResolver().query(uri, new String[]{column}, selection,
                null, "_id")) {
            while (cursor.moveToNext()) {
                // Column 0 is the only column projected, and getString gives null for a NULL cell.
                values.add(cursor.getString(0));
            }
        }
        return values;
    }
}
