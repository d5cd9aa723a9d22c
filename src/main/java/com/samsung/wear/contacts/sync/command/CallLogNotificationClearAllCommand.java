/*
 * Clears all missed-call notification state. run broadcasts a JSON object with an empty
 * notiDataList to the package set on the intent. It then empties the stored notification call-log
 * ids in IdStore and asks TelecomManager to cancel the missed-calls notification.
 */
package com.samsung.wear.contacts.sync.command;

import android.content.Intent;
import android.os.CancellationSignal;
import android.telecom.TelecomManager;

import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;

import java.util.ArrayList;

public class CallLogNotificationClearAllCommand implements Command {
    private final IdStore callLogRepository;

    /**
     * Gson shape of the broadcast: a single list serialized under the key notiDataList.
     */
    private static class NotificationDataPayload {
        @com.google.gson.annotations.SerializedName("notiDataList")
        public ArrayList<Long> notiDataList;
    }

    public CallLogNotificationClearAllCommand(IdStore repo) {
        this.callLogRepository = repo;
    }

    @Override
    public String getName() {
        return "CallLogNotificationClearAllCommand";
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
        com.google.gson.Gson gson = new com.google.gson.Gson();
        NotificationDataPayload payload = new NotificationDataPayload();
        // The empty list serializes as {"notiDataList":[]}; a null list would make Gson omit the
        // key.
        payload.notiDataList = new ArrayList<>();
        broadcastNotificationData(gson.toJson(payload));
        // With the stored ids emptied, CallLogChangedCommand's mark-as-read step returns early
        // until new ids are saved.
        this.callLogRepository.saveNotificationCallLogIds(new ArrayList<>());
        cancelTelecomNotification();
    }

    void broadcastNotificationData(String json) {
        Intent intent = new Intent("com.samsung.wear.contacts.sync.NOTIFICATION_DATA_CHANGED");
        intent.setPackage("com.samsung.android.dialer");
        intent.putExtra("data", json);
        SettingsFacade.debug("CallLogNotificationClearAllCommand", "send broadcast for missed call notification");
        // setPackage limits delivery to one package, and only receivers holding the named
        // permission get the broadcast.
        AppContextHolder.getContext().sendBroadcast(intent, "com.samsung.wear.contacts.sync.permission.RECEIVE_SYNC_EVENT");
    }

    /**
     * The string telecom is the value of Context.TELECOM_SERVICE, so the cast to TelecomManager
     * holds.
     */
    private void cancelTelecomNotification() {
        SettingsFacade.info("CallLogNotificationClearAllCommand", "cancelNotificationTelecomManager");
        ((TelecomManager) AppContextHolder.getContext().getSystemService("telecom")).cancelMissedCallsNotification();
    }
}
