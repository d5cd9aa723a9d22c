/*
 * Robolectric tests that pass phone messages to Host.message, as plain strings or as JSON carrying
 * a msgId. They check the effect on preferences, system settings, the contacts and call-log
 * providers, broadcasts, the ByteCache and the messages sent back. FRESH_SYNC_REQUESTS is the
 * ordered list of requests expected when a plain-text key arrives or a fresh initial sync is
 * required. One test queues a CommandData and starts the command job by hand. The last tests
 * require that unknown, log-only or malformed messages leave CommandQueue empty.
 */
package com.samsung.wear.contacts.sync;

import static com.samsung.wear.contacts.sync.Watch.column;
import static com.samsung.wear.contacts.sync.Watch.prefs;
import static com.samsung.wear.contacts.sync.Watch.sent;
import static com.samsung.wear.contacts.sync.Watch.sentIds;
import static com.samsung.wear.contacts.sync.Watch.setting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.google.gson.JsonObject;
import com.samsung.wear.contacts.sync.command.CommandData;
import com.samsung.wear.contacts.sync.host.Host;
import com.samsung.wear.contacts.sync.info.ByteCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** Jobs M1 to M17: a message from the phone, through the queue and the command job. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    /**
     * sentIds is compared with equals, so both the order and the count of these ids must match.
     */
    private static final List<String> FRESH_SYNC_REQUESTS = Arrays.asList("contacts-getfeature-req",
            "logs-activatesync-req", "crypt_Initial_Sync_Logs", "crypt_Request_Initial_Sync_Contact",
            "crypt_Request_Sync_Emergency_Contact");

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Drops the recorded messages so the next check sees only what follows.
     */
    private static void clearSent() {
        com.samsung.wear.contacts.sync.host.Phone.messages.clear();
    }

    @Test
    public void keyMessageCachesKeyAndRequestsSync() {
        // 32 characters, which fill the 32-byte room exactly and so need no padding.
        String key = "0123456789abcdef0123456789abcdef";
        // The text after the "key :" prefix must be cached as its UTF-8 bytes, and must trigger
        // the fresh-sync requests and a write_log_initial_sync_state of 2.
        Host.message("key :" + key);
        assertArrayEquals(key.getBytes(StandardCharsets.UTF_8), ByteCache.getInstance().getData());
        assertEquals(FRESH_SYNC_REQUESTS, sentIds());
        assertEquals(2, prefs().getInt("write_log_initial_sync_state", -1));

        clearSent();
        // An internal command queued by hand, followed by starting and running the command job,
        // must send only contacts-getcryptkey-req.
        CommandData request = new CommandData();
        request.internalCommand = "sync_request_key";
        CommandQueue.instance.enqueue(request);
        WorkerManager.startCommandJobService();
        Host.runJobs();
        assertEquals(Collections.singletonList("contacts-getcryptkey-req"), sentIds());
    }

    @Test
    public void keyShorterThanItsRoomIsPaddedWithZeros() {
        // Ten characters in a 32-byte room: bytes 0 to 9 hold the text and bytes 10 to 31 stay
        // zero.
        Host.message("key :0123456789");
        byte[] expected = new byte[32];
        System.arraycopy("0123456789".getBytes(StandardCharsets.UTF_8), 0, expected, 0, 10);
        assertArrayEquals(expected, ByteCache.getInstance().getData());
    }

    @Test
    public void pushedKeyResumesSync() {
        // Thirty-two bytes of 7, Base64-encoded in the message, must be cached decoded.
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        Host.message("{\"msgId\":\"Push_Update_Key\",\"key\":\"" + Base64.getEncoder().encodeToString(key) + "\"}");
        assertArrayEquals(key, ByteCache.getInstance().getData());
        // The same requests as a fresh sync but without logs-activatesync-req.
        assertEquals(Arrays.asList("contacts-getfeature-req", "crypt_Initial_Sync_Logs",
                "crypt_Request_Initial_Sync_Contact", "crypt_Request_Sync_Emergency_Contact"), sentIds());
        // No feature response is sent in this test, so these two preferences must come from the
        // key message alone.
        assertEquals("2.10", prefs().getString("consumer_spec_version", null));
        assertEquals(200L, prefs().getLong("call_log_sync_size", 0));
    }

    @Test
    public void initialSyncResponsesMarkContactsAndLogsSynced() {
        // The initial-sync contacts response must set 3 in both the preference and the setting,
        // and the logs response must set call_log_initial_sync_status to 1.
        Host.message("{\"msgId\":\"Response_Initial_Sync_Contact\",\"requestId\":1}");
        assertEquals(3, prefs().getInt("contacts_first_sync_status", -1));
        assertEquals(3, setting("contacts_initial_sync_status"));

        Host.message("{\"msgId\":\"Response_Initial_Sync_Logs\",\"requestId\":1}");
        assertEquals(1, prefs().getInt("call_log_initial_sync_status", -1));
    }

    @Test
    public void initialSyncRequiredWipesAndRequestsFreshSync() throws Exception {
        // A leftover contacts file, a synced contact, a watch-own contact and a call log, to see
        // which survive.
        File leftover = new File(Host.context().getFilesDir(), "SAContactJSONFile_old.dat");
        assertTrue(leftover.createNewFile());
        Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, 101L);
        long own = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, null);
        Watch.callLog(7, CallLog.Calls.INCOMING_TYPE, "0101");

        Host.message("{\"msgId\":\"Response_Initial_Sync_Required_Contact\",\"requestId\":1}");

        // The leftover file, the synced contact and every call log must go, while the watch-own
        // contact stays.
        assertFalse(leftover.exists());
        assertEquals(Collections.singletonList(String.valueOf(own)),
                column(ContactsContract.RawContacts.CONTENT_URI, "_id", null));
        assertTrue(column(Watch.CALL_LOG, "_id", null).isEmpty());
        assertEquals(1, prefs().getInt("contacts_first_sync_status", -1));
        assertEquals(FRESH_SYNC_REQUESTS, sentIds());
    }

    @Test
    public void profileChangedAndDeletedMessagesWriteAndRemoveProfile() {
        // diaplay_name_id is spelled as sent, and 900 becomes the profile's phone-side id. Name
        // and number are stored in data1 in that order.
        Host.message("{\"msgId\":\"contacts-myprofilechanged-ind\",\"profile\":{\"diaplay_name_id\":900,"
                + "\"display_name\":\"Me\"},\"data_list\":[{\"type\":\"name\",\"data\":{\"first\":\"Me\"}},"
                + "{\"type\":\"number\",\"is_primary\":true,\"is_super_primary\":false,"
                + "\"data\":{\"number\":\"0101\",\"type\":2}}]}");
        assertEquals(Collections.singletonList("900"),
                column(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, "sec_companion_raw_contact_id", null));
        assertEquals(Arrays.asList("Me", "0101"), column(Uri.PROFILE_DATA, "data1", null));
        // The profile is applied straight from the message, so no file is left behind; listFiles
        // returns null if the folder does not exist, hence the null check.
        File[] files = Host.context().getFilesDir().listFiles();
        assertTrue(files == null || files.length == 0);

        // The deleted indication must remove every profile raw contact.
        Host.message("{\"msgId\":\"contacts-myprofiledeleted-ind\",\"requestId\":1}");
        assertTrue(column(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, "_id", null).isEmpty());
    }

    @Test
    public void featureResponseAndPushStoreLogSupport() {
        // Success with supportLog true must store true and ask for the message-log setting.
        Host.message("{\"msgId\":\"contacts-getfeature-rsp\",\"result\":\"success\",\"version\":\"2.10\","
                + "\"feature\":[{\"supportLog\":true}]}");
        assertTrue(prefs().getBoolean("message_call_log_support_status", false));
        assertEquals(Collections.singletonList("contacts-getmessagelogssetting-req"), sentIds());

        // A push with supportLog false must store false and send nothing more, so the count stays
        // at 1.
        Host.message("{\"msgId\":\"contacts-getfeature-push\",\"result\":\"success\",\"version\":\"2.10\","
                + "\"feature\":[{\"supportLog\":false}]}");
        assertFalse(prefs().getBoolean("message_call_log_support_status", true));
        assertEquals(1, sentIds().size());

        // A fail result must leave the flag false even though supportLog is true.
        Host.message("{\"msgId\":\"contacts-getfeature-rsp\",\"result\":\"fail\",\"feature\":[{\"supportLog\":true}]}");
        assertFalse(prefs().getBoolean("message_call_log_support_status", true));
    }

    @Test
    public void messageLogSettingGoesToSettings() {
        // The value true must be stored as 1 in show_message_logs, and the response result false
        // as 0.
        Host.message("{\"msgId\":\"contacts-showmessagelogs-req\",\"value\":\"true\"}");
        assertEquals(1, setting("show_message_logs"));
        Host.message("{\"msgId\":\"contacts-getmessagelogssetting-rsp\",\"result\":\"false\"}");
        assertEquals(0, setting("show_message_logs"));
    }

    @Test
    public void settingChangesGoToSettings() {
        // Each indication must land in its own system setting; the two SIM values are stored as
        // strings, unchanged.
        Host.message("{\"msgId\":\"contacts-sortorderchanged-ind\",\"sortOrder\":2}");
        Host.message("{\"msgId\":\"contacts-displayorderchanged-ind\",\"displayOrder\":1}");
        Host.message("{\"msgId\":\"contacts-showfrequentlycontactedchanged-ind\",\"showFrequentlyContacted\":1}");
        Host.message("{\"msgId\":\"contacts-sim-imsi-changed-ind\",\"sim1\":\"45005\",\"sim2\":\"45008\"}");
        assertEquals(2, setting("contact_setting_sort_order"));
        assertEquals(1, setting("contact_setting_display_order"));
        assertEquals(1, setting("contact_setting_show_frequently_contacted"));
        android.content.ContentResolver resolver = Host.context().getContentResolver();
        assertEquals("45005", android.provider.Settings.System.getString(resolver, "contacts_sim1_imsi"));
        assertEquals("45008", android.provider.Settings.System.getString(resolver, "contacts_sim2_imsi"));
    }

    @Test
    public void notificationMessagesBroadcastToDialerAndKeepIds() {
        // Two entries: the last broadcast must target the dialer package and carry them as JSON,
        // and their ids must be kept as 1,2.
        Host.message("{\"msgId\":\"logs-notification-data-changed-ind\",\"notiDataList\":"
                + "[{\"_id\":\"1\",\"number\":\"0101\"},{\"_id\":\"2\",\"number\":\"0102\"}]}");
        List<Intent> broadcasts = shadowOf(Host.context()).getBroadcastIntents();
        Intent changed = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.samsung.wear.contacts.sync.NOTIFICATION_DATA_CHANGED", changed.getAction());
        assertEquals("com.samsung.android.dialer", changed.getPackage());
        assertTrue(changed.getStringExtra("data").contains("\"_id\":\"2\""));
        assertEquals("1,2", prefs().getString("notification_call_log_ids", ""));

        // The markasread response must clear the kept ids without sending another broadcast.
        int count = broadcasts.size();
        Host.message("calllog-markasread-rsp");
        assertEquals("", prefs().getString("notification_call_log_ids", null));
        assertEquals(count, shadowOf(Host.context()).getBroadcastIntents().size());

        // All-cleared must broadcast an empty notiDataList.
        Host.message("{\"msgId\":\"logs-notification-all-cleared-ind\"}");
        broadcasts = shadowOf(Host.context()).getBroadcastIntents();
        assertEquals("{\"notiDataList\":[]}", broadcasts.get(broadcasts.size() - 1).getStringExtra("data"));
    }

    @Test
    public void deleteGearContactsRemovesOnlyTheWatchsOwnContacts() {
        // Only the watch-own contact may be flagged deleted = 1, while the synced one keeps
        // deleted = 0.
        long own = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, null);
        long synced = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, 101L);
        Host.message("{\"msgId\":\"contacts-deletegearcontacts-req\",\"requestId\":1}");
        assertEquals(Collections.singletonList(String.valueOf(own)),
                column(ContactsContract.RawContacts.CONTENT_URI, "_id", "deleted = 1"));
        assertEquals(Collections.singletonList(String.valueOf(synced)),
                column(ContactsContract.RawContacts.CONTENT_URI, "_id", "deleted = 0"));
    }

    @Test
    public void gearContactRequestsAnswerWithTheWatchsOwnContacts() {
        // The watch-own contact has the number 0107, and the synced one has the name Ann, which
        // must not be sent.
        long own = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, null);
        Watch.data(ContactsContract.Data.CONTENT_URI, own, Phone.CONTENT_ITEM_TYPE, "0107", 2);
        long synced = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, 101L);
        Watch.data(ContactsContract.Data.CONTENT_URI, synced, StructuredName.CONTENT_ITEM_TYPE, "Ann", "Ann");

        Host.message("{\"msgId\":\"contacts-addcontactsonoobeready-ind\",\"requestId\":1}");
        assertTrue(sent("contacts-addcontactsonoobe-req").toString().contains("0107"));

        // Once answered, the watch's own contacts are handed over and removed from the watch.
        Host.message("{\"msgId\":\"contacts-getgearcontacts-req\",\"requestId\":1}");
        // The response must count exactly one raw contact, the watch-own one, which is then
        // flagged deleted.
        JsonObject contacts = sent("contacts-getgearcontacts-rsp").getAsJsonObject("rawContacts");
        assertEquals(1, contacts.get("number_of_raw_contacts").getAsInt());
        assertTrue(contacts.toString().contains("\"number\":\"0107\""));
        assertFalse(contacts.toString().contains("Ann"));
        assertEquals(Collections.singletonList(String.valueOf(own)),
                column(ContactsContract.RawContacts.CONTENT_URI, "_id", "deleted = 1"));
    }

    @Test
    public void addContactsResponseMovesAcknowledgedIds() {
        // Acknowledged ids 5 and 6 must move to the responded list, leaving 7 as still requested.
        prefs().edit().putString("upsync_requested_raw_contact_ids", "5,6,7").commit();
        Host.message("{\"msgId\":\"contacts-addcontacts-rsp\",\"result\":\"success\",\"watchIdList\":[5,6]}");
        assertEquals("7", prefs().getString("upsync_requested_raw_contact_ids", ""));
        assertEquals("5,6", prefs().getString("upsync_responded_raw_contact_ids", ""));
    }

    @Test
    public void photoResponsesMarkThePhotoRows() {
        // A synced contact's photo row and a profile photo row, both starting with data1 0.
        long raw = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, 101L);
        long photo = Watch.data(ContactsContract.Data.CONTENT_URI, raw, Watch.PHOTO, 0, null);
        long profileCompanion = ContactsContract.Profile.MIN_ID + 5;
        long profile = Watch.rawContact(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, profileCompanion);
        long profilePhoto = Watch.data(Uri.PROFILE_DATA, profile, Watch.PHOTO, 0, null);

        // The success response must set the contact's photo row data1 to 2, and the fail response
        // must set the profile photo row to 1.
        Host.message("{\"msgId\":\"contacts-getphoto-rsp\",\"contactId\":101,\"result\":\"success\"}");
        Host.message("{\"msgId\":\"contacts-getmyprofilephoto-rsp\",\"contactId\":" + profileCompanion
                + ",\"result\":\"fail\"}");

        assertEquals(Collections.singletonList("2"), column(ContactsContract.Data.CONTENT_URI, "data1", "_id = " + photo));
        assertEquals(Collections.singletonList("1"), column(Uri.PROFILE_DATA, "data1", "_id = " + profilePhoto));
    }

    @Test
    public void frequentlyContactedListFlagsItsContacts() {
        Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, 101L);
        // Contact 102 starts flagged. A list naming only 101 must leave 101 as the only flagged
        // contact and store 101.
        long old = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, 102L);
        android.content.ContentValues flagged = new android.content.ContentValues();
        flagged.put("sec_frequent_contact_point", 1);
        Host.context().getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, flagged, "_id = " + old, null);

        Host.message("{\"msgId\":\"contacts-frequently-contacted-list-changed-ind\",\"rawContactIds\":[101]}");

        assertEquals(Collections.singletonList("101"), column(ContactsContract.RawContacts.CONTENT_URI,
                "sec_companion_raw_contact_id", "sec_frequent_contact_point = 1"));
        assertEquals("101", prefs().getString("frequently_contacted_data", ""));
    }

    @Test
    public void favoritesMessageStoresStarredContacts() {
        // is_favorite true must give the stored contact starred = 1.
        Host.message("{\"favorites\":{\"number_of_raw_contacts\":1,\"raw_contact_list\":[{\"raw_contact\":{\"id\":101,"
                + "\"contact_id\":11,\"display_name_raw_contact_id\":101,\"display_name\":\"Ann\",\"is_favorite\":true,"
                + "\"is_emergency\":false,\"has_photo\":false},\"data_list\":[]}]}}");
        assertEquals(Collections.singletonList("1"),
                column(ContactsContract.RawContacts.CONTENT_URI, "starred", "sec_companion_raw_contact_id = 101"));
    }

    @Test
    public void logIdListsFromThePhoneReconcileTheWatchsCallLogs() {
        // The watch holds 2 and 4, and the phone lists 1,2,3. Row 4 is deleted, records for 1 and
        // 3 are requested joined by ", ", and call_log_sync_status becomes 2.
        Watch.callLog(2, CallLog.Calls.INCOMING_TYPE, "0102");
        Watch.callLog(4, CallLog.Calls.INCOMING_TYPE, "0104");
        Host.message("Push_get_all_log_ids:1,2,3");
        assertEquals(Collections.singletonList("2"), column(Watch.CALL_LOG, "sec_companion_calllog_id", null));
        assertEquals(Collections.singletonList("crypt_Request_get_log_records_for_ids:1, 3"), sentIds());
        assertEquals(2, prefs().getInt("call_log_sync_status", -1));

        // The response form lists only 2, which the watch already holds, so nothing is requested
        // and the status becomes 3.
        Host.message("Response_get_all_log_ids:2");
        assertEquals(1, sentIds().size());
        assertEquals(3, prefs().getInt("call_log_sync_status", -1));
    }

    @Test
    public void messagesThatOnlyLogOrBuildNoCommandLeaveTheQueue() {
        // Unknown ids, log-only messages and non-JSON text must each leave the queue empty, and
        // none may send anything.
        for (String message : Arrays.asList("calllog-markasread-req", "Indicator_Emergency_Contact_Changed",
                "{\"msgId\":\"Response_Sync_Emergency_Contact\"}", "{\"msgId\":\"logs-activatesync-rsp\"}",
                "{\"msgId\":\"contacts-getcryptkey-rsp\"}", "{\"msgId\":\"contacts-addcontactsonoobe-rsp\"}",
                "{\"msgId\":\"no-such-message\"}", "not a message at all")) {
            Host.message(message);
            assertTrue(message, CommandQueue.instance.isEmpty());
        }
        assertTrue(sentIds().isEmpty());
    }

    @Test
    public void messageOfInvalidJsonLeavesTheQueue() {
        // Truncated JSON must leave no command queued, and the valid message after it must still
        // apply.
        Host.message("{\"msgId\":\"contacts-sortorderchanged-ind\",\"sortOrder\":");
        assertTrue(CommandQueue.instance.isEmpty());
        Host.message("{\"msgId\":\"contacts-sortorderchanged-ind\",\"sortOrder\":3}");
        assertEquals(3, setting("contact_setting_sort_order"));
    }

    /** The profile's data rows, which ContactsContract names no constant for. */
    private static final class Uri {
        static final android.net.Uri PROFILE_DATA = android.net.Uri.parse("content://com.android.contacts/profile/data");
    }
}
