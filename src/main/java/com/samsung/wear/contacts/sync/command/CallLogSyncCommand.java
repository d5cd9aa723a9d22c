/*
 * Applies one call-log sync request to the local id store and then refreshes the sync status
 * flags. The request JSON comes inline from the command data or, when that is absent, from an
 * encoded file at its path. Gson maps it to a request whose insert, request, update and delete
 * sets are applied in that order, and the insert set is also uploaded through the transport. The
 * source file is deleted only after every step succeeds. Once parsing succeeds, the pending-delete
 * ids and the initial-sync status are checked whatever the store steps returned.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.samsung.wear.contacts.sync.calllog2.CallLogSync;
import com.samsung.wear.contacts.sync.calllog2.FileUtils;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.calllog.CallLogSerializer;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.model.ContactSyncRequest;
import com.samsung.wear.contacts.sync.model.TableRowSet;

import java.util.ArrayList;

public class CallLogSyncCommand implements Command {

    private final IdStore callLogProvider;
    private final Transport callLogSender;
    private final CommandData syncData;

    public CallLogSyncCommand(CommandData syncData, IdStore callLogProvider, Transport callLogSender) {
        this.syncData = syncData;
        this.callLogProvider = callLogProvider;
        this.callLogSender = callLogSender;
    }

    @Override
    public String getName() {
        return "CallLogSyncCommand";
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(final CancellationSignal cancellationSignal) {
        syncCallLogs();
    }

    @Override
    public SyncCategory getCategory() {
        return SyncCategory.CALL_LOGS_SYNC;
    }

    private String encodeIds(ArrayList<Long> ids) {
        return CallLogSerializer.serializeCallLogIds(ids);
    }

    private void syncCallLogs() {
        SettingsFacade.debug(getName(), "start sync call logs");
        String jsonData = syncData.jsonString;
        if (jsonData == null) {
            // This branch needs filePath to be non-null whenever jsonString is null. An upload
            // file is skipped unless its name also contains "_delete" or "_update":
            // "SALogsJSONFile_upload_delete.dat" is processed, while "SALogsJSONFile_upload.dat"
            // returns with nothing changed and the file left in place.
            if (syncData.filePath.startsWith("SALogsJSONFile_upload")) {
                if (!syncData.filePath.contains("_delete") &&
                        !syncData.filePath.contains("_update")) {
                    SettingsFacade.info(getName(), "do not sync upsynced file except delete/update");
                    return;
                }
            }
            jsonData = FileUtils.readEncodedFile(syncData.filePath);
        }
        SettingsFacade.infoIfSecLevel(getName(), "jsonData: " + jsonData);

        Gson gson = new Gson();
        ContactSyncRequest syncRequest;
        try {
            syncRequest = gson.fromJson(jsonData, ContactSyncRequest.class);
        } catch (JsonSyntaxException e) {
            SettingsFacade.error(getName(), "gson parsing error! " + e);
            return;
        }
        // Gson returns null for empty or blank input, so this also catches an empty file, not only
        // malformed content.
        if (syncRequest == null) {
            SettingsFacade.error(getName(), "invalid json data!");
            return;
        }

        // insert to db
        TableRowSet insertDataSet = syncRequest.getInsert();
        CallLogSync.uploadCallLog(callLogSender, insertDataSet);

        // The insert set has already been passed to the transport at this point, so the upload
        // happens even if this local insert fails.
        boolean isDone = callLogProvider.insertCallLogs(insertDataSet);
        SettingsFacade.debug(getName(), "insertCallLogs result: " + isDone);

        // requested items
        TableRowSet request = syncRequest.getRequest();
        // The &= operator does not short-circuit, so every later step still runs after a failure.
        // The logged value is the running result, so false here may come from an earlier step.
        isDone &= callLogProvider.insertCallLogs(request);
        SettingsFacade.debug(getName(), "insertCallLogs result: " + isDone);

        // update items
        TableRowSet update = syncRequest.getUpdate();
        isDone &= callLogProvider.updateCallLogs(update);
        SettingsFacade.debug(getName(), "updateCallLogs result: " + isDone);

        // delete items if possible
        TableRowSet delete = syncRequest.getDelete();
        // The source file is removed only when every step succeeded, so a failed one keeps it.
        isDone &= callLogProvider.deleteCallLogs(delete);
        SettingsFacade.debug(getName(), "deleteCallLogs result: " + isDone);

        if (isDone) {
            if (syncData.filePath != null) {
                SettingsFacade.debug(getName(),
                        "delete file result: " + FileUtils.deleteFile(syncData.filePath));
            }
        }

        ArrayList<Long> ids = callLogProvider.getPendingDeleteIds();

        String encodedString = encodeIds(ids);
        SettingsFacade.debug(getName(), "ids to delete: " + ids);
        // A null encoding of the pending-delete ids sets call-log sync status 3, while a non-null
        // encoding leaves the status untouched.
        if (encodedString == null) {
            callLogProvider.setCallLogSyncStatus(3);
        }

        // The initial-sync status moves from 0 to 2 after any request that parsed, even if a store
        // step failed; other values are left as they are.
        if (callLogProvider.getCallLogInitialSyncStatus() == 0) {
            callLogProvider.setCallLogInitialSyncStatus(2);
        }
    }
}
