/*
 * Applies a feature-list response. The message bytes are parsed into FeatureUpdateResponse. Only
 * when result is exactly "success" is the version stored in the VersionInfo singleton and each
 * feature entry written to the IdStore's message call-log support flag. For every entry whose
 * supportLog is true, a message-logs-settings request is also sent asynchronously to all scopes.
 * FeatureUpdatePushCommand stores the same fields but sends nothing.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.info.VersionInfo;
import com.samsung.wear.contacts.sync.enums.SyncScope;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;

import java.util.ArrayList;

public class FeatureUpdateCommand implements Command {
    /**
     * Gson target; on the wire the fields are named result, version and feature, the last being a
     * list of entries.
     */
    public static class FeatureUpdateResponse {
        @SerializedName("result")
        public String result;

        @SerializedName("version")
        public String version;

        @SerializedName("feature")
        public ArrayList<FeatureEntry> features;
    }

    public static class FeatureEntry {
        @SerializedName("supportLog")
        public boolean supportLog;
    }

    private final CommandData payload;
    private final IdStore settingsStore;
    private final Transport sender;

    public FeatureUpdateCommand(CommandData payload, IdStore settingsStore, Transport sender) {
        this.payload = payload;
        this.settingsStore = settingsStore;
        this.sender = sender;
    }

    private void handleFeatureUpdate(String message) {
        SettingsFacade.debug(getName(), "update feature");
        FeatureUpdateResponse response = new Gson().fromJson(message, FeatureUpdateResponse.class);

        // Any other value, including one that differs only in case, logs and returns before the
        // version or the flag changes.
        if (response.result.compareTo("success") != 0) {
            SettingsFacade.info(getName(),"get feature response message result failed");
            return;
        }
        VersionInfo.getInstance().setValue(response.version);

        // Each entry overwrites the same setting, so the last entry's supportLog is what remains.
        // For example, entries [true, false] send one request but leave the flag false.
        for (FeatureEntry entry : response.features) {
            settingsStore.setMessageCallLogSupportStatus(entry.supportLog);
            if (entry.supportLog) {
                Message request = new Message("contacts-getmessagelogssetting-req", 1, SyncScope.ALL);
                sender.sendAsync(request);
            }
        }
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        handleFeatureUpdate(new String(payload.message));
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_SHORT;
    }

    @Override
    public String getName() {
        return "FeatureUpdateCommand";
    }
}
