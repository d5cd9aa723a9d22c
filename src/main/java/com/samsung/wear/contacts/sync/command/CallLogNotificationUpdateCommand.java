/*
 * Keeps the stored missed-call notification ids in step with incoming messages. A message starting
 * with calllog-markasread-rsp clears them. Any other message is parsed as JSON whose notiDataList
 * holds SmartCallRecord entries. The parsed ids are compared with the stored ones, and only when
 * they differ is the list rebroadcast and the ids saved in IdStore.
 */
package com.samsung.wear.contacts.sync.command;

import android.content.Intent;
import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.model.SmartCallRecord;
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;

import java.util.ArrayList;

public class CallLogNotificationUpdateCommand implements Command {
    private final CommandData event;
    private final IdStore callLogRepository;

    public static class NotificationUpdatePayload {
        @com.google.gson.annotations.SerializedName("notiDataList")
        public ArrayList<SmartCallRecord> notiDataList;
    }

    public CallLogNotificationUpdateCommand(CommandData event, IdStore callLogRepository) {
        this.event = event;
        this.callLogRepository = callLogRepository;
    }

    @Override
    public String getName() {
        return "CallLogNotificationUpdateCommand";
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
        String json = new String(this.event.message);
        // startsWith rather than equals, so text after the response id still counts as the
        // response.
        if (json.startsWith("calllog-markasread-rsp")) {
            SettingsFacade.debug("CallLogNotificationUpdateCommand", "clear call log ids for notification");
            this.callLogRepository.saveNotificationCallLogIds(new ArrayList<>());
            return;
        }
        SettingsFacade.debug("CallLogNotificationUpdateCommand", "update call log ids for notification");
        com.google.gson.Gson gson = new com.google.gson.Gson();
        NotificationUpdatePayload payload = gson.fromJson(json, NotificationUpdatePayload.class);
        ArrayList<Long> ids = new ArrayList<>();
        // A non-numeric id ends the loop at that record, and ids parsed before it are kept:
        // records "3", "x", "8" give [3].
        try {
            for (SmartCallRecord record : payload.notiDataList) {
                ids.add(Long.parseLong(record.getId()));
            }
        } catch (NumberFormatException e) {
            SettingsFacade.error("CallLogNotificationUpdateCommand", "number format exception: " + e);
        }
        ArrayList<Long> old = this.callLogRepository.getNotificationCallLogIds();
        // The size check plus containsAll ignores order: old [1, 2] and new [2, 1] count as
        // unchanged, [1, 2] and [1, 3] as changed. With duplicates, old [1, 1, 2] and new [1, 2,
        // 2] also count as unchanged.
        boolean changed = old.size() != ids.size() || !old.containsAll(ids);
        if (changed) {
            NotificationUpdatePayload rsp = new NotificationUpdatePayload();
            // The broadcast carries every received record, including any whose id failed to parse,
            // while the saved list holds only the parsed ids.
            rsp.notiDataList = payload.notiDataList;
            broadcastNotificationData(gson.toJson(rsp));
            this.callLogRepository.saveNotificationCallLogIds(ids);
        }
    }

    void broadcastNotificationData(String payload) {
        Intent intent = new Intent("com.samsung.wear.contacts.sync.NOTIFICATION_DATA_CHANGED");
        intent.setPackage("com.samsung.android.dialer");
        intent.putExtra("data", payload);
        SettingsFacade.debug("CallLogNotificationUpdateCommand", "send broadcast for missed call notification");
        AppContextHolder.getContext().sendBroadcast(intent, "com.samsung.wear.contacts.sync.permission.RECEIVE_SYNC_EVENT");
    }
}
