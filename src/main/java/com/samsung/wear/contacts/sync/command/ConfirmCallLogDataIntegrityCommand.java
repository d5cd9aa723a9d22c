/*
 * Reconciles the watch's synced call log ids with the id list the phone sends in the command's
 * message. Ids found only on the watch are deleted locally. Ids found only on the phone are
 * requested with a new message, and the call log sync status is set to 2 before returning. When
 * nothing is missing, any ids the store reports as pending deletion are serialized to JSON,
 * written to a timestamped file in the app's upload directory and handed to the uploader; with
 * none pending, the status becomes 3. The context is read once from AppContextHolder when the
 * command is built.
 */
package com.samsung.wear.contacts.sync.command;

import android.content.Context;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.message.TransportFactory;
import com.samsung.wear.contacts.sync.model.CallLogEntry;
import com.samsung.wear.contacts.sync.model.ContactSyncRequest;
import com.samsung.wear.contacts.sync.model.SyncMetaData;
import com.samsung.wear.contacts.sync.model.TableRowSet;
import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConfirmCallLogDataIntegrityCommand implements Command {

    private final Transport uploader;
    private final CommandData request;
    private final Gson gson;
    private final IdStore callLogStore;
    private final Context context = AppContextHolder.getContext();

    public ConfirmCallLogDataIntegrityCommand(CommandData request, IdStore callLogStore, Transport uploader) {
        this.request = request;
        this.callLogStore = callLogStore;
        this.uploader = uploader;
        this.gson = new Gson();
    }

    /**
     * Makes sure the files directory and its upload subdirectory exist, then creates a new file
     * named with the current time in milliseconds and writes the body into it. Returns the file,
     * or null when creating or writing throws. The mkdirs results are only logged, so a failed
     * mkdir shows up later as a createNewFile error.
     */
    private File writeUploadFile(String body) {
        File filesDir = new File(context.getFilesDir().getAbsolutePath());
        if (!filesDir.exists()) {
            SettingsFacade.debug(getName(), "mkdir result: " + filesDir.mkdirs());
        }
        File upload = new File(context.getFilesDir().getAbsolutePath() + "/upload/");
        if (!upload.exists()) {
            SettingsFacade.debug(getName(), "mkdir result: " + upload.mkdirs());
        }
        String fileName = "SALogsJSONFile_upload_delete" + System.currentTimeMillis() + ".dat";
        File file = new File(upload + "/" + fileName);
        try {
            boolean created = file.createNewFile();
            SettingsFacade.debug(getName(), " create file result: " + created);
        } catch (IOException e) {
            SettingsFacade.error(getName(), "createNewFile error: " + e);
            return null;
        }
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            // getBytes uses the platform default charset.
            byte[] data = body.getBytes();
            bos.write(data);
        } catch (IOException e) {
            SettingsFacade.error(getName(), "error: "+ e);
            return null;
        }
        return file;
    }

    /**
     * Turns a comma-separated id list such as "12, 7,30" into [12, 7, 30]. Spaces are stripped
     * first, so the ", " output of joinIds parses back. Null or empty input gives an empty list.
     * Any piece that is not a valid long, including the empty piece in ",,", makes Long.parseLong
     * throw NumberFormatException.
     */
    private ArrayList<Long> parseIds(String str) {
        ArrayList<Long> ids = new ArrayList<>();
        if(str == null || str.length() == 0) {
            return ids;
        }
        str = str.replaceAll(" ", "");
        String[] strIds = str.split(",");
        for(String id : strIds) {
            ids.add(Long.parseLong(id));
        }
        return ids;
    }

    private String joinIds(ArrayList<Long> ids) {
        return TextUtils.join(", ", ids);
    }

    /**
     * Builds the JSON for deleting the store's pending ids from the "logs" table. Each row carries
     * only its id, and the metadata holds the id count and the file index "1:1". Returns null when
     * no ids are pending, which the caller treats as nothing to upload.
     */
    private String buildDeleteRequest() {
        ArrayList<Long> deleteIds = callLogStore.getPendingDeleteIds();
        if (deleteIds.isEmpty()) {
            return null;
        }

        TableRowSet delete = new TableRowSet();
        delete.setTableName("logs");
        ArrayList<CallLogEntry> list = new ArrayList<>();
        for(Long id : deleteIds) {
            CallLogEntry item = new CallLogEntry();
            item.setId(String.valueOf(id));
            list.add(item);
        }
        delete.setRows(list);

        SyncMetaData meta = new SyncMetaData();
        meta.setTotalContacts((long)deleteIds.size());
        meta.setFileIndex("1:1");
        ContactSyncRequest output = new ContactSyncRequest();
        output.setDelete(delete);
        output.setMetaData(meta);
        SettingsFacade.debug(getName(), "ids to delete: " + delete);
        return gson.toJson(output);
    }

    private void checkDataIntegrity() {
        SettingsFacade.debug(getName(), "check call log data integrity");
        // The first 21 characters of the message text are dropped, and the rest is read as the
        // phone's id list.
        String str = new String(request.message);
        String ids = str.substring(21);
        SettingsFacade.debug(getName(), "call log ids of phone: " + ids);
        ArrayList<Long> phoneIds = parseIds(ids);
        ArrayList<Long> wearIds = callLogStore.getAllSyncedIds();

        // Example: watch [1, 2, 3] and phone [2, 3, 4] give deleteIds [1] here and addIds [4]
        // below, so log 1 is deleted and a request is sent for "4".
        ArrayList<Long> deleteIds = new ArrayList<>(wearIds);
        deleteIds.removeAll(phoneIds);
        SettingsFacade.debug(getName(), "delete call log result: " + callLogStore.deleteCallLogsByIds(deleteIds));

        ArrayList<Long> addIds = new ArrayList<>(phoneIds);
        addIds.removeAll(wearIds);

        // Missing phone logs take priority: once they are requested the method returns, so no
        // delete upload happens in the same run.
        if (addIds.size() > 0) {
            SettingsFacade.debug(getName(), "send message to request get call logs with ids");
            String message = "crypt_Request_get_log_records_for_ids:" + joinIds(addIds);
            Transport transport = TransportFactory.create();
            transport.sendAsync(new Message(message, 1L, SyncScope.ALL));
            callLogStore.setCallLogSyncStatus(2);
            return;
        }

        String jsonString = buildDeleteRequest();
        if (jsonString != null) {
            // writeUploadFile can return null when the file cannot be created or written, and that
            // null is passed on to sendFile.
            File file = writeUploadFile(jsonString);
            uploader.sendFile(file, SyncScope.ALL);
        } else {
            callLogStore.setCallLogSyncStatus(3);
        }
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal signal) {
        checkDataIntegrity();
    }

    @Override
    public String getName() {
        return "ConfirmCallLogDataIntegrityCommand";
    }

}
