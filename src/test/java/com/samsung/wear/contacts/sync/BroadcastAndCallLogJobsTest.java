/*
 * Robolectric tests that drive the app through the Host and Watch helpers. Each test seeds
 * contacts, call logs or preferences on the watch, then sends a broadcast or runs the pending
 * jobs. It then inspects what was recorded on Phone, looking up messages by id through sent and
 * sentIds, and uploaded files through Phone.files. Broadcast actions are a shared prefix plus a
 * suffix.
 */
package com.samsung.wear.contacts.sync;

import static com.samsung.wear.contacts.sync.Watch.sent;
import static com.samsung.wear.contacts.sync.Watch.sentIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.google.gson.JsonObject;
import com.samsung.wear.contacts.sync.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/** Jobs B1 to B5, broadcasts to SyncBroadcastReceiver, and C1, a change in the call log. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastAndCallLogJobsTest {
    /**
     * The trailing dot is needed because each action suffix is appended directly.
     */
    private static final String ACTION = "com.samsung.wear.contacts.sync.";

    @Before
    public void setUp() {
        // Called before every test rather than once, so whatever Host.install sets up is redone
        // for each test.
        Host.install();
    }

    @Test
    public void highResPhotoBroadcastRequestsThePhoto() {
        // The raw contact carries 101 as its phone-side id, and the photo request must name 101
        // rather than the watch's own row id; 216 is the photoSize the request is expected to
        // carry.
        long raw = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, 101L);
        Watch.data(ContactsContract.Data.CONTENT_URI, raw, Watch.PHOTO, 0, null);
        Host.broadcast(new Intent(ACTION + "SYNC_HIGH_RES_PHOTO").putExtra("raw_contact_id", raw));
        JsonObject request = sent("contacts-getphoto-req");
        assertEquals(101, request.get("contactId").getAsLong());
        assertEquals(216, request.get("photoSize").getAsInt());
    }

    @Test
    public void profileHighResPhotoBroadcastRequestsTheProfilePhoto() {
        // A phone-side id in the profile id range, five past Profile.MIN_ID.
        long companion = ContactsContract.Profile.MIN_ID + 5;
        long profile = Watch.rawContact(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, companion);
        Watch.data(android.net.Uri.parse("content://com.android.contacts/profile/data"), profile, Watch.PHOTO, 0, null);
        // The broadcast has no extra, so the profile row must be found on its own and its
        // phone-side id sent.
        Host.broadcast(new Intent(ACTION + "SYNC_PROFILE_HIGH_RES_PHOTO"));
        assertEquals(companion, sent("contacts-getmyprofilephoto-req").get("contactId").getAsLong());
    }

    @Test
    public void watchContactBroadcastSendsTheWatchsOwnContacts() {
        // A null phone-side id makes this the watch's own contact; Ann below has id 101 and must
        // not be sent.
        long own = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, null);
        Watch.data(ContactsContract.Data.CONTENT_URI, own, StructuredName.CONTENT_ITEM_TYPE, "Dan", null);
        Watch.data(ContactsContract.Data.CONTENT_URI, own, Phone.CONTENT_ITEM_TYPE, "0107", 2);
        long synced = Watch.rawContact(ContactsContract.RawContacts.CONTENT_URI, 101L);
        Watch.data(ContactsContract.Data.CONTENT_URI, synced, StructuredName.CONTENT_ITEM_TYPE, "Ann", null);

        Host.broadcast(new Intent(ACTION + "SYNC_WATCH_CONTACT"));
        String contacts = sent("contacts-addcontacts-req").getAsJsonObject("rawContacts").toString();
        assertTrue(contacts.contains("\"first\":\"Dan\"") && contacts.contains("\"number\":\"0107\""));
        assertFalse(contacts.contains("Ann"));

        // Clears the record so that the second broadcast is judged on its own; it must send no
        // addcontacts request.
        com.samsung.wear.contacts.sync.host.Phone.messages.clear();
        Host.broadcast(new Intent(ACTION + "SYNC_WATCH_CONTACT"));
        assertFalse(sentIds().contains("contacts-addcontacts-req"));
    }

    @Test
    public void launchCallLogBroadcastAsksThePhoneToOpenItsCallLog() {
        Host.broadcast(new Intent(ACTION + "LAUNCH_CALLLOG"));
        assertEquals(Collections.singletonList("calllog-launchapplication-req"), sentIds());
    }

    @Test
    public void readCallLogBroadcastSendsTheReadIds() {
        // The comma-separated read_ids extra must be sent as a JSON array, so "12,15" becomes
        // [12,15].
        Host.broadcast(new Intent(ACTION + "READ_CALLLOG").putExtra("read_ids", "12,15"));
        assertEquals("[12,15]", sent("calllog-markasread-req").get("callLogIds").toString());

        com.samsung.wear.contacts.sync.host.Phone.messages.clear();
        // Without the extra the request is still sent, with an empty array.
        Host.broadcast(new Intent(ACTION + "READ_CALLLOG"));
        assertEquals("[]", sent("calllog-markasread-req").get("callLogIds").toString());
    }

    @Test
    public void callLogChangeUploadsMergedLogReadMissedCallsAndDeletedIds() {
        // Stores 21 as a notification id; once the missed call 21 is marked read below, the job
        // must report it in a markasread request.
        Watch.prefs().edit().putString("notification_call_log_ids", "21").commit();
        long read = Watch.callLog(21, CallLog.Calls.MISSED_TYPE, "0121");
        ContentValues isRead = new ContentValues();
        isRead.put("is_read", 1);
        // Marks the missed call read directly in the provider, so the job sees a read missed call.
        Host.context().getContentResolver().update(Watch.CALL_LOG, isRead, "_id = " + read, null);
        long deleted = Watch.callLog(30, CallLog.Calls.INCOMING_TYPE, "0130");
        // Call 30 is inserted and then deleted, and the delete upload must list _id 30.
        Host.context().getContentResolver().delete(Watch.CALL_LOG, "_id = " + deleted, null);
        ContentValues local = new ContentValues();
        local.put("type", CallLog.Calls.OUTGOING_TYPE);
        local.put("number", "0140");
        local.put("date", 1_700_000_000_000L);
        // A local row with no phone-side id, flagged sec_is_one_number_service, which must appear
        // in the update upload.
        local.put("sec_is_one_number_service", 1);
        Host.context().getContentResolver().insert(Watch.CALL_LOG, local);

        // Runs the pending jobs once, so this single run must produce all the results checked
        // below.
        Host.runJobs();

        assertEquals("[21]", sent("calllog-markasread-req").get("callLogIds").toString());
        String update = null;
        String delete = null;
        for (com.samsung.wear.contacts.sync.host.Phone.Sent file : com.samsung.wear.contacts.sync.host.Phone.files) {
            // Upload files are told apart by path prefix, because a suffix follows the fixed part
            // of the name.
            if (file.path.startsWith("/contacts_watch/SALogsJSONFile_upload_update")) {
                update = file.text();
            } else if (file.path.startsWith("/contacts_watch/SALogsJSONFile_upload_delete")) {
                delete = file.text();
            }
        }
        assertTrue(update.contains("\"number\":\"0140\""));
        assertTrue(delete.contains("\"_id\":\"30\""));
        // The upload folder must exist and be empty afterwards; list() returns null for a missing
        // folder, which would fail here.
        File uploads = new File(Host.context().getFilesDir(), "upload");
        assertEquals(0, uploads.list().length);
        // The observer job must still be pending after it has run, so a later change is seen too.
        assertNotNull(Host.scheduler().getPendingJob(10000001));
    }

    @Test
    public void jobServicesEndTheirThreadsWhenDestroyed() throws InterruptedException {
        Watch.callLog(31, CallLog.Calls.INCOMING_TYPE, "0131");
        Host.runJobs();
        // The snapshot includes the threads from the first round, so only pool threads started by
        // the second round are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Watch.callLog(32, CallLog.Calls.INCOMING_TYPE, "0132");
        Host.runJobs();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-") && !before.contains(thread)) {
                // Waits up to five seconds for each new pool thread before requiring it to have
                // ended.
                thread.join(5_000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
