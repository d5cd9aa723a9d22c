/*
 * Parses a pushed feature message with Gson and, on a "success" result, stores the version in
 * VersionInfo and writes each entry's supportLog to the IdStore. It follows the same steps as
 * FeatureUpdateCommand, but it holds no transport and sends nothing back.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.info.VersionInfo;

import java.util.ArrayList;

public class FeatureUpdatePushCommand implements Command {
    /**
     * Mirrors FeatureUpdateResponse field for field, with its own nested entry type.
     */
    public static class FeaturePushResponse {
        @SerializedName("result")
        public String result;

        @SerializedName("version")
        public String version;

        @SerializedName("feature")
        public ArrayList<FeaturePushEntry> features;
    }

    public static class FeaturePushEntry {
        @SerializedName("supportLog")
        public boolean supportLog;
    }

    private final CommandData payload;
    private final IdStore settingsStore;

    public FeatureUpdatePushCommand(CommandData payload, IdStore settingsStore) {
        this.payload = payload;
        this.settingsStore = settingsStore;
    }

    private void handleFeaturePush(String message) {
        SettingsFacade.debug(getName(), "update feature");
        FeaturePushResponse response = new Gson().fromJson(message, FeaturePushResponse.class);

        // An exact match is required; on any other result neither the version nor the support flag
        // is touched.
        if (response.result.compareTo("success") != 0) {
            SettingsFacade.info(getName(),"get feature response message result failed");
            return;
        }

        VersionInfo.getInstance().setValue(response.version);

        // Every entry writes the same setting, so the last entry wins. An empty list stores the
        // version but leaves the flag as it was.
        for (FeaturePushEntry entry : response.features) {
            settingsStore.setMessageCallLogSupportStatus(entry.supportLog);
        }
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        // Bytes are decoded with the platform default charset before parsing.
        handleFeaturePush(new String(payload.message));
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_SHORT;
    }

    @Override
    public String getName() {
        return "FeatureUpdatePushCommand";
    }
}
