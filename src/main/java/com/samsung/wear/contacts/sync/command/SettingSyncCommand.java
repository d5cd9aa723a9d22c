/*
 * Decodes a settings notice from the command's message bytes and stores in the reporter the one
 * setting that its msgId names. Four ids are handled: sort order, display order,
 * show-frequently-contacted and the pair of SIM IMSIs. Any other id is ignored without logging.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.reporting.Reporter;

public class SettingSyncCommand implements Command {

    private final CommandData syncData;
    private final Reporter settingsRepository;

    public SettingSyncCommand(CommandData syncData, final Reporter settingsRepository) {
        this.syncData = syncData;
        this.settingsRepository = settingsRepository;
    }

    @Override
    public String getName() {
        return "SettingSyncCommand";
    }

    @Override
    public void run(final CancellationSignal cancellationSignal) {
        Gson gson = new Gson();
        // The bytes are decoded with the platform default charset. A null message, or JSON without
        // msgId, makes this method throw instead of returning.
        String msg = new String(syncData.message);
        SettingMessage settingMessage = gson.fromJson(msg, SettingMessage.class);
        if (settingMessage.msgId.compareTo("contacts-sortorderchanged-ind") == 0) {
            settingsRepository.setSortOrder(settingMessage.sortOrder);
        } else if (settingMessage.msgId.compareTo("contacts-displayorderchanged-ind") == 0) {
            settingsRepository.setDisplayOrder(settingMessage.displayOrder);
        } else if (settingMessage.msgId.compareTo("contacts-showfrequentlycontactedchanged-ind") == 0) {
            settingsRepository.setShowFrequentlyContacted(settingMessage.showFrequentlyContacted);
        } else if (settingMessage.msgId.compareTo("contacts-sim-imsi-changed-ind") == 0) {
            settingsRepository.setSimImsis(settingMessage.sim1, settingMessage.sim2);
        }
    }

    @Override
    public SyncCategory getCategory() {
        return SyncCategory.OTHERS;
    }

    /**
     * One flat shape serves every setting notice, and only the field that matches msgId is read.
     * An int key missing from the JSON keeps the value 0, while a missing SIM key stays null.
     */
    public static class SettingMessage {
        @SerializedName("msgId")
        public String msgId;
        @SerializedName("sortOrder")
        public int sortOrder;
        @SerializedName("displayOrder")
        public int displayOrder;
        @SerializedName("showFrequentlyContacted")
        public int showFrequentlyContacted;
        @SerializedName("sim1")
        public String sim1;
        @SerializedName("sim2")
        public String sim2;
    }
}
