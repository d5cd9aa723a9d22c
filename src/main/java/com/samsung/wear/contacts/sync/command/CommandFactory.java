/*
 * Turns one incoming CommandData into the Command that handles it, or null when nothing matches.
 * The first non-null source decides the route, checked in this order: a received file path, a
 * message payload, an intent action, then an internal command name. Once an earlier source is set,
 * the later ones are never looked at. Each returned command gets its providers, transports, id
 * stores and reporters from the factories on every call, so this class itself keeps no state
 * between created commands.
 */
package com.samsung.wear.contacts.sync.command;

import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.FileUtils;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.ids.IdStoreFactory;
import com.samsung.wear.contacts.sync.message.TransportFactory;
import com.samsung.wear.contacts.sync.provider.ProviderFactory;
import com.samsung.wear.contacts.sync.reporting.ReporterFactory;
import com.samsung.wear.contacts.sync.enums.SyncDataType;

public class CommandFactory {

    /**
     * Callers must accept null. It comes back for a file category without a case, message text
     * that no branch matches, an unknown msgId, intent action or command name, and the three JSON
     * ids that only log and break. It also comes back when all four sources are null.
     */
    public static Command create(CommandData data) {
        if (data.filePath != null) {
            // The file's category comes from FileUtils, using the app context, rather than from
            // the path text here. A category without a case leaves the switch and ends at the
            // final return null.
            SyncDataType type = FileUtils.classifyFile(AppContextHolder.getContext(), data.filePath);
            switch (type) {
                case CONTACTS:
                    return new ContactSyncCommand(data, ProviderFactory.create(), ReporterFactory.create());
                case EMERGENCY:
                    return new EmergencyContactSyncCommand(data, ProviderFactory.create(), TransportFactory.create());
                case PROFILE:
                    return new ProfileSyncCommand(data, ProviderFactory.create());
                case LOGS:
                    return new CallLogSyncCommand(data, IdStoreFactory.create(), TransportFactory.create());
            }
        } else if (data.message != null) {
            // The payload text is matched in a fixed order: the "key :" prefix first, then any
            // text containing "msgId" is parsed as JSON, then "favorites" anywhere, then the
            // remaining fixed prefixes. Because the contains tests come before the later
            // startsWith tests, a payload holding "msgId" or "favorites" anywhere is routed there
            // even if it begins with one of the later prefixes.
            String messageData = new String(data.message);
            if (messageData.startsWith("key :")) {
                return new EncryptionKeyUpdateCommand(data, TransportFactory.create(), ProviderFactory.create(), IdStoreFactory.create());
            } else if (messageData.contains("msgId")) {
                // JSON messages are dispatched by their msgId
                MessageHeader header = new com.google.gson.Gson().fromJson(messageData, MessageHeader.class);
                SettingsFacade.debug("CommandFactory", header.messageId);
                // Only msgId is used for routing. Several ids share one command; for example, both
                // initial sync responses go to InitialSyncResponseCommand.
                switch (header.messageId) {
                    case "Push_Update_Key":
                        return new EncryptionKeyPushCommand(data, TransportFactory.create(), ProviderFactory.create(), IdStoreFactory.create());
                    case "Response_Initial_Sync_Contact":
                    case "Response_Initial_Sync_Logs":
                        return new InitialSyncResponseCommand(data, ProviderFactory.create(), IdStoreFactory.create(), ReporterFactory.create());
                    case "Response_Initial_Sync_Required_Contact":
                        SettingsFacade.debug("CommandFactory", "initial sync required");
                        // Unlike the other initial sync responses, this command is built without
                        // the CommandData, so nothing from the message reaches it.
                        return new InitialSyncRequiredCommand(TransportFactory.create(), ProviderFactory.create(), IdStoreFactory.create(), ReporterFactory.create());
                    case "Response_Sync_Emergency_Contact":
                        SettingsFacade.debug("CommandFactory", "response emergency contacts");
                        // Break leaves the switch without a command, so the method returns null
                        // and this response is only logged here; the same holds for the two other
                        // cases that break.
                        break;
                    case "contacts-myprofilechanged-ind":
                    case "contacts-myprofiledeleted-ind":
                        SettingsFacade.debug("CommandFactory", "profile indicator");
                        return new ProfileSyncCommand(data, ProviderFactory.create());
                    case "contacts-getfeature-rsp":
                        SettingsFacade.debug("CommandFactory", "get feature rsp");
                        return new FeatureUpdateCommand(data, IdStoreFactory.create(), TransportFactory.create());
                    case "contacts-getfeature-push":
                        SettingsFacade.debug("CommandFactory", "get feature push");
                        return new FeatureUpdatePushCommand(data, IdStoreFactory.create());
                    case "logs-activatesync-rsp":
                        SettingsFacade.debug("CommandFactory", "response logs active sync");
                        break;
                    case "contacts-showmessagelogs-req":
                    case "contacts-getmessagelogssetting-rsp":
                        return new MessageCallLogSettingCommand(data, ReporterFactory.create());
                    case "logs-notification-data-changed-ind":
                        return new CallLogNotificationUpdateCommand(data, IdStoreFactory.create());
                    case "logs-notification-all-cleared-ind":
                        return new CallLogNotificationClearAllCommand(IdStoreFactory.create());
                    case "contacts-deletegearcontacts-req":
                    case "contacts-deletegearcontactsonoobe-ind":
                        return new DeleteGearContactsCommand(ProviderFactory.create());
                    case "contacts-addcontactsonoobeready-ind":
                    case "contacts-addcontactsonoobe-rsp":
                    case "contacts-getgearcontacts-req":
                        // The two addcontactsonoobe ids and the getgearcontacts request all
                        // produce the same GetGearContactsCommand from the same data.
                        return new GetGearContactsCommand(data, TransportFactory.create(), ProviderFactory.create());
                    case "contacts-addcontacts-rsp":
                        return new ContactUpSyncCommand(data, ProviderFactory.create(), TransportFactory.create());
                    case "contacts-sortorderchanged-ind":
                    case "contacts-displayorderchanged-ind":
                    case "contacts-showfrequentlycontactedchanged-ind":
                    case "contacts-sim-imsi-changed-ind":
                        // These four change indicators share one SettingSyncCommand, which
                        // receives the data and so the msgId.
                        return new SettingSyncCommand(data, ReporterFactory.create());
                    case "contacts-getcryptkey-rsp":
                        SettingsFacade.debug("CommandFactory", "response get crypt key");
                        break;
                    case "contacts-getmyprofilephoto-rsp":
                        return new ProfileHighResPhotoSyncCommand(data, TransportFactory.create(), ProviderFactory.create());
                    case "contacts-frequently-contacted-list-changed-ind":
                        return new FrequentlyContactedSyncCommand(data, ProviderFactory.create());
                    case "contacts-getphoto-rsp":
                        return new ContactHighResPhotoSyncCommand(data, TransportFactory.create(), ProviderFactory.create());
                }
            } else if (messageData.contains("favorites")) {
                // This is matched by substring, not prefix, so "favorites" anywhere in text that
                // is neither a key message nor JSON with msgId selects this command.
                return new FavoritesSyncCommand(data, ProviderFactory.create());
            } else if (messageData.startsWith("calllog-markasread-req")) {
                // This command is built with no arguments, so nothing from the request is passed
                // on.
                return new CallLogTypeUpdateCommand();
            } else if (messageData.startsWith("Response_get_all_log_ids:")) {
                return new ConfirmCallLogCommand(data, IdStoreFactory.create(), TransportFactory.create());
            } else if (messageData.startsWith("Push_get_all_log_ids:")) {
                return new ConfirmCallLogDataIntegrityCommand(data, IdStoreFactory.create(), TransportFactory.create());
            } else if (messageData.startsWith("Indicator_Emergency_Contact_Changed")) {
                return new EmergencyContactSyncCommand(data, ProviderFactory.create(), TransportFactory.create());
            } else if (messageData.startsWith("calllog-markasread-rsp")) {
                // The mark-as-read response reuses the command built for the JSON
                // notification-data-changed indicator.
                return new CallLogNotificationUpdateCommand(data, IdStoreFactory.create());
            }
        } else if (data.intentAction != null) {
            // Actions are compared exactly. The two high-res photo actions and the watch contact
            // action reach the same command classes as the matching JSON message ids.
            switch (data.intentAction) {
                case "com.samsung.wear.contacts.sync.SYNC_HIGH_RES_PHOTO":
                    SettingsFacade.debug("CommandFactory", "hd image sync");
                    return new ContactHighResPhotoSyncCommand(data, TransportFactory.create(), ProviderFactory.create());
                case "com.samsung.wear.contacts.sync.SYNC_PROFILE_HIGH_RES_PHOTO":
                    SettingsFacade.debug("CommandFactory", "hd profile image sync");
                    return new ProfileHighResPhotoSyncCommand(data, TransportFactory.create(), ProviderFactory.create());
                case "com.samsung.wear.contacts.sync.SYNC_WATCH_CONTACT":
                    SettingsFacade.debug("CommandFactory", "watch contact sync");
                    return new ContactUpSyncCommand(data, ProviderFactory.create(), TransportFactory.create());
                case "com.samsung.wear.contacts.sync.LAUNCH_CALLLOG":
                    SettingsFacade.debug("CommandFactory", "launch calllog app");
                    return new LaunchCallLogAppCommand(TransportFactory.create());
                case "com.samsung.wear.contacts.sync.READ_CALLLOG":
                    SettingsFacade.debug("CommandFactory", "read calllog app");
                    return new CallLogReadCommand(data, TransportFactory.create());
            }
        } else if (data.internalCommand != null) {
            // "upsync_contact" and "sync_request_key" build the same command types as the watch
            // contact intent and the "key :" message.
            switch (data.internalCommand) {
                case "upsync_contact":
                    return new ContactUpSyncCommand(data, ProviderFactory.create(), TransportFactory.create());
                case "sync_request_key":
                    return new EncryptionKeyUpdateCommand(data, TransportFactory.create(), ProviderFactory.create(), IdStoreFactory.create());
                case "call_log_changed":
                    return new CallLogChangedCommand(data, IdStoreFactory.create(), TransportFactory.create());
            }
        }
        return null;
    }

    /**
     * Only the routing fields are declared, and Gson skips other JSON keys. A missing requestId
     * stays 0 because it is a primitive long.
     */
    private static class MessageHeader {

        @com.google.gson.annotations.SerializedName("msgId")
        public String messageId;

        @com.google.gson.annotations.SerializedName("requestId")
        public long requestId;
    }
}
