/*
 * Mirrors contact records received from a companion source into the Android contacts provider, and
 * reads local contacts back out. Each local raw contact is linked to its companion record through
 * the "sec_companion_raw_contact_id" column. Incoming records are grouped and checked against
 * stored rows by buildContactMap, then written as ContentProviderOperation lists applied in
 * batches. insertContacts and updateContacts each pass to the other the records that belong on the
 * other path. The device profile is handled separately through the profile URIs and
 * PROFILE_DATA_URI. Small pieces of sync state live as ints and comma-joined id strings in the
 * "sync_preference" shared preferences file.
 */
package com.samsung.wear.contacts.sync.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.model.ContactDetail;
import com.samsung.wear.contacts.sync.model.ContactRecord;
import com.samsung.wear.contacts.sync.model.ProfileInfo;
import com.samsung.wear.contacts.sync.model.RawContactBundle;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.model.RawContactData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implements ContactDataSource on top of a ContentResolver. Apart from the static group id cache,
 * it keeps no state between calls, so every public method reads the provider or the preferences
 * file again.
 */
public class ContactsProviderDataSource implements ContactDataSource {
    private final Context context;
    /**
     * Data-row URI for the profile raw contact. Profile inserts and updates go here, and so do
     * photo status reads and writes when an id is a profile id.
     */
    private static final Uri PROFILE_DATA_URI = Uri.parse("content://com.android.contacts/profile/data");
    /**
     * Static and shared by every instance. -1 means the group has not been found yet, so the
     * lookup runs again on each call until a group titled ICE exists. After that the found id is
     * reused.
     */
    private static long cachedIceGroupId = -1;

    /**
     * Used only by buildInClause. buildContactIdClause and buildLongInClause write their own " IN
     * (" literal.
     */
    private static final String IN_STR = " in (";
    /**
     * Holds the keys "contacts_first_sync_status", "upsync_requested_raw_contact_ids",
     * "upsync_responded_raw_contact_ids" and "frequently_contacted_data". All of them are written
     * with apply(), so the disk write is asynchronous.
     */
    private static final String SHARED_PREF = "sync_preference";

    private static final String TAG = "ContactsProviderDataSource";

    public ContactsProviderDataSource(Context context) {
        this.context = context;
    }

    /**
     * Appends ids to a comma-separated string under key. For example, stored "1,2" plus [3,4]
     * becomes "1,2,3,4". An empty list logs an error and leaves the value unchanged. Duplicates
     * are kept, so an id appended twice appears twice.
     */
    private void appendSharedPrefIds(String key, ArrayList<Long> ids) {
        if (ids.isEmpty()) {
            SettingsFacade.error(TAG, "list is empty!");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        String originIds = sharedPreferences.getString(key, "");
        // The separator is added only when something is already stored, so a first write such as
        // [7] gives "7" and not ",7".
        if (!TextUtils.isEmpty(originIds)) {
            originIds += ",";
        }
        originIds += TextUtils.join(",", ids);
        sharedPreferences.edit().putString(key, originIds).apply();
    }

    /**
     * Applies the whole list as one call under the contacts authority. A runtime, remote or
     * operation-application failure is logged and reported as false instead of thrown. The list is
     * not cleared here; callers clear it after a flush.
     */
    private boolean applyBatch(ArrayList<ContentProviderOperation> operations) {
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RuntimeException re) {
            SettingsFacade.error(TAG, "applyBatch operation error! " + re);
            return false;
        } catch (RemoteException e) {
            SettingsFacade.error(TAG, "applyBatch operation error! " + e);
            return false;
        } catch (OperationApplicationException e) {
            SettingsFacade.error(TAG, "applyBatch operation error! " + e);
            return false;
        }
        return true;
    }

    /**
     * Builds " in (a,b,c)" with a leading space, ready to append after a column name. A null or
     * empty set gives null. Ids appear in the set's iteration order.
     */
    private static String buildInClause(Set<Long> set) {
        if (set == null || set.size() == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(IN_STR);
        set.forEach(id -> builder.append(id).append(","));
        // Drops the trailing comma left by the loop. For the set {4, 9}, "in (4,9," becomes "in
        // (4,9". This is safe only because the empty case returned earlier.
        builder.deleteCharAt(builder.length() - 1);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Turns one data row from loadContactBatch into an item. Only structured-name and phone rows
     * produce one; every other mimetype gives null, which the caller skips. The primary and
     * super-primary flags are always false because this query does not fetch them.
     */
    private RawContactData readDataItem(Cursor c, long rawContactId) {
        RawContactData item;
        String mimetype = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
        if (mimetype.compareTo(StructuredName.CONTENT_ITEM_TYPE) == 0 ||
                mimetype.compareTo(Phone.CONTENT_ITEM_TYPE) == 0) {
            item = new RawContactData();
            item.setRawContactId(rawContactId);
            item.setPrimary(false);
            item.setSuperPrimary(false);
            ContactDetail detail = new ContactDetail();
            String d1 = c.getString(c.getColumnIndex(ContactsContract.Data.DATA1));
            // For a name row, DATA1 is the structured name's display-name column. It is stored
            // here as the first name.
            if (mimetype.compareTo(StructuredName.CONTENT_ITEM_TYPE) == 0) {
                item.setType("name");
                detail.setFirstName(d1);
            } else if (mimetype.compareTo(Phone.CONTENT_ITEM_TYPE) == 0) {
                item.setType("number");
                detail.setNumber(d1);
                String pTypeStr = c.getString(c.getColumnIndex(ContactsContract.Data.DATA2));
                // DATA2 is the phone type. A null type falls back to Phone.TYPE_MOBILE, and a
                // stored "3" becomes 3. A non-numeric string would throw NumberFormatException
                // from Long.parseLong.
                long pTypeInt = Long.parseLong(pTypeStr != null ? pTypeStr : String.valueOf(Phone.TYPE_MOBILE));
                detail.setType(pTypeInt);
            }
            item.setData(detail);
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Builds an email data row. IS_PRIMARY and IS_SUPER_PRIMARY are shared Data columns, so the
     * Phone constants address the same columns on an email row. A null Boolean flag is written as
     * 0. The label is put only when it is non-null.
     */
    private ContentValues buildEmailValues(ContactDetail detail, Boolean isPrimary, Boolean isSuperPrimary, long rawContactId) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(Email.DATA, detail.getEmail());
        values.put(Phone.IS_PRIMARY, isPrimary != null && isPrimary ? 1 : 0);
        values.put(Phone.IS_SUPER_PRIMARY, isSuperPrimary != null && isSuperPrimary ? 1 : 0);
        values.put(Email.TYPE, detail.getType());
        if (detail.getLabel() != null) {
            values.put(Email.LABEL, detail.getLabel());
        }
        return values;
    }

    /**
     * Builds a group-membership row that adds the raw contact to the cached group. It returns null
     * when no such group exists, and callers then skip the row. On the insert path rawContactId is
     * 0, and the back reference replaces it.
     */
    private ContentValues buildGroupMembershipValues(long rawContactId) {
        ContentValues values = new ContentValues();
        final long iceGroupId = getIceGroupId();
        if (-1 == iceGroupId) {
            return null;
        }
        values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(GroupMembership.GROUP_ROW_ID, iceGroupId);
        return values;
    }

    /**
     * Builds the custom emergency-info row. The five fields go into DATA1 to DATA5 in a fixed
     * order: conditions, allergies, medications, other, blood type. A null detail gives null.
     */
    private ContentValues buildMedicalInfoValues(ContactDetail detail, long rawContactId) {
        if (detail == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.sec.cursor.item/emergency_info");
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.DATA1, detail.getMedicalConditions());
        values.put(ContactsContract.Data.DATA2, detail.getAllergies());
        values.put(ContactsContract.Data.DATA3, detail.getCurrentMedications());
        values.put(ContactsContract.Data.DATA4, detail.getOther());
        values.put(ContactsContract.Data.DATA5, detail.getBloodType());

        return values;
    }

    /**
     * Builds an event row with start date, type and label. The lunar value goes into a column
     * named by the literal "DATA15". A null detail gives null.
     */
    private ContentValues buildEventValues(ContactDetail detail, long rawContactId) {
        if (detail == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(Event.START_DATE, detail.getDate());
        values.put(Event.TYPE, detail.getType());
        values.put(Event.LABEL, detail.getLabel());
        values.put("DATA15", detail.getLunar());
        return values;
    }

    /**
     * With a null nameItem, only the display name is written. The insert and update paths use that
     * form for contacts that carry no name, number or email item. DISPLAY_NAME is put in both
     * cases, even when displayName is null.
     */
    private ContentValues buildNameValues(ContactDetail nameItem, String displayName, long rawContactId) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        if (nameItem != null) {
            values.put(StructuredName.GIVEN_NAME, nameItem.getFirstName());
            values.put(StructuredName.FAMILY_NAME, nameItem.getLastName());
            values.put(StructuredName.MIDDLE_NAME, nameItem.getMiddleName());
            values.put(StructuredName.PREFIX, nameItem.getPrefix());
            values.put(StructuredName.SUFFIX, nameItem.getSuffix());
            values.put(StructuredName.PHONETIC_GIVEN_NAME, nameItem.getPhoneticFirst());
            values.put(StructuredName.PHONETIC_FAMILY_NAME, nameItem.getPhoneticLast());
            values.put(StructuredName.PHONETIC_MIDDLE_NAME, nameItem.getPhoneticMiddle());
        }
        values.put(StructuredName.DISPLAY_NAME, displayName);
        return values;
    }

    /**
     * Builds a phone row. The normalized number, type and both primary flags are always written,
     * and a null flag becomes 0. The preferred-account columns are added only when they have
     * values.
     */
    private ContentValues buildPhoneValues(ContactDetail phoneItem, Boolean isPrimary, Boolean isSuperPrimary, long rawContactId) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(Phone.NUMBER, phoneItem.getNumber());
        values.put(Phone.NORMALIZED_NUMBER, phoneItem.getNormalizedNumber());
        values.put(Phone.IS_PRIMARY, isPrimary != null && isPrimary ? 1 : 0);
        values.put(Phone.IS_SUPER_PRIMARY, isSuperPrimary != null && isSuperPrimary ? 1 : 0);
        values.put(Phone.TYPE, phoneItem.getType());
        if (phoneItem.getLabel() != null) {
            values.put(Phone.LABEL, phoneItem.getLabel());
        }
        // data3 goes into the same LABEL column after label, so it wins when both are set. For
        // example, label "Work" with data3 "Office" stores "Office". readPhone fills both from
        // LABEL, so they match after a read.
        if (phoneItem.getData3() != null) {
            values.put(Phone.LABEL, phoneItem.getData3());
        }
        if (phoneItem.getPreferredPhoneAccountComponentName() != null) {
            values.put("preferred_phone_account_component_name", phoneItem.getPreferredPhoneAccountComponentName());
        }
        if (phoneItem.getPreferredPhoneAccountId() != null) {
            values.put("preferred_phone_account_id", phoneItem.getPreferredPhoneAccountId());
        }
        return values;
    }

    private ContentValues buildPhotoValues(ContactDetail detail, long rawContactId) {
        ContentValues values = new ContentValues();

        values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        // The photo arrives as a Base64 string and is stored as raw bytes in DATA15. Base64.decode
        // throws IllegalArgumentException on malformed input. insertProfile catches that per item;
        // the update paths do not.
        values.put(ContactsContract.Data.DATA15, Base64.decode(detail.getPhoto(), Base64.DEFAULT));

        // DATA1 becomes 0 when no size is given and 3 otherwise. setPhotoStatus and getPhotoStatus
        // read and write this same column.
        if (detail.getSize() == null) {
            values.put(ContactsContract.Data.DATA1, 0);
        } else {
            SettingsFacade.info(TAG, "image size: " + detail.getSize());
            values.put(ContactsContract.Data.DATA1, 3);
        }

        return values;
    }

    /**
     * resetId true is the insert form: it sets account type and name for a new profile raw
     * contact. false is the update form: it changes only the companion id and leaves the account
     * columns as stored.
     */
    private ContentValues buildRawContactValues(ProfileInfo profileInfo, boolean resetId) {
        ContentValues values = new ContentValues();
        if (resetId) {
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "vnd.sec.contact.phone");
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "vnd.sec.contact.phone");
        }
        values.put("sec_companion_raw_contact_id", profileInfo.getDisplayNameId());
        return values;
    }

    /**
     * Returns null when there is no relation id, and callers then add no row. The id goes into
     * DATA2, the column readRelation reads back.
     */
    private ContentValues buildRelationValues(ContactDetail detail, long rawContactId) {
        if (detail.getRelationId() == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/profile_relation");
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.DATA2, detail.getRelationId());
        return values;
    }

    /**
     * Builds the raw-contacts row for a companion record. A null image raw contact id is written
     * as 0, and readRawContact turns 0 back into null, so a null survives a round trip. A null
     * preferred account id is written as "0". The account name is written even when null.
     */
    private ContentValues buildCompanionValues(ContactRecord contact) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "vnd.sec.contact.phone");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "vnd.sec.contact.phone");
        values.put(ContactsContract.Data.STARRED, contact.getFavorite() ? 1 : 0);
        values.put("sec_companion_raw_contact_id", contact.getId());
        values.put("sec_companion_contact_id", contact.getContactId());
        values.put("sec_companion_name_raw_contacts_id", contact.getDisplayNameRawContactId());
        Long imageRawContactId = contact.getImageRawContactId();
        values.put("sec_companion_image_raw_contacts_id", imageRawContactId != null ? imageRawContactId : 0L);
        String name = contact.getSecPreferredPhoneAccountName();
        values.put("sec_preferred_phone_account_name", name);
        String id = contact.getSecPreferredPhoneAccountId();
        values.put("sec_preferred_phone_account_id", id != null ? id : "0");
        return values;
    }

    /**
     * Reads an email row from buildContactMap's cursor. The LABEL column is stored into data3, not
     * label. Primary flags are true only when the column equals 1.
     */
    private RawContactData readEmail(Cursor cursor) {
        RawContactData item = new RawContactData();
        ContactDetail detail = new ContactDetail();
        detail.setEmail(cursor.getString(cursor.getColumnIndex(Email.DATA)));
        detail.setType(cursor.getLong(cursor.getColumnIndex(Email.TYPE)));
        detail.setData3(cursor.getString(cursor.getColumnIndex(Email.LABEL)));
        item.setPrimary(1 == cursor.getInt(cursor.getColumnIndex(Email.IS_PRIMARY)));
        item.setSuperPrimary(1 == cursor.getInt(cursor.getColumnIndex(Email.IS_SUPER_PRIMARY)));
        item.setData(detail);
        item.setType("email");
        return item;
    }

    /**
     * Copies the eight structured-name fields that buildNameValues writes. This keeps the
     * comparison in isNameChanged field for field.
     */
    private RawContactData readName(Cursor cursor) {
        RawContactData item = new RawContactData();
        ContactDetail detail = new ContactDetail();
        detail.setFirstName(cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)));
        detail.setMiddleName(cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME)));
        detail.setLastName(cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME)));
        detail.setPrefix(cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX)));
        detail.setSuffix(cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX)));
        detail.setPhoneticFirst(cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME)));
        detail.setPhoneticMiddle(cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME)));
        detail.setPhoneticLast(cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME)));
        item.setData(detail);
        item.setType("name");
        return item;
    }

    /**
     * LABEL is copied into both data3 and label, so buildPhoneValues writes the same text back
     * through either field.
     */
    private RawContactData readPhone(Cursor cursor) {
        RawContactData item = new RawContactData();
        ContactDetail detail = new ContactDetail();
        detail.setNumber(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        detail.setNormalizedNumber(cursor.getString(cursor.getColumnIndex(Phone.NORMALIZED_NUMBER)));
        detail.setType(cursor.getLong(cursor.getColumnIndex(Phone.TYPE)));
        detail.setData3(cursor.getString(cursor.getColumnIndex(Phone.LABEL)));
        detail.setLabel(cursor.getString(cursor.getColumnIndex(Phone.LABEL)));
        item.setPrimary(1 == cursor.getInt(cursor.getColumnIndex(Phone.IS_PRIMARY)));
        item.setSuperPrimary(1 == cursor.getInt(cursor.getColumnIndex(Phone.IS_SUPER_PRIMARY)));
        item.setData(detail);
        item.setType("number");
        return item;
    }

    /**
     * Reads the relation id from DATA2, matching where buildRelationValues stores it.
     */
    private RawContactData readRelation(Cursor cursor) {
        RawContactData item = new RawContactData();
        ContactDetail detail = new ContactDetail();
        detail.setRelationId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
        item.setData(detail);
        item.setType("profile_relation");
        return item;
    }

    /**
     * Rebuilds a companion record from a raw-contacts row. The local _ID is stored in the bundle's
     * timestamp field; the update paths later use that field as the row id to update. hasPhoto and
     * emergency start false, and buildContactMap sets them from the data rows it finds.
     */
    private RawContactBundle readRawContact(Cursor cursor) {
        RawContactBundle data = new RawContactBundle();
        ContactRecord raw = new ContactRecord();
        raw.setContactId(cursor.getLong(cursor.getColumnIndex("sec_companion_contact_id")));
        raw.setId(cursor.getLong(cursor.getColumnIndex("sec_companion_raw_contact_id")));
        raw.setDisplayNameRawContactId(cursor.getLong(cursor.getColumnIndex("sec_companion_name_raw_contacts_id")));
        long rawId = cursor.getLong(cursor.getColumnIndex("sec_companion_image_raw_contacts_id"));
        raw.setImageRawContactId(0L == rawId ? null : rawId);
        raw.setFavorite(1 == cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.STARRED)));
        raw.setHasPhoto(false);
        raw.setEmergency(false);
        data.setRawContact(raw);
        data.setTimestamp(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID)));

        return data;
    }

    /**
     * Builds " IN (...)" over companion ids. A bundle with a record contributes the record id. An
     * image-only bundle with no record contributes its first data item's raw contact id. Two such
     * bundles with ids 5 and 9 give " IN (5,9)".
     */
    private String buildContactIdClause(ArrayList<RawContactBundle> contacts) {
        if (contacts == null || contacts.size() == 0) {
            return null;
        }
        return " IN (" + TextUtils.join(",", contacts.stream().map(rawContactBundle -> {
            if (rawContactBundle.getRawContact() != null) {
                return rawContactBundle.getRawContact().getId();
            } else {
                return rawContactBundle.getDataList().get(0).getRawContactId();
            }
        }).collect(Collectors.toList())) + ")";
    }

    /**
     * Same output shape as buildContactIdClause, but over plain ids. Null or empty gives null, so
     * callers can skip the query.
     */
    private String buildLongInClause(ArrayList<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        return " IN (" + TextUtils.join(",", new ArrayList<Long>(ids)) + ")";
    }

    /**
     * The CALLER_IS_SYNCADAPTER flag makes the provider remove rows outright instead of marking
     * them deleted. It returns the provider's count of deleted rows.
     */
    private int deleteRawContacts(String selection) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        int ret = context.getContentResolver().delete(uri, selection, null);
        SettingsFacade.debug(TAG, "delete Contacts selection: " + selection);
        return ret;
    }

    private void removeSharedPrefIds(String key, ArrayList<Long> completeSyncedList) {
        // The current list is always read from the requested-upsync key through
        // getRequestedUpSyncIds, whatever key is passed. The result is then written under key.
        // removeAll drops every copy, so [4,4,7] minus [4] gives [7].
        ArrayList<Long> originIds = getRequestedUpSyncIds();
        originIds.removeAll(completeSyncedList);
        String joinedIds = TextUtils.join(",", originIds);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, joinedIds).apply();
    }

    /**
     * Parses a comma-joined id list. Entries that fail to parse are dropped, so "4,x,7" gives
     * [4,7]. A missing key reads as "", which gives an empty list.
     */
    private ArrayList<Long> loadSharedPrefIds(String key) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        return Arrays.stream(TextUtils.split(pref.getString(key, ""), ","))
                .map(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Maps a local raw contact id to its aggregate contact id. It returns null when no row matches
     * or any exception occurs, and setPhotoStatus stops on that null.
     */
    private Long findContactId(long id) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        // A profile raw contact lives under the profile uri, as in findPhotoId.
        if (ContactsContract.isProfileId(id)) {
            uri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;
        }
        Long contactId = null;

        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.RawContacts.CONTACT_ID},
                ContactsContract.Data._ID + " = " + id, null, null)) {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.CONTACT_ID));
            }
        } catch (Throwable throwable) {
            SettingsFacade.error(TAG, "exception: " + throwable);
        }
        return contactId;
    }

    /**
     * Maps companion id to local raw-contact _id for every row whose frequent-contact point is
     * above zero. If two rows share a companion id, the later one in companion-id order replaces
     * the earlier in the map.
     */
    private HashMap<Long, Long> getFrequentCompanionMap() {
        HashMap<Long, Long> companions = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        ContactsContract.Data._ID,
                        "sec_companion_raw_contact_id",
                        "sec_frequent_contact_point"
                },
                "sec_frequent_contact_point > 0",
                null,
                "sec_companion_raw_contact_id"
        )) {
            while (cursor.moveToNext()) {
                long companionId = cursor.getLong(cursor.getColumnIndex("sec_companion_raw_contact_id"));
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                companions.put(companionId, id);
            }
        }
        return companions;
    }

    private long getIceGroupId() {
        // Queries through AppContextHolder's context, not this instance's context. The loop keeps
        // the last matching group, so with several groups titled ICE the highest-positioned row's
        // id is cached.
        if (-1 == cachedIceGroupId) {
            final ContentResolver resolver = AppContextHolder.getContext().getContentResolver();
            try (Cursor groupCursor = resolver.query(Groups.CONTENT_URI,
                    new String[]{Groups._ID},
                    Groups.TITLE + " = ?",
                    new String[]{"ICE"},
                    null)) {

                while (groupCursor.moveToNext()) {
                    cachedIceGroupId = groupCursor.getLong(groupCursor.getColumnIndex(Groups._ID));
                }
            }
        }
        return cachedIceGroupId;
    }

    /**
     * Takes an aggregate contact id and returns its PHOTO_ID. Profile ids are looked up under
     * Profile.CONTENT_URI. It returns null when no row matches or on any exception.
     */
    private Long findPhotoId(Long id) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        if (ContactsContract.isProfileId(id)) {
            uri = ContactsContract.Profile.CONTENT_URI;
        }
        Long photoId = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts.PHOTO_ID}, ContactsContract.Data._ID + " = " + id, null, null)) {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                photoId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_ID));
            }
        } catch (Throwable throwable) {
            SettingsFacade.error(TAG, "exception: " + throwable);
        }
        return photoId;
    }

    /**
     * Returns the _ID of the profile raw contact, or 0 when there is none. With several rows, the
     * last one read wins. applyChanges and deleteProfile treat 0 as "no profile".
     */
    private long queryProfileRawContactId() {
        long rawContactId = 0;
        try (Cursor profile = context.getContentResolver().query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                new String[]{ContactsContract.Data._ID}, null, null, null)) {
            while (profile.moveToNext()) {
                rawContactId = profile.getLong(profile.getColumnIndex(ContactsContract.Data._ID));
            }
        }
        return rawContactId;
    }

    /**
     * Loads the stored state of the given companion ids in two queries and returns it keyed by
     * companion id. An empty input returns an empty map without querying. A cancelled query is
     * logged and leaves the map with whatever was read so far.
     */
    private HashMap<Long, RawContactBundle> buildContactMap(RawContactCollection contacts) {
        ArrayList<Long> contactIds = new ArrayList<>();
        for (RawContactBundle rawContact : contacts.getRawContacts()) {
            if (rawContact.getRawContact() != null) {
                contactIds.add(rawContact.getRawContact().getId());
            } else {
                contactIds.add(rawContact.getDataList().get(0).getRawContactId());
            }
        }
        final String selection;
        if ((selection = buildLongInClause(contactIds)) == null) {
            return new HashMap<>(0);
        }

        HashMap<Long, RawContactBundle> rawContactMap = new HashMap<>();
        // The raw-contact rows are ordered by _ID. When two local rows share a companion id, the
        // later one overwrites the earlier in the map.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.Data._ID,
                        "sec_companion_contact_id",
                        "sec_companion_raw_contact_id",
                        "sec_companion_name_raw_contacts_id",
                        "sec_companion_image_raw_contacts_id",
                        ContactsContract.Data.STARRED},
                "sec_companion_raw_contact_id" + selection,
                null,
                ContactsContract.Data._ID,
                null)) {
            while (cursor.moveToNext()) {
                RawContactBundle contact = readRawContact(cursor);
                rawContactMap.put(contact.getRawContact().getId(), contact);
            }
        } catch (OperationCanceledException oce) {
            SettingsFacade.warning(TAG, "query is canceled");
        }

        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{"sec_companion_raw_contact_id",
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3,
                        ContactsContract.Data.DATA4,
                        ContactsContract.Data.DATA5,
                        ContactsContract.Data.DATA6,
                        ContactsContract.Data.DATA7,
                        ContactsContract.Data.DATA8,
                        ContactsContract.Data.DATA9,
                        Phone.IS_PRIMARY,
                        Phone.IS_SUPER_PRIMARY},
                "sec_companion_raw_contact_id" + selection,
                null,
                ContactsContract.Data.RAW_CONTACT_ID,
                null)) {

            // relationId starts at 0, so the first row with a non-zero companion id always starts
            // a new group.
            long relationId = 0;
            RawContactBundle relation = new RawContactBundle();
            ArrayList<RawContactData> dataList = new ArrayList<>();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("sec_companion_raw_contact_id"));
                // Rows are sorted by RAW_CONTACT_ID, so all rows of one local raw contact arrive
                // together. A change in companion id switches to that contact's bundle and gives
                // it a fresh list. For example, ids 5,5,9 give one list for 5 and one for 9.
                if (relationId != id) {
                    relation = rawContactMap.get(id);
                    dataList = new ArrayList<>();
                    relation.setDataList(dataList);
                    relationId = id;
                }
                final String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                RawContactData data;
                switch (mimetype) {
                    case StructuredName.CONTENT_ITEM_TYPE:
                        data = readName(cursor);
                        // For a name row, DATA1 is the display name. It becomes the record's
                        // display name, so isCompanionChanged and the re-insert see the stored
                        // name.
                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        relation.getRawContact().setDisplayName(displayName);
                        break;
                    case Phone.CONTENT_ITEM_TYPE:
                        data = readPhone(cursor);
                        break;
                    case Email.CONTENT_ITEM_TYPE:
                        data = readEmail(cursor);
                        break;
                    case "vnd.android.cursor.item/profile_relation":
                        data = readRelation(cursor);
                        break;
                    // Group-membership and photo rows add no item. They only set the emergency and
                    // hasPhoto flags, so their presence is compared through isCompanionChanged and
                    // not through the data lists.
                    case GroupMembership.CONTENT_ITEM_TYPE:
                        relation.getRawContact().setEmergency(true);
                        data = null;
                        break;
                    case Photo.CONTENT_ITEM_TYPE:
                        data = null;
                        relation.getRawContact().setHasPhoto(true);
                        break;
                    default:
                        data = null;
                        break;
                }
                if (data != null) {
                    dataList.add(data);
                }
            }
        } catch (OperationCanceledException oce) {
            SettingsFacade.warning(TAG, "query is canceled");
        }
        return rawContactMap;
    }

    /**
     * Maps a companion id to the local raw contact _ID, using the profile URI when the id is a
     * profile id. It returns 0 when nothing matches, or the last match when several do.
     */
    private long findRawContactIdByCompanion(long id) {
        long rawContactId = 0;
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        if (ContactsContract.isProfileId(id)) {
            uri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;
        }
        try (Cursor profile = context.getContentResolver().query(uri,
                new String[]{ContactsContract.Data._ID,
                        "sec_companion_raw_contact_id"},
                "sec_companion_raw_contact_id = " + id,
                null,
                null)) {
            while (profile.moveToNext()) {
                rawContactId = profile.getLong(profile.getColumnIndex(ContactsContract.Data._ID));
            }
        }
        return rawContactId;
    }

    /**
     * create new Profile row
     */
    private boolean insertProfile(ProfileInfo profileInfo, ArrayList<RawContactData> dataList) {
        // Operation 0 inserts the profile raw contact. Every data insert below back-references
        // index 0 for RAW_CONTACT_ID, so the 0 passed to the builders is replaced with the new
        // row's id when the batch runs.
        ArrayList<ContentProviderOperation> cpos = new ArrayList<>();

        boolean result = true;

        ContentValues values = buildRawContactValues(profileInfo, true);
        ContentProviderOperation cpo = ContentProviderOperation
                .newInsert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI).withValues(values).build();
        cpos.add(cpo);

        // Each item is built inside its own try, so one bad item, such as undecodable photo data,
        // is logged and skipped while the rest still go in. Items with an empty type or a type not
        // listed are dropped.
        for (RawContactData rawContactData : dataList) {
            try {
                ContactDetail detail = rawContactData.getData();
                final String type = rawContactData.getType();
                if (TextUtils.isEmpty(type)) {
                    SettingsFacade.info(TAG, "empty data is come");
                    continue;
                }
                switch (type) {
                    case "name":
                        values = buildNameValues(detail, profileInfo.getDisplayName(), 0);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValues(values)
                                .build();
                        cpos.add(cpo);
                        break;
                    case "number":
                        values = buildPhoneValues(detail, rawContactData.getPrimary(),
                                rawContactData.getSuperPrimary(), 0);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValues(values)
                                .build();
                        cpos.add(cpo);
                        break;
                    case "email":
                        values = buildEmailValues(detail, rawContactData.getPrimary(),
                                rawContactData.getSuperPrimary(), 0);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValues(values)
                                .build();
                        cpos.add(cpo);
                        break;
                    case "photo":
                        values = buildPhotoValues(detail, 0);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValues(values)
                                .build();
                        cpos.add(cpo);
                        break;
                    case "medical_information":
                        values = buildMedicalInfoValues(detail, 0);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValues(values)
                                .build();
                        cpos.add(cpo);
                        break;
                    case "event":
                        values = buildEventValues(detail, 0);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValues(values)
                                .build();
                        cpos.add(cpo);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                SettingsFacade.error(TAG, "switch statement error! " + e);
                e.printStackTrace();
            }
        }

        try {
            // All operations go in one batch. A failure is reported as false, and the profile may
            // then have no rows at all.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpos);
        } catch (RuntimeException | RemoteException | OperationApplicationException e) {
            SettingsFacade.error(TAG, "insert error!");
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Inserts a bare raw contact carrying only the account and companion id. It returns the new
     * local _ID parsed from the returned URI with Integer.parseInt. A null URI or a segment that
     * does not parse gives 0.
     */
    private long insertRawContact(long companionRawContactId) {
        long rawContactId;
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "vnd.sec.contact.phone");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "vnd.sec.contact.phone");
        values.put("sec_companion_raw_contact_id", companionRawContactId);
        Uri rawContactUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        try {
            rawContactId = Integer.parseInt(rawContactUri.getLastPathSegment());
        } catch (NumberFormatException | NullPointerException e) {
            rawContactId = 0;
            SettingsFacade.error(TAG, "exception during getting id: " + e);
        }
        return rawContactId;
    }

    private boolean isCanceled(CancellationSignal signal) {
        // A null signal never counts as cancelled. This is why insertContacts can call
        // updateContacts with null.
        if (signal != null && signal.isCanceled()) {
            SettingsFacade.debug(TAG, "operation is canceled");
            return true;
        }
        return false;
    }

    /**
     * Compares the record fields first and then the data lists, stopping at the first difference.
     * Each comparison below is symmetric, so the order in which the two bundles are passed does
     * not change the answer.
     */
    private boolean isContactChanged(RawContactBundle newContact, RawContactBundle storedContact) {
        if (isCompanionChanged(newContact.getRawContact(), storedContact.getRawContact())) {
            return true;
        }
        if (areDataListsChanged(newContact.getDataList(), storedContact.getDataList())) {
            return true;
        }
        SettingsFacade.info(TAG, "data is not changed");
        return false;
    }

    /**
     * Compares the two lists by position, not as sets. For example, [name, number] against
     * [number, name] differs on type at index 0 and reports a change. Types other than the four
     * named below are compared only by their type string.
     */
    private boolean areDataListsChanged(ArrayList<RawContactData> storedDataList, ArrayList<RawContactData> newDataList) {
        if (storedDataList.size() != newDataList.size()) {
            if (SettingsFacade.isLoggable(TAG, 3)) {
                SettingsFacade.debug(TAG, "data list size diff");
            }
            return true;
        }
        for (int i = 0; i < storedDataList.size(); i++) {
            RawContactData storedData = storedDataList.get(i);
            RawContactData newData = newDataList.get(i);
            final String type = storedData.getType();
            if (!TextUtils.equals(type, newData.getType())) {
                if (SettingsFacade.isLoggable(TAG, 3)) {
                    SettingsFacade.debug(TAG, "type diff : " + type + ", " + newData.getType());
                }
                return true;
            }
            if ((type.equals("name") && isNameChanged(storedData, newData))
                    || (type.equals("number") && isPhoneChanged(storedData, newData))
                    || (type.equals("email") && isEmailChanged(storedData, newData))
                    || (type.equals("profile_relation") && isRelationChanged(storedData, newData))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a change if primary flags, address, type or label differ. The detailed values are
     * logged only when level 3 logging is enabled for the tag.
     */
    private boolean isEmailChanged(RawContactData storedData, RawContactData newData) {
        if (storedData.getPrimary() != newData.getPrimary()
                || storedData.getSuperPrimary() != newData.getSuperPrimary()
                || !TextUtils.equals(storedData.getData().getEmail(), newData.getData().getEmail())
                || isLongChanged(storedData.getData().getType(), newData.getData().getType())
                || !TextUtils.equals(storedData.getData().getLabel(), newData.getData().getLabel())) {
            if (SettingsFacade.isLoggable(TAG, 3)) {
                SettingsFacade.debug(TAG, storedData.getPrimary() + ", " + newData.getPrimary());
                SettingsFacade.debug(TAG, storedData.getSuperPrimary() + ", " + newData.getSuperPrimary());
                SettingsFacade.debug(TAG, storedData.getData().getEmail() + ", " + newData.getData().getEmail());
                SettingsFacade.debug(TAG, storedData.getData().getType() + ", " + newData.getData().getType());
                SettingsFacade.debug(TAG, storedData.getData().getLabel() + ", " + newData.getData().getLabel());
            }
            return true;
        }
        return false;
    }

    /**
     * TextUtils.equals treats two nulls as equal. A field missing on both sides is therefore no
     * change, but null against "" is a change.
     */
    private boolean isNameChanged(RawContactData storedData, RawContactData newData) {
        if (!TextUtils.equals(storedData.getData().getFirstName(), newData.getData().getFirstName())
                || !TextUtils.equals(storedData.getData().getLastName(), newData.getData().getLastName())
                || !TextUtils.equals(storedData.getData().getMiddleName(), newData.getData().getMiddleName())
                || !TextUtils.equals(storedData.getData().getPrefix(), newData.getData().getPrefix())
                || !TextUtils.equals(storedData.getData().getSuffix(), newData.getData().getSuffix())
                || !TextUtils.equals(storedData.getData().getPhoneticFirst(), newData.getData().getPhoneticFirst())
                || !TextUtils.equals(storedData.getData().getPhoneticMiddle(), newData.getData().getPhoneticMiddle())
                || !TextUtils.equals(storedData.getData().getPhoneticLast(), newData.getData().getPhoneticLast())) {
            if (SettingsFacade.isLoggable(TAG, 3)) {
                SettingsFacade.debug(TAG, storedData.getData().getFirstName() + ", " + newData.getData().getFirstName());
                SettingsFacade.debug(TAG, storedData.getData().getMiddleName() + ", " + newData.getData().getMiddleName());
                SettingsFacade.debug(TAG, storedData.getData().getLastName() + ", " + newData.getData().getLastName());
                SettingsFacade.debug(TAG, storedData.getData().getPrefix() + ", " + newData.getData().getPrefix());
                SettingsFacade.debug(TAG, storedData.getData().getSuffix() + ", " + newData.getData().getSuffix());
                SettingsFacade.debug(TAG, storedData.getData().getPhoneticFirst() + ", " + newData.getData().getPhoneticFirst());
                SettingsFacade.debug(TAG, storedData.getData().getPhoneticMiddle() + ", " + newData.getData().getPhoneticMiddle());
                SettingsFacade.debug(TAG, storedData.getData().getPhoneticLast() + ", " + newData.getData().getPhoneticLast());
            }
            return true;
        }
        return false;
    }

    /**
     * Besides the fields isEmailChanged checks, this also compares the normalized number and
     * data3, both of which buildPhoneValues writes.
     */
    private boolean isPhoneChanged(RawContactData storedData, RawContactData newData) {
        if (storedData.getPrimary() != newData.getPrimary()
                || storedData.getSuperPrimary() != newData.getSuperPrimary()
                || !TextUtils.equals(storedData.getData().getNumber(), newData.getData().getNumber())
                || !TextUtils.equals(storedData.getData().getNormalizedNumber(), newData.getData().getNormalizedNumber())
                || isLongChanged(storedData.getData().getType(), newData.getData().getType())
                || !TextUtils.equals(storedData.getData().getLabel(), newData.getData().getLabel())
                || !TextUtils.equals(storedData.getData().getData3(), newData.getData().getData3())) {
            if (SettingsFacade.isLoggable(TAG, 3)) {
                SettingsFacade.debug(TAG, storedData.getPrimary() + ", " + newData.getPrimary());
                SettingsFacade.debug(TAG, storedData.getSuperPrimary() + ", " + newData.getSuperPrimary());
                SettingsFacade.debug(TAG, storedData.getData().getNumber() + ", " + newData.getData().getNumber());
                SettingsFacade.debug(TAG, storedData.getData().getNormalizedNumber() + ", " + newData.getData().getNormalizedNumber());
                SettingsFacade.debug(TAG, storedData.getData().getType() + ", " + newData.getData().getType());
                SettingsFacade.debug(TAG, storedData.getData().getLabel() + ", " + newData.getData().getLabel());
                SettingsFacade.debug(TAG, storedData.getData().getData3() + ", " + newData.getData().getData3());
            }
            return true;
        }
        return false;
    }

    private boolean isRelationChanged(RawContactData storedData, RawContactData newData) {
        if (SettingsFacade.isLoggable(TAG, 3)) {
            SettingsFacade.debug(TAG, storedData.getData()
                    .getRelationId() + ", " + newData.getData().getRelationId());
        }
        // isLongChanged treats null on both sides as equal. A relation id present on only one side
        // is a change.
        return isLongChanged(storedData.getData().getRelationId(), newData.getData().getRelationId());
    }

    /**
     * hasPhoto and emergency on the stored side come from photo and group-membership rows found by
     * buildContactMap. A change in either triggers an update even when every data item matches.
     */
    private boolean isCompanionChanged(ContactRecord storedData, ContactRecord newData) {
        if (storedData.getId().longValue() != newData.getId().longValue()
                || storedData.getContactId().longValue() != newData.getContactId().longValue()
                || storedData.getDisplayNameRawContactId().longValue() != newData.getDisplayNameRawContactId().longValue()
                || storedData.getFavorite() != newData.getFavorite()
                || storedData.getHasPhoto() != newData.getHasPhoto()
                || storedData.getEmergency() != newData.getEmergency()
                || isLongChanged(storedData.getImageRawContactId(), newData.getImageRawContactId())) {
            if (SettingsFacade.isLoggable(TAG, 3)) {
                SettingsFacade.debug(TAG, storedData.getId() + ", " + newData.getId());
                SettingsFacade.debug(TAG, storedData.getContactId() + ", " + newData.getContactId());
                SettingsFacade.debug(TAG, storedData.getDisplayNameRawContactId() + ", " + newData.getDisplayNameRawContactId());
                SettingsFacade.debug(TAG, storedData.getFavorite() + ", " + newData.getFavorite());
                SettingsFacade.debug(TAG, storedData.getHasPhoto() + ", " + newData.getHasPhoto());
                SettingsFacade.debug(TAG, storedData.getEmergency() + ", " + newData.getEmergency());
                SettingsFacade.debug(TAG, storedData.getImageRawContactId() + ", " + newData.getImageRawContactId());
            }
            return true;
        }
        return false;
    }

    /**
     * Null-aware comparison: (null, null) gives false, (null, 5) gives true, (5, 5) gives false,
     * and (5, 6) gives true.
     */
    private boolean isLongChanged(Long o1, Long o2) {
        if (o1 == null && o2 == null) {
            return false;
        }
        if ((o1 != null && o2 == null) || (o1 == null && o2 != null)) {
            return true;
        }
        return o1.longValue() != o2.longValue();
    }

    /**
     * update existing Profile row
     */
    private boolean updateProfileRow(ProfileInfo profileInfo, ArrayList<RawContactData> dataList) {
        // Every selection below targets this existing profile raw contact. A null profileInfo
        // selects the photo-only path used by updateProfile.
        long rawContactId = queryProfileRawContactId();

        ContentValues values;
        ContentProviderOperation cpo;
        boolean result = true;

        ArrayList<ContentProviderOperation> cpos = new ArrayList<>();

        if (profileInfo == null) {
            // In the photo-only path, every item is written as a photo whatever its type. Each one
            // first deletes the photo rows, so with several items only the last one remains after
            // the batch.
            for (RawContactData rawContactData : dataList) {
                ContactDetail detail = rawContactData.getData();
                cpo = ContentProviderOperation.newDelete(PROFILE_DATA_URI).withSelection(
                        ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE}).build();
                cpos.add(cpo);

                values = buildPhotoValues(detail, rawContactId);
                cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI).withValues(values).build();
                cpos.add(cpo);
            }
        } else {
            // Updates only the companion id of the existing profile raw contact. resetId false
            // leaves its account untouched.
            values = buildRawContactValues(profileInfo, false);
            cpo = ContentProviderOperation
                    .newUpdate(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI)
                    .withSelection("_id = ?", new String[]{String.valueOf(rawContactId)})
                    .withValues(values).build();
            cpos.add(cpo);

            // delete old data rows
            cpo = ContentProviderOperation.newDelete(PROFILE_DATA_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(rawContactId)})
                    .build();
            cpos.add(cpo);

            // insert updated dataList
            for (RawContactData rawContactData : dataList) {
                ContactDetail detail = rawContactData.getData();
                if (TextUtils.isEmpty(rawContactData.getType())) {
                    SettingsFacade.info(TAG, "empty data is come");
                    continue;
                }
                switch (rawContactData.getType()) {
                    case "name":
                        values = buildNameValues(detail, profileInfo.getDisplayName(), rawContactId);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI).withValues(values).build();
                        cpos.add(cpo);
                        break;
                    case "number":
                        values = buildPhoneValues(detail, rawContactData.getPrimary(),
                                rawContactData.getSuperPrimary(), rawContactId);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI).withValues(values).build();
                        cpos.add(cpo);
                        break;
                    case "email":
                        values = buildEmailValues(detail, rawContactData.getPrimary(),
                                rawContactData.getSuperPrimary(), rawContactId);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI).withValues(values).build();
                        cpos.add(cpo);
                        break;
                    case "photo":
                        values = buildPhotoValues(detail, rawContactId);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI).withValues(values).build();
                        cpos.add(cpo);
                        break;
                    case "medical_information":
                        values = buildMedicalInfoValues(detail, rawContactId);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI).withValues(values).build();
                        cpos.add(cpo);
                        break;
                    case "event":
                        values = buildEventValues(detail, rawContactId);
                        cpo = ContentProviderOperation.newInsert(PROFILE_DATA_URI).withValues(values).build();
                        cpos.add(cpo);
                        break;
                }
            }
        }

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpos);
        } catch (RuntimeException | RemoteException | OperationApplicationException e) {
            SettingsFacade.error(TAG, "update error!");
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Writes only when the stored value differs. The read default of -1 here means that on an
     * empty file even status 0 is written; getSyncStatus reads the unset key as 0.
     */
    @Override
    public void setSyncStatus(int status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        int currentStatus = sharedPreferences.getInt("contacts_first_sync_status", -1);
        if (currentStatus != status) {
            sharedPreferences.edit().putInt("contacts_first_sync_status", status).apply();
        }
    }

    /**
     * Appends the given ids to the list of responded upsync raw contact ids.
     */
    @Override
    public void markAsSynced(ArrayList<Long> contacts) {
        // An empty list logs an error and leaves the stored ids unchanged.
        appendSharedPrefIds("upsync_responded_raw_contact_ids", contacts);
    }

    /**
     * Inserts new contacts; contacts that are already synced are updated when they changed.
     */
    @Override
    public boolean insertContacts(RawContactCollection contacts, ArrayList<Long> ids, CancellationSignal signal) {
        // A null collection counts as success with nothing to do.
        if (contacts == null) {
            SettingsFacade.debug(TAG, "no data to insert");
            return true;
        }
        RawContactCollection insertContacts = new RawContactCollection();
        RawContactCollection updateContacts = new RawContactCollection();
        // Stored state for every incoming companion id, used to send each record either to a fresh
        // insert or to updateContacts.
        final HashMap<Long, RawContactBundle> rawContactMap = buildContactMap(contacts);
        for (RawContactBundle rawContact : contacts.getRawContacts()) {
            if (isCanceled(signal)) {
                return false;
            }
            long id = rawContact.getRawContact().getId();
            if (rawContactMap.containsKey(id)) {
                SettingsFacade.info(TAG, "insert sync for raw contact which is already synced!");
                // An existing contact that has not changed goes to neither set, so it produces no
                // write at all.
                if (isContactChanged(rawContact, rawContactMap.get(id))) {
                    // The stored local _id replaces the timestamp, so updateContacts updates that
                    // row.
                    rawContact.setTimestamp(rawContactMap.get(id).getTimestamp());
                    updateContacts.addRawContact(rawContact);
                }
            } else {
                insertContacts.addRawContact(rawContact);
            }
        }
        SettingsFacade.debug(TAG, "insert start, count: " + insertContacts.getCount());

        // Operations accumulate across contacts and are flushed in chunks below, so one batch can
        // hold several contacts.
        ArrayList<ContentProviderOperation> cpos = new ArrayList<>();

        boolean result = true;

        for (RawContactBundle rawContact : insertContacts.getRawContacts()) {
            if (isCanceled(signal)) {
                return false;
            }
            ContactRecord rawContactData = rawContact.getRawContact();
            ContentValues values = buildCompanionValues(rawContactData);
            ContentProviderOperation cpo = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValues(values).build();
            cpos.add(cpo);
            // Index of this contact's raw-contact insert within the current batch. Its data rows
            // back-reference this index. The batch is flushed only between contacts, so a back
            // reference never points into an earlier, already applied batch.
            int rawContactIndex = cpos.size() - 1;
            if (rawContactData.getEmergency()) {
                values = buildGroupMembershipValues(0);
                if (values != null) {
                    cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                            .withValues(values).build();
                    cpos.add(cpo);
                }
            }
            // Set by number, name and email items, but not by relation items. A contact whose only
            // item is a profile_relation still gets a display-name row below.
            boolean hasName = false;
            for (RawContactData rawContactDetail : rawContact.getDataList()) {
                if (isCanceled(signal)) {
                    return false;
                }
                ContactDetail detail = rawContactDetail.getData();
                // Photo, event and medical items are not written on this path; only the four
                // listed types produce rows.
                switch (rawContactDetail.getType()) {
                    case "number":
                        values = buildPhoneValues(detail, rawContactDetail.getPrimary(),
                                rawContactDetail.getSuperPrimary(), 0);
                        cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                                .withValues(values).build();
                        cpos.add(cpo);
                        hasName = true;
                        break;
                    case "name":
                        values = buildNameValues(detail, rawContactData.getDisplayName(), 0);
                        cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                                .withValues(values).build();
                        cpos.add(cpo);
                        hasName = true;
                        break;
                    case "email":
                        values = buildEmailValues(detail, rawContactDetail.getPrimary(),
                                rawContactDetail.getSuperPrimary(), 0);
                        cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                                .withValues(values).build();
                        cpos.add(cpo);
                        hasName = true;
                        break;
                    case "profile_relation":
                        values = buildRelationValues(detail, 0);
                        if (values != null) {
                            cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                                    .withValues(values).build();
                            cpos.add(cpo);
                        }
                        break;
                }
            }
            if (!hasName) {
                values = buildNameValues(null, rawContactData.getDisplayName(), 0);
                cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                        .withValues(values).build();
                cpos.add(cpo);
            }
            // apply the operations in chunks of 400
            final int TRANSACTION_CPO_SIZE = 400;
            // The flush check runs only after a whole contact is added, so a batch can exceed 400.
            // For example, 398 pending operations plus a contact with 5 operations sends 403 in
            // one batch.
            if (TRANSACTION_CPO_SIZE > cpos.size()) {
                continue;
            }
            if (isCanceled(signal)) {
                return false;
            }
            // A failed batch makes result false but does not stop the loop, so later contacts are
            // still written.
            result &= applyBatch(cpos);
            cpos.clear();
        }
        if (isCanceled(signal)) {
            return false;
        }
        // Flushes whatever is left after the loop, which may be an empty list.
        result &= applyBatch(cpos);
        SettingsFacade.debug(TAG, "insert result: " + result);
        // Contacts that already exist and have changed are handed to updateContacts with no
        // cancellation signal. The insert result and the update result must both be true.
        return updateContacts.getRawContacts().size() > 0 ? result & updateContacts(updateContacts, null) : result;
    }

    /**
     * Appends to the requested-upsync list without removing duplicates. removeRequestedUpSyncIds
     * later removes every copy of an id.
     */
    @Override
    public void addRequestedUpSyncIds(ArrayList<Long> ids) {
        appendSharedPrefIds("upsync_requested_raw_contact_ids", ids);
    }

    /**
     * An empty list stores "", which getFrequentlyContactedIds reads back as an empty list.
     */
    @Override
    public void saveFrequentlyContactedIds(ArrayList<Long> ids) {
        // Replaces the stored list completely. getFrequentlyContactedIds reads it back.
        context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
                .edit()
                .putString("frequently_contacted_data", TextUtils.join(",", ids))
                .apply();
    }

    /**
     * Ids of raw contacts that are not linked to a companion raw contact.
     */
    @Override
    public ArrayList<Long> getGearContactIds() {
        ArrayList<Long> ids = new ArrayList<>();

        // Returns the local _ID of every raw contact with no companion id, in provider order.
        try (Cursor rawContacts = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.Data._ID,
                        "sec_companion_raw_contact_id"},
                "sec_companion_raw_contact_id IS NULL ",
                null,
                null)) {
            while (rawContacts.moveToNext()) {
                long id = rawContacts.getLong(rawContacts.getColumnIndex(ContactsContract.Data._ID));
                ids.add(id);
            }
        }

        return ids;
    }

    @Override
    public ArrayList<Long> getRequestedUpSyncIds() {
        // Entries that do not parse are skipped, as loadSharedPrefIds describes.
        return loadSharedPrefIds("upsync_requested_raw_contact_ids");
    }

    /**
     * Updates synced contacts; contacts that are not synced yet are inserted.
     */
    @Override
    public boolean updateContacts(RawContactCollection updateContacts, CancellationSignal signal) {
        // A null collection counts as success with nothing to update.
        if (updateContacts == null) {
            SettingsFacade.debug(TAG, "no data to update");
            return true;
        }

        RawContactCollection insertContacts = new RawContactCollection();
        RawContactCollection rawContacts = new RawContactCollection();
        final HashMap<Long, RawContactBundle> rawContactMap = buildContactMap(updateContacts);
        for (RawContactBundle rawContact : updateContacts.getRawContacts()) {
            if (isCanceled(signal)) {
                return false;
            }
            // A bundle without a record is an image-only update. Its companion id comes from the
            // first data item, and it skips the change check below.
            long id;
            boolean isImageUpdate = false;
            if (rawContact.getRawContact() != null) {
                id = rawContact.getRawContact().getId();
            } else {
                id = rawContact.getDataList().get(0).getRawContactId();
                isImageUpdate = true;
            }
            if (rawContactMap.containsKey(id)) {
                // The stored local _ID replaces the timestamp, so the loop below uses it as the
                // row id for every selection and insert.
                if (isImageUpdate || isContactChanged(rawContact, rawContactMap.get(id))) {
                    rawContact.setTimestamp(rawContactMap.get(id).getTimestamp());
                    rawContacts.addRawContact(rawContact);
                }
            } else {
                // A full record that is not stored yet is queued for insertContacts at the end.
                if (rawContact.getRawContact() != null) {
                    insertContacts.addRawContact(rawContact);
                    SettingsFacade.info(TAG, "update sync for raw contact which is not synced!");
                } else {
                    SettingsFacade.info(TAG, "image update sync for raw contact which is not synced!");
                    // An image-only update for an unknown contact creates a bare raw contact right
                    // away, outside any batch. Its new _ID becomes the target of the photo rows; a
                    // failed insert gives 0.
                    long timeStamp = insertRawContact(id);
                    rawContact.setTimestamp(timeStamp);
                    rawContacts.addRawContact(rawContact);
                }
            }
        }
        SettingsFacade.debug(TAG, "update start, count: " + rawContacts.getCount());

        ArrayList<ContentProviderOperation> cpos = new ArrayList<>();

        boolean result = true;

        ContentValues values;
        ContentProviderOperation cpo;
        for (RawContactBundle rawContacts1 : rawContacts.getRawContacts()) {
            if (isCanceled(signal)) {
                return false;
            }
            // This is the local raw contact _ID set above, not a time value.
            long id = rawContacts1.getTimestamp();
            if (rawContacts1.getRawContact() != null) {
                // update rawContactTable
                values = buildCompanionValues(rawContacts1.getRawContact());
                cpo = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI).withValues(values)
                        .withSelection("_id = ?", new String[]{String.valueOf(id)}).build();
                cpos.add(cpo);

                // delete old data rows
                String mimeTypeClause = ContactsContract.Data.RAW_CONTACT_ID + " = ?";
                String[] selectionArgs;
                // When the incoming record reports a photo, the existing photo rows survive the
                // wipe. A contact whose photo is not resent keeps its picture; otherwise every
                // data row is removed, including the photo.
                if (rawContacts1.getRawContact().getHasPhoto()) {
                    mimeTypeClause += " AND " + ContactsContract.Data.MIMETYPE + " != ?";
                    selectionArgs = new String[]{String.valueOf(id), Photo.CONTENT_ITEM_TYPE};
                } else {
                    selectionArgs = new String[]{String.valueOf(id)};
                }
                cpo = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(mimeTypeClause,
                                selectionArgs)
                        .build();
                cpos.add(cpo);

                // Group membership is rebuilt with the explicit id, since the old membership row
                // was removed by the delete above.
                if (rawContacts1.getRawContact().getEmergency()) {
                    values = buildGroupMembershipValues(id);
                    if (values != null) {
                        cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValues(values).build();
                        cpos.add(cpo);
                    }
                }
            }

            // Tracks whether a name, number or email row was added. Only full records get the
            // fallback display-name row below; image-only updates do not.
            boolean hasName = false;
            for (RawContactData rawContactDetail : rawContacts1.getDataList()) {
                if (isCanceled(signal)) {
                    return false;
                }
                ContactDetail detail = rawContactDetail.getData();
                switch (rawContactDetail.getType()) {
                    case "name":
                        values = buildNameValues(detail, rawContacts1.getRawContact().getDisplayName(), id);
                        cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values)
                                .build();
                        cpos.add(cpo);
                        hasName = true;
                        break;
                    case "number":
                        values = buildPhoneValues(detail, rawContactDetail.getPrimary(),
                                rawContactDetail.getSuperPrimary(), id);
                        cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values)
                                .build();
                        cpos.add(cpo);
                        hasName = true;
                        break;
                    case "email":
                        values = buildEmailValues(detail, rawContactDetail.getPrimary(),
                                rawContactDetail.getSuperPrimary(), id);
                        cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values)
                                .build();
                        cpos.add(cpo);
                        hasName = true;
                        break;
                    case "profile_relation":
                        values = buildRelationValues(detail, id);
                        if (values != null) {
                            cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values)
                                    .build();
                            cpos.add(cpo);
                        }
                        break;
                    // The delete comes before the insert in the same batch. Reversing them would
                    // remove the photo just written.
                    case "photo":
                        cpo = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(
                                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                                        + ContactsContract.Data.MIMETYPE + " = ?",
                                new String[]{String.valueOf(id), Photo.CONTENT_ITEM_TYPE}).build();
                        cpos.add(cpo);
                        values = buildPhotoValues(detail, id);
                        cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values)
                                .build();
                        cpos.add(cpo);
                        break;
                }
            }
            if (rawContacts1.getRawContact() != null && !hasName) {
                values = buildNameValues(null, rawContacts1.getRawContact().getDisplayName(), id);
                cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values)
                        .build();
                cpos.add(cpo);
            }
            // apply the operations in chunks of 400
            final int TRANSACTION_CPO_SIZE = 400;
            // Same chunking as insertContacts: each contact's operations stay together, so a batch
            // may exceed 400.
            if (TRANSACTION_CPO_SIZE > cpos.size()) {
                continue;
            }
            if (isCanceled(signal)) {
                return false;
            }
            result &= applyBatch(cpos);
            cpos.clear();
        }
        if (isCanceled(signal)) {
            return false;
        }
        result &= applyBatch(cpos);
        // In the return below, insertContacts runs before result is read, so the queued inserts
        // happen even when an update batch failed. The records insertContacts forwards here were
        // found by its own buildContactMap, so here they are normally found again and no further
        // insert follows.
        SettingsFacade.debug(TAG, "update result: " + result);
        // Contacts named for update but missing locally are inserted last, through insertContacts,
        // and the insert result is combined with the update result.
        return insertContacts.getRawContacts() != null && insertContacts.getRawContacts().size() > 0 ?
                insertContacts(insertContacts, new ArrayList<>(), signal) && result : result;
    }

    @Override
    public void setPhotoStatus(long id, int status) {
        // Resolves companion id to local raw contact, then to aggregate contact, then to that
        // contact's photo data row. It stops quietly when the contact or photo lookup returns
        // null.
        long rawContactId = findRawContactIdByCompanion(id);
        Long contactId = findContactId(rawContactId);
        SettingsFacade.debug(TAG, "contact: " + contactId);
        if (contactId == null) {
            return;
        }
        Long photoId = findPhotoId(contactId);
        SettingsFacade.debug(TAG, "photo: " + photoId);
        if (photoId == null) {
            return;
        }

        ContentValues values = new ContentValues();
        // Writes status into the same DATA1 column that buildPhotoValues sets and getPhotoStatus
        // reads.
        values.put(ContactsContract.Data.DATA1, status);
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // The profile check uses the local raw contact id, so profile photos are updated through
        // PROFILE_DATA_URI.
        if (ContactsContract.isProfileId(rawContactId)) {
            uri = PROFILE_DATA_URI;
        }
        int result = context.getContentResolver().update(uri, values,
                ContactsContract.Data._ID + " = " + photoId, null);
        SettingsFacade.debug(TAG, "update result: " + result);
    }

    @Override
    public int getSyncStatus() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        // Returns 0 when no status was ever stored.
        return sharedPreferences.getInt("contacts_first_sync_status", 0);
    }

    @Override
    public long getProfileRawContactId() {
        long lastSyncId = 0;
        try (Cursor profile = context.getContentResolver().query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                new String[]{ContactsContract.Data._ID}, null, null, null)) {
            while (profile.moveToNext()) {
                lastSyncId = profile.getLong(profile.getColumnIndex(ContactsContract.Data._ID));
            }
        }
        return lastSyncId;
    }

    @Override
    public int deleteGearContacts() {
        // Matches raw contacts with no companion id that are not already flagged deleted. No
        // sync-adapter flag is passed, so per the contacts contract the provider marks them
        // deleted. Any exception returns 0.
        String simAccountCondition = "deleted = 0 AND sec_companion_raw_contact_id is NULL";
        try {
            return context.getContentResolver().delete(
                    ContactsContract.RawContacts.CONTENT_URI,
                    simAccountCondition,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public boolean updateProfile(RawContactCollection profileContact) {
        // Only the first bundle is used. Its data list goes to the photo-only path of
        // updateProfileRow. An empty collection returns false.
        for (RawContactBundle profileContact1 : profileContact.getRawContacts()) {
            ArrayList<RawContactData> dataList = profileContact1.getDataList();
            SettingsFacade.debug(TAG, "update profile on updateProfile");
            return updateProfileRow(null, dataList);
        }
        return false;
    }

    @Override
    public boolean applyChanges(ProfileInfo profileInfo, ArrayList<RawContactData> dataList) {
        // A null profileInfo or dataList counts as success with nothing to write.
        if (profileInfo == null || dataList == null) {
            SettingsFacade.debug(TAG, "no data to insert");
            return true;
        }
        long lastSyncId = queryProfileRawContactId();
        // An existing profile raw contact is rewritten in place; otherwise a new one is inserted
        // with back references.
        if (0 < lastSyncId) {
            SettingsFacade.debug(TAG, "update profile on insertProfile");
            return updateProfileRow(profileInfo, dataList);
        }
        SettingsFacade.debug(TAG, "insert profile");
        return insertProfile(profileInfo, dataList);
    }

    @Override
    public long getPhotoCompanionId(long id) {
        long version = 0;
        Long photoId = findPhotoId(id);
        SettingsFacade.debug(TAG, "photo: " + photoId);
        if (photoId == null) {
            return 0;
        }

        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{"sec_companion_raw_contact_id"},
                ContactsContract.Data._ID + " = " + photoId,
                null,
                null)) {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                version = cursor.getLong(cursor.getColumnIndex("sec_companion_raw_contact_id"));
            }
        } catch (Throwable throwable) {
            SettingsFacade.error(TAG, "exception: " + throwable);
        }
        return version;
    }

    @Override
    public RawContactCollection loadContactBatch(ArrayList<Long> contacts) {
        // An empty list returns null, not an empty collection. Callers must handle both.
        if (contacts.isEmpty()) {
            SettingsFacade.error(TAG, "list is empty");
            return null;
        }
        RawContactCollection rawContactCollection = new RawContactCollection();
        long oldNumRawContactId = 0;
        // Rows are ordered by RAW_CONTACT_ID, so each raw contact's rows arrive together. A change
        // of id starts a new bundle. oldNumRawContactId starts at 0, so the first real id always
        // opens one.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2
                },
                ContactsContract.Data.RAW_CONTACT_ID + " IN (" + TextUtils.join(",", contacts) + ")",
                null,
                ContactsContract.Data.RAW_CONTACT_ID
        )) {
            RawContactBundle bundle = null;
            ArrayList<RawContactBundle> rawContacts = new ArrayList<>();
            while (cursor.moveToNext()) {
                long numRawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                if (oldNumRawContactId != numRawContactId) {
                    bundle = new RawContactBundle();
                    rawContacts.add(bundle);
                    ContactRecord contactRecord = new ContactRecord();
                    contactRecord.setId(numRawContactId);
                    bundle.setRawContact(contactRecord);
                    bundle.setDataList(new ArrayList<>());
                    oldNumRawContactId = numRawContactId;
                }
                // Rows that are neither name nor phone give null and are skipped. A raw contact
                // whose only rows are other types still gets a bundle, with an empty list.
                RawContactData item = readDataItem(cursor, numRawContactId);
                if (bundle != null && item != null) {
                    bundle.getDataList().add(item);
                }
            }
            rawContactCollection.setRawContacts(rawContacts);
        }
        return rawContactCollection;
    }

    @Override
    public boolean updateFrequentlyContacted(ArrayList<Long> pendingSyncList) {

        SettingsFacade.info(TAG, "updateFrequentlyContactedData");
        // Companion ids currently flagged as frequent, mapped to local ids. Ids in pendingSyncList
        // not in this map are added; map entries not in the list are cleared.
        HashMap<Long, Long> companions = getFrequentCompanionMap();
        ArrayList<Long> idsToAdd = new ArrayList<>();
        HashMap<Long, Long> idsToRemoveMap = new HashMap<>(companions);
        // For example, flagged {3,5} and pending [5,8] add 8, clear 3, and leave 5 untouched.
        for (long id : pendingSyncList) {
            if (!companions.containsKey(id)) {
                idsToAdd.add(id);
            } else {
                idsToRemoveMap.remove(id);
            }
        }
        ArrayList<Long> idsToRemove = new ArrayList<>(idsToRemoveMap.keySet());
        ArrayList<ContentProviderOperation> cpos = new ArrayList<>();
        ContentValues values;
        for (long id : idsToAdd) {
            values = new ContentValues();
            values.put("sec_frequent_contact_point", 1);
            ContentProviderOperation cpo = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                    .withValues(values)
                    .withSelection("sec_frequent_contact_point = 0 AND sec_companion_raw_contact_id = ?",
                            new String[]{String.valueOf(id)})
                    .build();
            cpos.add(cpo);
        }
        for (long id : idsToRemove) {
            values = new ContentValues();
            values.put("sec_frequent_contact_point", 0);
            ContentProviderOperation cpo = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                    .withValues(values)
                    .withSelection("sec_frequent_contact_point = 1 AND sec_companion_raw_contact_id = ?",
                            new String[]{String.valueOf(id)})
                    .build();
            cpos.add(cpo);
        }

        try {
            // Adds and clears go in one batch. Any failure returns false, and none of the changes
            // in that batch are reported as done.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpos);
        } catch (RuntimeException | RemoteException | OperationApplicationException e) {
            SettingsFacade.error(TAG, "update error!");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public int getPhotoStatus(long id) {
        // id is an aggregate contact id. The result is DATA1 of its photo row: 0 or 3 as written
        // by buildPhotoValues, or a value from setPhotoStatus. It returns -1 when there is no
        // photo or the read fails.
        int status = -1;
        Long photoId = findPhotoId(id);
        SettingsFacade.debug(TAG, "photo: " + photoId);
        if (photoId == null) {
            return status;
        }
        Uri uri = ContactsContract.Data.CONTENT_URI;
        if (ContactsContract.isProfileId(id)) {
            uri = PROFILE_DATA_URI;
        }

        try (Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{ContactsContract.Data.DATA1},
                ContactsContract.Data._ID + " = ?",
                new String[]{String.valueOf(photoId)},
                null)) {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                status = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA1));
            }
        } catch (Throwable throwable) {
            SettingsFacade.error(TAG, "exception: " + throwable);
        }
        return status;
    }

    @Override
    public RawContactCollection getGearContacts() {
        RawContactCollection chunk = new RawContactCollection();
        HashMap<Long, RawContactBundle> rawContacts = new HashMap<>();
        // Collects non-deleted raw contacts with no companion id. Each local _ID is stored as the
        // record's contact id, not as its id.
        String simAccountCondition = "deleted = 0 AND sec_companion_raw_contact_id is NULL";
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                simAccountCondition,
                null,
                null)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                RawContactBundle rawContactBundle = new RawContactBundle();
                ContactRecord contactRecord = new ContactRecord();
                contactRecord.setContactId(id);
                rawContactBundle.setRawContact(contactRecord);
                rawContacts.put(id, rawContactBundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rawContacts.size() == 0) {
            return chunk;
        }

        // Never null here, because the empty case returned above.
        final String TARGET = buildInClause(rawContacts.keySet());
        // Phone.NUMBER is DATA1, while Phone.TYPE and StructuredName.GIVEN_NAME are both DATA2.
        // The projection therefore carries both columns the two mimetypes are read from.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA1},
                ContactsContract.Data.RAW_CONTACT_ID + TARGET + " AND (" +
                        ContactsContract.Data.MIMETYPE + " =? OR " + ContactsContract.Data.MIMETYPE + " =?) ",
                new String[]{Phone.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE},
                null
        )) {
            while (cursor.moveToNext()) {
                RawContactBundle rawContactBundle = rawContacts.get(
                        cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)));
                ArrayList<RawContactData> rawContactDataList = rawContactBundle.getDataList();
                // The first row for a raw contact creates its list. Later rows append to that same
                // list, and setDataList stores it again each time.
                if (rawContactDataList == null) {
                    rawContactDataList = new ArrayList<>();
                }
                RawContactData rawContactData = new RawContactData();
                ContactDetail detail = new ContactDetail();
                final String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    detail.setType(cursor.getLong(cursor.getColumnIndex(Phone.TYPE)));
                    detail.setNumber(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    detail.setFirstName(cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)));
                }
                // These items get no type string, unlike the items the other readers build.
                rawContactData.setData(detail);
                rawContactDataList.add(rawContactData);
                rawContactBundle.setDataList(rawContactDataList);
            }
        }

        // Bundles come out in HashMap order, not in the provider's order.
        chunk.setRawContacts(new ArrayList<>(rawContacts.values()));
        return chunk;
    }

    @Override
    public ArrayList<Long> getFrequentlyContactedIds() {
        // Same parsing as loadSharedPrefIds: entries that do not parse are dropped, and a missing
        // key gives an empty list.
        return Arrays.stream(TextUtils.split(context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
                .getString("frequently_contacted_data", ""), ","))
                .map(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public boolean deleteProfile() {
        // Returns false without deleting when there is no profile raw contact.
        long lastSyncId = queryProfileRawContactId();
        if (0 == lastSyncId) {
            SettingsFacade.info(TAG, "no profile");
            return false;
        }
        // The raw contact id is matched against _id of Profile.CONTENT_URI. Success means exactly
        // one row was deleted.
        return 1 == context.getContentResolver().delete(ContactsContract.Profile.CONTENT_URI,
                "_id = ?", new String[]{String.valueOf(lastSyncId)});
    }

    @Override
    public boolean deleteContacts(RawContactCollection contacts) {
        // A null collection, or one whose clause comes out null because it is empty, counts as
        // success.
        if (contacts == null) {
            SettingsFacade.debug(TAG, "no data to delete");
            return true;
        }
        ArrayList<RawContactBundle> rawContacts = contacts.getRawContacts();
        String contactIds = buildContactIdClause(rawContacts);
        if (contactIds == null) {
            SettingsFacade.info(TAG, "no data to delete");
            return true;
        }
        SettingsFacade.debug(TAG, "delete start, count: " + rawContacts.size());
        // Deletes with the sync-adapter flag, so matching rows are removed outright. The result is
        // true whatever the count, which is only logged.
        int deleteCount = deleteRawContacts("sec_companion_raw_contact_id" + contactIds);
        SettingsFacade.debug(TAG, "delete complete count: " + deleteCount);
        return true;
    }

    @Override
    public void removeRequestedUpSyncIds(ArrayList<Long> ids) {
        // Removes every copy of each given id from the requested-upsync list.
        removeSharedPrefIds("upsync_requested_raw_contact_ids", ids);
    }

    @Override
    public int deleteSyncedContacts() {
        // Removes every raw contact linked to a companion record and returns how many rows the
        // provider deleted.
        return deleteRawContacts("sec_companion_raw_contact_id IS NOT NULL");
    }

    @Override
    public long getProfileCompanionId() {
        // Reads the companion id stored on the profile raw contact. It is 0 when there is no
        // profile, and the last value when there are several rows.
        long rawContactId = 0;
        try (Cursor profile = context.getContentResolver().query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                new String[]{"sec_companion_raw_contact_id"}, null, null, null)) {
            while (profile.moveToNext()) {
                rawContactId = profile.getLong(profile.getColumnIndex("sec_companion_raw_contact_id"));
            }
        }
        return rawContactId;
    }

    @Override
    public boolean updateEmergencyContacts(ArrayList<Object> emergencyContacts) {
        // Returns true without reading the argument or touching the provider.
        return true;
    }
}
