/*
 * Reconciles the call log ids the watch holds with the list the phone sent, then continues the
 * sync with one of three outcomes. run calls checkDataIntegrity, which reads the id list from
 * either a prefixed text message or a JSON message. It deletes local entries the phone no longer
 * has. If the phone has ids the store lacks, it asks the phone for those records and stops.
 * Otherwise the store's pending-delete ids are serialized and uploaded as a file, or status 3 is
 * set when serialization gives null.
 */
package com.samsung.wear.contacts.sync.command;

import android.content.Context;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.calllog.CallLogSerializer;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.message.TransportFactory;
import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConfirmCallLogCommand implements Command {

    /**
     * The context is taken from the shared holder when the object is built, so the holder must be
     * set before construction.
     */
    private final Context context = AppContextHolder.getContext();

    private final IdStore logStore;

    private final Transport messageSender;

    private final CommandData request;

    private final com.google.gson.Gson gson;

    public ConfirmCallLogCommand(CommandData command, IdStore logStore, Transport messageSender) {
        this.request = command;
        this.logStore = logStore;
        this.messageSender = messageSender;
        this.gson = new com.google.gson.Gson();
    }

    /**
     * Returns null if the file cannot be created or written.
     */
    private File writeUploadFile(String idsStr) {
        // The files directory and its upload subdirectory are created if missing. The mkdirs
        // results are only logged, so a failure shows up as an IOException from createNewFile, and
        // the method then returns null.
        File rootFile = new File(context.getFilesDir().getAbsolutePath());
        if (!rootFile.exists()) {
            boolean res = rootFile.mkdirs();
            SettingsFacade.debug("ConfirmCallLogDataIntegrityCommand", "mkdir result: " + res);
        }
        File uploadDir = new File(context.getFilesDir().getAbsolutePath() + "/upload/");
        if (!uploadDir.exists()) {
            boolean res = uploadDir.mkdirs();
            SettingsFacade.debug("ConfirmCallLogDataIntegrityCommand", "mkdir result: " + res);
        }

        // The millisecond timestamp keeps repeated uploads apart, as in
        // SALogsJSONFile_upload_delete<millis>.dat. If createNewFile returns false for an existing
        // name, that is only logged, and the stream below overwrites the file.
        File file = new File(uploadDir + "/" + "SALogsJSONFile_upload_delete" + System.currentTimeMillis() + ".dat");
        try {
            boolean res = file.createNewFile();
            SettingsFacade.debug("ConfirmCallLogDataIntegrityCommand", " create file result: " + res);
        } catch (IOException e) {
            SettingsFacade.error("ConfirmCallLogDataIntegrityCommand", "createNewFile error: " + e);
            return null;
        }
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            // getBytes uses the platform default charset. Closing the buffered stream in
            // try-with-resources flushes it before the file is returned.
            bos.write(idsStr.getBytes());
        } catch (IOException e) {
            SettingsFacade.error("ConfirmCallLogDataIntegrityCommand", "error: " + e);
            return null;
        }
        return file;
    }

    /**
     * Spaces are stripped before splitting, so "3, 7" and "3,7" both give [3, 7], and null or
     * empty input gives an empty list. split drops trailing empty tokens, so "3,7," also parses.
     * Any other token that is not a long throws NumberFormatException, which nothing in run
     * catches.
     */
    private ArrayList<Long> parseIds(String ids) {
        ArrayList<Long> idsList = new ArrayList<>();
        if (ids == null || ids.length() == 0) {
            return idsList;
        }
        String newIds = ids.replaceAll(" ", "");
        String[] result = newIds.split(",");
        for (String s : result) {
            idsList.add(Long.parseLong(s));
        }
        return idsList;
    }

    private String joinIds(ArrayList<Long> ids) {
        // This produces the comma-space form, so [4, 5] becomes "4, 5".
        return TextUtils.join(", ", ids);
    }

    private String encodeIds(ArrayList<Long> sendList) {
        return CallLogSerializer.serializeCallLogIds(sendList);
    }

    private void checkDataIntegrity() {
        SettingsFacade.debug("ConfirmCallLogDataIntegrityCommand", "check call log data integrity");
        String call_ids = new String(request.message);
        if (call_ids.startsWith("Response_get_all_log_ids:")) {
            // 25 is the length of "Response_get_all_log_ids:", so only the id list after the
            // prefix is kept.
            call_ids = call_ids.substring(25);
        } else {
            CallLogIdsMessage msg;
            try {
                // Any other payload is read as JSON and its ids field is used. A syntax error ends
                // the check before the store is touched.
                msg = gson.fromJson(call_ids, CallLogIdsMessage.class);
            } catch (com.google.gson.JsonSyntaxException e) {
                SettingsFacade.error("ConfirmCallLogDataIntegrityCommand", "gson parsing error! " + e);
                return;
            }
            call_ids = msg.ids;
        }
        SettingsFacade.debug("ConfirmCallLogDataIntegrityCommand", "call log ids of phone: " + call_ids);
        ArrayList<Long> phone_ids = parseIds(call_ids);

        // ids kept on the watch but no longer present on the phone are removed
        ArrayList<Long> log_store_ids = logStore.getAllSyncedIds();
        ArrayList<Long> del_ids = new ArrayList<>(log_store_ids);
        // Worked case: store [1, 2, 3] and phone [2, 3, 4] give del_ids [1] and, below, miss_ids
        // [4]. Both differences use the store list read once before the delete, so the deletion
        // does not change miss_ids.
        del_ids.removeAll(phone_ids);
        boolean result = logStore.deleteCallLogsByIds(del_ids);
        SettingsFacade.debug("ConfirmCallLogDataIntegrityCommand", "delete call log result: " + result);

        ArrayList<Long> miss_ids = new ArrayList<>(phone_ids);
        miss_ids.removeAll(log_store_ids);
        // When any id is missing locally, a request naming them, such as
        // "crypt_Request_get_log_records_for_ids:4", is sent and status 2 is set. The early return
        // skips the pending-delete upload for this run.
        if (miss_ids.size() > 0) {
            SettingsFacade.debug("ConfirmCallLogDataIntegrityCommand", "send message to request get call logs with ids");
            String idsStr = joinIds(miss_ids);
            String get_records_request = "crypt_Request_get_log_records_for_ids:" + idsStr;
            Message message = new Message(get_records_request, 1L, SyncScope.ALL);
            Transport transport = TransportFactory.create();
            transport.sendAsync(message);
            logStore.setCallLogSyncStatus(2);
            return;
        }

        // Reached only when the store already holds every phone id. Pending deletions are
        // serialized, written to a file and sent, while a null serialization sets status 3
        // instead.
        ArrayList<Long> phone_delete_ids = logStore.getPendingDeleteIds();
        String sendStr = encodeIds(phone_delete_ids);
        SettingsFacade.debug("ConfirmCallLogDataIntegrityCommand", "ids to deleted: " + phone_delete_ids);
        // upload ids
        if (sendStr != null) {
            File file = writeUploadFile(sendStr);
            messageSender.sendFile(file, SyncScope.ALL);
        } else {
            logStore.setCallLogSyncStatus(3);
        }
    }

    @Override
    public Duration getDuration() {
        // This overrides the interface's short default.
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        checkDataIntegrity();
    }

    @Override
    public String getName() {
        return "ConfirmCallLogDataIntegrityCommand";
    }

    /**
     * Only ids is read from the JSON form; msgId, requestId and result are parsed but not used in
     * this class.
     */
    private static class CallLogIdsMessage {
        @com.google.gson.annotations.SerializedName("msgId")
        public String messageId;
        @com.google.gson.annotations.SerializedName("requestId")
        public Long requestId;
        @com.google.gson.annotations.SerializedName("result")
        public String result;
        @com.google.gson.annotations.SerializedName("ids")
        public String ids;
    }
}
