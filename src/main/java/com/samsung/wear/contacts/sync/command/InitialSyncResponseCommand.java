/*
 * Marks an initial sync as finished. run parses the message bytes into a message id and a request
 * id, then compares the id with two fixed strings. A contact response sets both the contact
 * provider status and the reporter's initial sync status to 3. A logs response sets the IdStore's
 * call-log initial sync status to 1. Any other id changes nothing.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.provider.Provider;
import com.samsung.wear.contacts.sync.reporting.Reporter;

public class InitialSyncResponseCommand implements Command {
    private final CommandData payload;
    private final Provider contactsStore;
    private final IdStore settingsStore;
    private final Reporter syncStatusStore;

    private static class InitialSyncPayload {
        @SerializedName("msgId")
        public String messageId;

        @SerializedName("requestId")
        public long requestId;
    }

    public InitialSyncResponseCommand(CommandData payload, Provider contactsStore, IdStore settingsStore, Reporter syncStatusStore) {
        this.payload = payload;
        this.contactsStore = contactsStore;
        this.settingsStore = settingsStore;
        this.syncStatusStore = syncStatusStore;
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        String json = new String(payload.message);
        // The whole payload is logged at debug level before parsing, so it appears even if parsing
        // then fails.
        SettingsFacade.debug(getName(), "InitialSyncResponseCommand: " + json);
        InitialSyncPayload info = new Gson().fromJson(json, InitialSyncPayload.class);

        // The match is exact and case-sensitive, and the two branches exclude each other, so
        // contact and log completion come in separate messages, each updating only its own status.
        if(info.messageId.equals("Response_Initial_Sync_Contact")) {
            contactsStore.setStatus(3);
            syncStatusStore.setInitialSyncStatus(3);
        }
        else if(info.messageId.equals("Response_Initial_Sync_Logs")) {
            settingsStore.setCallLogInitialSyncStatus(1);
        }
    }

    @Override
    public Command.Duration getDuration() {
        return Duration.LENGTH_SHORT;
    }

    @Override
    public String getName() {
        return "InitialSyncResponseCommand";
    }
}
