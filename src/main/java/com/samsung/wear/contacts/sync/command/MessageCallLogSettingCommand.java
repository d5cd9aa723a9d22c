/*
 * Applies the show-message-logs setting carried by an incoming JSON message. A
 * contacts-showmessagelogs-req takes the flag from value, and a contacts-getmessagelogssetting-rsp
 * takes it from result. The parsed boolean is stored through Reporter.setShowMessageLogs, and any
 * other msgId changes nothing.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.reporting.Reporter;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;

public class MessageCallLogSettingCommand implements Command {
    private final CommandData event;
    private final Reporter settingsRepository;

    public static class MessageCallLogSettingPayload {
        @com.google.gson.annotations.SerializedName("msgId")
        public String msgId;
        @com.google.gson.annotations.SerializedName("requestId")
        public long requestId;
        @com.google.gson.annotations.SerializedName("value")
        public String value;
        @com.google.gson.annotations.SerializedName("result")
        public String result;
    }

    /**
     * The constructor is package-private, so instances are created only within this package.
     */
    MessageCallLogSettingCommand(CommandData event, Reporter reporter) {
        this.event = event;
        this.settingsRepository = reporter;
    }

    @Override
    public Command.Duration getDuration() {
        return Command.Duration.LENGTH_SHORT;
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        MessageCallLogSettingPayload payload = new com.google.gson.Gson().fromJson(new String(this.event.message), MessageCallLogSettingPayload.class);
        String str = payload.msgId;
        // msgId must be present in the JSON, since equals is called on it directly.
        if (str.equals("contacts-showmessagelogs-req")) {
            // Boolean.parseBoolean gives true only for "true" in any case; "yes", "1" or a missing
            // value give false and turn the setting off.
            applySupportSetting(Boolean.parseBoolean(payload.value));
        } else if (str.equals("contacts-getmessagelogssetting-rsp")) {
            applySupportSetting(Boolean.parseBoolean(payload.result));
        }
    }

    private void applySupportSetting(boolean supported) {
        SettingsFacade.debug("MessageCallLogSettingCommand", "support: " + supported);
        settingsRepository.setShowMessageLogs(supported);
    }

    @Override
    public Command.SyncCategory getCategory() {
        return Command.SyncCategory.OTHERS;
    }

    @Override
    public String getName() {
        return "MessageCallLogSettingCommand";
    }
}
