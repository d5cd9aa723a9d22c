/*
 * Robolectric tests that deliver files through Host.file, mostly as Base64-encoded JSON. They then
 * check the contacts and call-log providers, the sent messages and the files folder. A file
 * applied in full is expected to be deleted and acknowledged with receiving-file-completed-ind. A
 * file whose apply throws must stay for a later run, and two provider subclasses throw
 * SQLiteFullException to cause that. Other tests call the listener service directly to check
 * channel closing, the handling of paths with .., and files left over at start-up.
 */
package com.samsung.wear.contacts.sync;

import static com.samsung.wear.contacts.sync.Watch.column;
import static com.samsung.wear.contacts.sync.Watch.prefs;
import static com.samsung.wear.contacts.sync.Watch.sent;
import static com.samsung.wear.contacts.sync.Watch.sentIds;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.google.android.gms.wearable.ChannelClient;
import com.samsung.wear.contacts.sync.host.CallLogProvider;
import com.samsung.wear.contacts.sync.host.ContactsProvider;
import com.samsung.wear.contacts.sync.host.Host;
import com.samsung.wear.contacts.sync.host.Phone;
import com.samsung.wear.contacts.sync.service.ContactWearableListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs F1 to F6: files from the phone, received over a channel and run from the queue. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * A single %s holds the first name, filled by String.format, so the same contact can be sent
     * with a changed name. The tests read the name row's display name from data1 and its first
     * name from data2.
     */
    private static final String ANN = "{\"raw_contact\":{\"id\":101,\"contact_id\":11,\"display_name_raw_contact_id\":101,"
            + "\"display_name\":\"Ann Lee\",\"is_favorite\":false,\"is_emergency\":false,\"has_photo\":false},"
            + "\"data_list\":[{\"type\":\"name\",\"data\":{\"first\":\"%s\",\"last\":\"Lee\"}},{\"type\":\"number\","
            + "\"is_primary\":true,\"is_super_primary\":false,\"data\":{\"number\":\"0101\",\"type\":2}}]}";
    /**
     * Has an empty data_list, yet the tests expect a data row whose data1 is Bob, matching
     * display_name.
     */
    private static final String BOB = "{\"raw_contact\":{\"id\":102,\"contact_id\":12,\"display_name_raw_contact_id\":102,"
            + "\"display_name\":\"Bob\",\"is_favorite\":false,\"is_emergency\":false,\"has_photo\":false},\"data_list\":[]}";

    @Before
    public void setUp() {
        // Redone before every test.
        Host.install();
    }

    /** The contacts provider on a full disk: rows are added but none is changed. */
    public static class ContactsRefusingUpdates extends ContactsProvider {
        /**
         * Every update throws while inserts still succeed, so only the work that changes an
         * existing contact fails.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new SQLiteFullException();
        }
    }

    /** The call-log provider on a full disk: no row is added. */
    public static class CallLogRefusingInserts extends CallLogProvider {
        /**
         * Every insert throws, so no call-log row can be added.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new SQLiteFullException();
        }
    }

    /**
     * Encodes the JSON as UTF-8 and then as Base64, the form these tests pass to Host.file.
     */
    private static byte[] base64(String json) {
        return Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one operation section without the outer braces. For example, contacts("delete", BOB)
     * gives "delete":{"number_of_raw_contacts":1,"raw_contact_list":[BOB]}, and the count always
     * equals the number of bundles passed.
     */
    private static String contacts(String operation, String... bundles) {
        return "\"" + operation + "\":{\"number_of_raw_contacts\":" + bundles.length + ",\"raw_contact_list\":["
                + String.join(",", bundles) + "]}";
    }

    /**
     * Received files that fail to apply are expected to remain in the app's files folder, so
     * presence checks look there.
     */
    private static File inFiles(String name) {
        return new File(Host.context().getFilesDir(), name);
    }

    /**
     * Data row ids of the contact with phone-side id 101; changed ids show that its rows were
     * rewritten.
     */
    private static List<String> dataIds() {
        return column(ContactsContract.Data.CONTENT_URI, "_id", "sec_companion_raw_contact_id = 101");
    }

    @Test
    public void contactsFileInsertsUpdatesAndDeletesContacts() {
        // Ann gives the data rows Ann Lee and 0101, and Bob gives the row Bob, in that order.
        Host.file("SAContactJSONFile_1.dat", base64("{" + contacts("insert", String.format(ANN, "Ann"), BOB) + "}"));
        assertEquals(Arrays.asList("101", "102"), column(RawContacts.CONTENT_URI, "sec_companion_raw_contact_id", null));
        assertEquals(Arrays.asList("Ann Lee", "0101", "Bob"), column(ContactsContract.Data.CONTENT_URI, "data1", null));
        // The acknowledgement must be the first message sent, and it must name the file.
        assertEquals("receiving-file-completed-ind", sentIds().get(0));
        assertEquals("SAContactJSONFile_1.dat", sent("receiving-file-completed-ind").get("value").getAsString());
        assertFalse(inFiles("SAContactJSONFile_1.dat").exists());

        // One file can carry several sections; here it renames Ann to Anne and deletes Bob.
        Host.file("SAContactJSONFile_2.dat", base64("{" + contacts("update", String.format(ANN, "Anne")) + ","
                + contacts("delete", BOB) + "}"));
        assertEquals(Collections.singletonList("101"), column(RawContacts.CONTENT_URI, "sec_companion_raw_contact_id", null));
        assertEquals(Collections.singletonList("Anne"),
                column(ContactsContract.Data.CONTENT_URI, "data2", "mimetype = 'vnd.android.cursor.item/name'"));
    }

    @Test
    public void contactsFileStaysWhenAnUpdateFails() {
        // Replaces the contacts provider for this test only.
        Robolectric.setupContentProvider(ContactsRefusingUpdates.class, ContactsContract.AUTHORITY);
        Host.file("SAContactJSONFile_1.dat", base64("{" + contacts("insert", String.format(ANN, "Ann")) + "}"));
        // Updating Ann now throws, yet Bob, who is new, is still added, and the file must stay
        // while the earlier applied file is gone.
        Host.file("SAContactJSONFile_2.dat", base64("{" + contacts("update", String.format(ANN, "Anne"), BOB) + "}"));
        assertEquals(Arrays.asList("101", "102"), column(RawContacts.CONTENT_URI, "sec_companion_raw_contact_id", null));
        assertFalse(inFiles("SAContactJSONFile_1.dat").exists());
        assertTrue(inFiles("SAContactJSONFile_2.dat").exists());
    }

    @Test
    public void syncedContactIsWrittenAgainOnlyWhenItChanged() {
        Host.file("SAContactJSONFile_1.dat", base64("{" + contacts("insert", String.format(ANN, "Ann")) + "}"));
        // Keeps Ann's row ids for comparison after each later file.
        List<String> rows = dataIds();

        // An update identical to what is stored must leave the row ids unchanged, so unchanged
        // rows are not rewritten.
        Host.file("SAContactJSONFile_2.dat", base64("{" + contacts("update", String.format(ANN, "Ann")) + "}"));
        assertEquals(rows, dataIds());

        // An insert for the existing id 101 with a new first name must replace the rows with new
        // ones, leaving exactly one name row, Anne.
        Host.file("SAContactJSONFile_3.dat", base64("{" + contacts("insert", String.format(ANN, "Anne")) + "}"));
        assertNotEquals(rows, dataIds());
        assertEquals(Collections.singletonList("Anne"),
                column(ContactsContract.Data.CONTENT_URI, "data2", "mimetype = 'vnd.android.cursor.item/name'"));
    }

    @Test
    public void contactsSyncStateMovesAsCommandsSay() {
        // After this command, contacts_first_sync_status is expected to be 1, and a contacts file
        // applied next keeps it at 1.
        Host.message("{\"msgId\":\"Response_Initial_Sync_Required_Contact\",\"requestId\":1}");
        Host.file("SAContactJSONFile_1.dat", base64("{" + contacts("insert", String.format(ANN, "Ann")) + "}"));
        assertEquals(1, prefs().getInt("contacts_first_sync_status", -1));

        // After the initial-sync response the status is 3, and the next applied contacts file
        // moves it to 4 in the preference and in the setting contacts_initial_sync_status.
        Host.message("{\"msgId\":\"Response_Initial_Sync_Contact\",\"requestId\":1}");
        assertEquals(3, prefs().getInt("contacts_first_sync_status", -1));
        Host.file("SAContactJSONFile_2.dat", base64("{" + contacts("insert", BOB) + "}"));
        assertEquals(4, prefs().getInt("contacts_first_sync_status", -1));
        assertEquals(4, Watch.setting("contacts_initial_sync_status"));
    }

    @Test
    public void profileFileInZipWritesProfile() throws Exception {
        // The key is spelled diaplay_name_id as sent here; its value 900 must come back as the
        // profile's sec_companion_raw_contact_id.
        String profile = "{\"profile\":{\"diaplay_name_id\":900,\"display_name\":\"Me\"},\"data_list\":"
                + "[{\"type\":\"name\",\"data\":{\"first\":\"Me\"}}]}";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream, which writes the zip's closing records
        // before toByteArray reads the bytes.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("SAProfileJSONFile_1.dat"));
            out.write(base64(profile));
        }
        Host.file("SAProfileJSONFile_1.zip", zip.toByteArray());
        assertEquals(Collections.singletonList("900"),
                column(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, "sec_companion_raw_contact_id", null));
        // Both the zip and the .dat entry taken from it must be gone after apply.
        assertFalse(inFiles("SAProfileJSONFile_1.zip").exists());
        assertFalse(inFiles("SAProfileJSONFile_1.dat").exists());
    }

    @Test
    public void logsFileInsertsRequestedAndDeletesCallLogsAndUploadsMergedLog() {
        // A local missed call from 0101, changed below to have no phone-side id and the one-number
        // flag.
        long local = Watch.callLog(0, CallLog.Calls.MISSED_TYPE, "0101");
        android.content.ContentValues oneNumber = new android.content.ContentValues();
        oneNumber.putNull("sec_companion_calllog_id");
        oneNumber.put("sec_is_one_number_service", 1);
        Host.context().getContentResolver().update(Watch.CALL_LOG, oneNumber, "_id = " + local, null);
        // Call 9 is the row that the file's delete section removes.
        Watch.callLog(9, CallLog.Calls.INCOMING_TYPE, "0109");

        // Insert adds 11 and 12, REQUEST adds 13, and delete removes 9. The 0101 missed call is
        // expected to take id 11 on the local row rather than gain a copy.
        Host.file("SALogsJSONFile_1.dat", base64("{\"insert\":{\"table\":\"logs\",\"rows\":["
                + "{\"_id\":\"11\",\"number\":\"0101\",\"type\":\"3\",\"date\":\"1700000030000\",\"duration\":\"0\"},"
                + "{\"_id\":\"12\",\"number\":\"0102\",\"type\":\"1\",\"date\":\"1700000060000\",\"duration\":\"5\"}]},"
                + "\"REQUEST\":{\"table\":\"logs\",\"rows\":[{\"_id\":\"13\",\"number\":\"0103\",\"type\":\"2\"}]},"
                + "\"delete\":{\"table\":\"logs\",\"rows\":[{\"_id\":\"9\"}]}}"));

        assertEquals(Arrays.asList("11", "12", "13"),
                column(Watch.CALL_LOG, "sec_companion_calllog_id", "sec_companion_calllog_id > 0"));
        assertEquals(Collections.singletonList("11"), column(Watch.CALL_LOG, "sec_companion_calllog_id", "_id = " + local));
        // Exactly one upload is sent, an update listing id 11.
        assertEquals(1, Phone.files.size());
        assertTrue(Phone.files.get(0).path.startsWith("/contacts_watch/SALogsJSONFile_upload_update"));
        assertTrue(Phone.files.get(0).text().contains("\"_id\":\"11\""));
        assertFalse(inFiles("SALogsJSONFile_1.dat").exists());
        // list() gives an empty array only for an existing folder, so the upload folder must be
        // kept while its files are removed.
        assertArrayEquals(new String[0], inFiles("upload").list());
    }

    @Test
    public void callLogOnTheWatchIsNotInsertedTwiceAndFileStaysWhenDeleteFails() {
        // A lone insert section for id 11, left unclosed so that each caller can append more
        // before the final brace.
        String log = "{\"insert\":{\"table\":\"logs\",\"rows\":[{\"_id\":\"11\",\"number\":\"0101\",\"type\":\"1\"}]}";
        Host.file("SALogsJSONFile_1.dat", base64(log + "}"));
        // Repeats the insert and adds a delete row that has only a number and no _id. There must
        // still be one row with id 11, and this file must stay while the first is deleted.
        Host.file("SALogsJSONFile_2.dat", base64(log + ",\"delete\":{\"table\":\"logs\",\"rows\":[{\"number\":\"0101\"}]}}"));
        assertEquals(Collections.singletonList("11"), column(Watch.CALL_LOG, "sec_companion_calllog_id", null));
        assertFalse(inFiles("SALogsJSONFile_1.dat").exists());
        assertTrue(inFiles("SALogsJSONFile_2.dat").exists());
    }

    @Test
    public void logsFileStaysWhenAnInsertFails() {
        // Registers the throwing provider under the authority logs, so the insert fails and the
        // file must stay, even though it also has a delete section.
        Robolectric.setupContentProvider(CallLogRefusingInserts.class, "logs");
        Host.file("SALogsJSONFile_1.dat", base64("{\"insert\":{\"table\":\"logs\",\"rows\":[{\"_id\":\"11\","
                + "\"number\":\"0101\",\"type\":\"1\"}]},\"delete\":{\"table\":\"logs\",\"rows\":[{\"_id\":\"9\"}]}}"));
        assertTrue(inFiles("SALogsJSONFile_1.dat").exists());
    }

    @Test
    public void emergencyFileIsAppliedAndRemoved() {
        // Emergency contact 101 does not exist on the watch here, yet the file must still be
        // acknowledged first and deleted.
        Host.file("SAEmergencyJSONFile_1.dat", base64("{\"number_of_emergency_contacts\":1,"
                + "\"emergency_contact_list\":[{\"id\":101}]}"));
        assertEquals("receiving-file-completed-ind", sentIds().get(0));
        assertFalse(inFiles("SAEmergencyJSONFile_1.dat").exists());
    }

    @Test
    public void sentUploadFileIsDeletedAndItsChannelClosed() throws Exception {
        // A file under upload named like a sent upload, plus keep.dat directly in the files
        // folder, outside upload.
        File upload = inFiles("upload/SALogsJSONFile_upload_delete1.dat");
        assertTrue(upload.getParentFile().mkdirs());
        Files.write(upload.toPath(), new byte[]{1});
        File outside = inFiles("keep.dat");
        Files.write(outside.toPath(), new byte[]{1});
        ChannelClient.Channel sent = Phone.channel("phone-1", "/contacts_watch/SALogsJSONFile_upload_delete1.dat");
        // Its path uses .. to point at keep.dat; closing this channel must not delete that file.
        ChannelClient.Channel escaping = Phone.channel("phone-1", "/contacts_watch/../keep.dat");

        ContactWearableListenerService listener = Host.listener();
        Host.offMain(() -> {
            listener.onOutputClosed(sent, 0, 0);
            listener.onOutputClosed(escaping, 0, 0);
        });

        // Only the file under upload is deleted, but both channels are closed.
        assertFalse(upload.exists());
        assertTrue(outside.exists());
        assertEquals(2, Phone.closed.size());

        // Checks the manifest: a CHANNEL_EVENT for this wear path, limited to the app's package,
        // must resolve to the listener service.
        Intent event = new Intent("com.google.android.gms.wearable.CHANNEL_EVENT",
                Uri.parse("wear://phone-1/contacts_watch/SALogsJSONFile_upload_delete1.dat"))
                .setPackage(Host.context().getPackageName());
        ResolveInfo resolved = Host.context().getPackageManager().resolveService(event, 0);
        assertEquals(ContactWearableListenerService.class.getName(), resolved.serviceInfo.name);
    }

    @Test
    public void channelPathLeadingOutsideTheFilesFolderIsRefused() {
        // A name starting with .. would land beside the files folder. Nothing may be written
        // there, no contact may be inserted, and nothing may be queued.
        Host.file("../SAContactJSONFile_1.dat", base64("{" + contacts("insert", BOB) + "}"));
        assertFalse(new File(Host.context().getFilesDir().getParentFile(), "SAContactJSONFile_1.dat").exists());
        assertTrue(column(RawContacts.CONTENT_URI, "_id", null).isEmpty());
        assertTrue(CommandQueue.instance.isEmpty());
    }

    @Test
    public void listenerStartQueuesLeftoverFilesAndMovesSyncState() throws Exception {
        // Sets the listener's static initialized flag by reflection before the listener starts, so
        // start-up runs with it already true.
        Field field = ContactWearableListenerService.class.getDeclaredField("initialized");
        field.setAccessible(true);
        ((AtomicBoolean) field.get(null)).set(true);
        // Written straight into the files folder, like a file received earlier and never applied.
        Files.write(inFiles("SAContactJSONFile_9.dat").toPath(), base64("{" + contacts("insert", BOB) + "}"));

        // Starting the listener must set write_log_initial_sync_state to 1 before any job runs,
        // and the following job run must apply the leftover file.
        ContactWearableListenerService listener = Host.listener();
        assertEquals(1, prefs().getInt("write_log_initial_sync_state", -1));
        Host.runJobs();
        assertEquals(Collections.singletonList("102"), column(RawContacts.CONTENT_URI, "sec_companion_raw_contact_id", null));
        assertFalse(inFiles("SAContactJSONFile_9.dat").exists());

        // The applied file has moved contacts_first_sync_status to 4, and destroying the listener
        // then sets write_log_initial_sync_state to 3.
        assertEquals(4, prefs().getInt("contacts_first_sync_status", -1));
        listener.onDestroy();
        assertEquals(3, prefs().getInt("write_log_initial_sync_state", -1));
    }
}
