/*
 * Command for a call-log change event. It acts only when the event's internal command is
 * call_log_changed. It then calls CallLogSync.uploadCallLog with a null second argument, sends a
 * mark-as-read request for notified call logs that are now read, and sends the deleted call-log
 * ids as a file. IdStore supplies the notification, read and deleted ids, and Transport carries
 * both the message and the file to SyncScope.ALL. The cancellation signal is never consulted.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.calllog.CallLogSerializer;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.enums.SyncScope;
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.CallLogSync;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class CallLogChangedCommand implements Command {
    /**
     * Only internalCommand is read from the event; it gates run.
     */
    private final CommandData event;
    private final IdStore callLogRepository;
    private final Transport messageSender;

    public CallLogChangedCommand(CommandData event, IdStore callLogRepository, Transport transport) {
        this.event = event;
        this.callLogRepository = callLogRepository;
        this.messageSender = transport;
    }

    @Override
    public Command.SyncCategory getCategory() {
        return Command.SyncCategory.CALL_LOGS_SYNC;
    }

    @Override
    public Command.Duration getDuration() {
        return Command.Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        String str = "CallLogChangedCommand";
        SettingsFacade.info(str, "CallLogChangedCommand execute start");
        // Any other internal command ends run after the start log, so the end log line is not
        // written.
        if (!"call_log_changed".equals(this.event.internalCommand)) {
            return;
        }
        clearNotifications();
        syncMissedCallChanges();
        syncDeletedCallLogs();
        SettingsFacade.info(str, "CallLogChangedCommand execute end");
    }

    private String serializeIds(ArrayList<Long> list) {
        return CallLogSerializer.serializeCallLogIds(list);
    }

    void syncDeletedCallLogs() {
        // The deleted ids are serialized before the check below; a null or whitespace-only result
        // sends nothing.
        String serialized = serializeIds(this.callLogRepository.getDeletedIds());
        String str = "CallLogChangedCommand";
        SettingsFacade.debug(str, "checkDeletedCallLogChanges file contents: " + serialized);
        if (serialized != null && serialized.trim().length() != 0) {
            File createDeletionFile = createDeletionFile(serialized);
            if (createDeletionFile == null) {
                SettingsFacade.error(str, "file is null!");
            } else if (this.messageSender.sendFile(createDeletionFile, SyncScope.ALL)) {
                SettingsFacade.debug(str, "file for deletion sent successfully! delete the file: " + createDeletionFile.delete());
            }
        }
    }

    /**
     * Sends a mark-as-read request only for those stored notification ids whose call logs are
     * read.
     */
    void syncMissedCallChanges() {
        String str = "CallLogChangedCommand";
        SettingsFacade.debug(str, "start checking missed call changes");
        // With no stored notification ids there is nothing to compare, so neither the read lookup
        // nor the message happens.
        ArrayList<Long> notificationIds = this.callLogRepository.getNotificationCallLogIds();
        if (notificationIds.isEmpty()) {
            return;
        }
        SettingsFacade.debug(str, "call log ids: " + notificationIds);
        // Example: stored ids [5, 7, 9] with only 7 read give [7], and only 7 goes into the
        // request.
        ArrayList<Long> readIds = this.callLogRepository.getReadIds(notificationIds);
        if (readIds.isEmpty()) {
            SettingsFacade.info(str, "no read call log ids");
            return;
        }
        SettingsFacade.debug(str, " send mark as read req with call log changes");
        // Stored ids are not changed here; a later message starting with calllog-markasread-rsp,
        // handled by CallLogNotificationUpdateCommand, clears them.
        Message message = new Message("calllog-markasread-req", 1L, SyncScope.ALL);
        message.setCallLogIds(readIds);
        this.messageSender.sendAsync(message);
    }

    void clearNotifications() {
        CallLogSync.uploadCallLog(this.messageSender, null);
    }

    // Writes the serialized ids into a new file under files/upload; a failed write returns null.
    File createDeletionFile(String str) {
        // Missing directories are created, but mkdirs results are only logged, so a failure
        // surfaces later as a createNewFile IOException.
        File file = new File(AppContextHolder.getContext().getFilesDir().getAbsolutePath());
        if (!file.exists()) {
            SettingsFacade.debug("CallLogChangedCommand", "mkdir result: " + file.mkdirs());
        }
        File file2 = new File(AppContextHolder.getContext().getFilesDir().getAbsolutePath() + "/upload/");
        if (!file2.exists()) {
            SettingsFacade.debug("CallLogChangedCommand", "mkdir result: " + file2.mkdirs());
        }
        // The current millisecond in the name keeps files from separate runs distinct, so an
        // unsent earlier file is not overwritten.
        File file3 = new File(file2.toString() + "/" + ("SALogsJSONFile_upload_delete" + System.currentTimeMillis() + ".dat"));
        String str2 = "CallLogChangedCommand";
        try {
            SettingsFacade.debug(str2, " create file result: " + file3.createNewFile());
        } catch (IOException e2) {
            SettingsFacade.error(str2, "createNewFile error: " + e2);
            return null;
        }
        // Try-with-resources closes the buffered stream before returning, which flushes all bytes
        // so the file is complete when sendFile reads it.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file3);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
            // On Android the default charset is UTF-8.
            bufferedOutputStream.write(str.getBytes(Charset.defaultCharset()));
        } catch (IOException e) {
            SettingsFacade.error(str2, "error: " + e);
            return null;
        }
        return file3;
    }

    @Override
    public String getName() {
        return "CallLogChangedCommand";
    }
}
