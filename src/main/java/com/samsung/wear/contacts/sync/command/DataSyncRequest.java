/*
 * Sends the opening requests of a sync session to the phone in a fixed order: feature negotiation,
 * then call logs, then contacts. On a fresh start (resume false) it sends the feature and
 * activate-sync requests. On resume it sends the feature request only when preferences report a
 * changed spec version or a required call log sync. The call log id and message-log requests go
 * out only on a fresh start and only when the call log initial sync status is not 0. Which contact
 * request is sent depends on the stored contact sync state.
 */
package com.samsung.wear.contacts.sync.command;

import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.calllog2.SyncPrefs;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.info.VersionInfo;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.provider.Provider;
import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.io.File;

public class DataSyncRequest {

    private final Transport messageSender;
    private final Provider contactStore;
    private final IdStore callLogStore;

    DataSyncRequest(Transport messageSender, Provider contactStore, IdStore callLogStore) {
        this.messageSender = messageSender;
        this.contactStore = contactStore;
        this.callLogStore = callLogStore;
    }

    /**
     * Empties the upload directory that ConfirmCallLogDataIntegrityCommand writes its delete files
     * to. A missing directory or a null listing returns quietly, and each entry that cannot be
     * deleted, such as a non-empty subdirectory, logs an error.
     */
    void deleteUploadFiles() {
        String path = AppContextHolder.getContext().getFilesDir().getAbsolutePath();
        File folder = new File(path + "/upload/" );
        if (!folder.exists() || folder.listFiles() == null) {
            return;
        }
        for (File file : folder.listFiles())
            if (!file.delete() )
                SettingsFacade.error("DataSyncRequest", "delete failed");
    }

    void requestSyncData(boolean resume) {
        if (!resume) { // at sync started
            // get feature
            Message featureMsg = new Message("contacts-getfeature-req", 1L, SyncScope.ALL);
            featureMsg.setVersion(VersionInfo.getInstance().getVersion());
            featureMsg.addMsgMaxFeature(200L);
            featureMsg.addCallMaxFeature(200L);
            messageSender.sendBlocking(featureMsg);

            boolean isActivate = isActivateSyncEnabled();
            Message msg = new Message("logs-activatesync-req", 1L, SyncScope.ALL);
            // isActivateSyncEnabled returns true, so the value sent is "true".
            msg.setValue(String.valueOf(isActivate));
            messageSender.sendBlocking(msg);
        } else {
            // at sync resumed
            // get feature
            if (SyncPrefs.INSTANCE.isSpecVersionChanged() || SyncPrefs.INSTANCE.isCallLogSyncRequired()) {
                SyncPrefs.INSTANCE.setConsumerSpecVersion(VersionInfo.getInstance().getVersion());
                SyncPrefs.INSTANCE.setCallLogSyncSize(200L);
                Message featureMsg = new Message("contacts-getfeature-req", 1L, SyncScope.ALL);
                featureMsg.setVersion(VersionInfo.getInstance().getVersion());
                featureMsg.addMsgMaxFeature(200L);
                featureMsg.addCallMaxFeature(200L);
                messageSender.sendBlocking(featureMsg);
            }
        }

        // get call logs
        if (0 == callLogStore.getCallLogInitialSyncStatus()) {
            Message logRequest = new Message("crypt_Initial_Sync_Logs", 1L, SyncScope.ALL);
            messageSender.sendBlocking(logRequest);
        } else {
            // delete all upload files
            deleteUploadFiles();

            // logs
            if (!resume) {
                Message idRequest = new Message("crypt_Request_get_all_log_ids", 1L, SyncScope.ALL);
                // The call log sync status becomes 1 only when the blocking send reports success.
                if (messageSender.sendBlocking(idRequest)) {
                    callLogStore.setCallLogSyncStatus(1);
                }
                // message logs
                if (isMessageLogsEnabled()) {
                    Message msg = new Message("contacts-getmessagelogssetting-req", 1L, SyncScope.ALL);
                    messageSender.sendBlocking(msg);
                }
            }
        }

        // get contacts
        if (3 > contactStore.getSyncState()) {
            Message contactRequest = new Message("crypt_Request_Initial_Sync_Contact", 1L, SyncScope.BT);
            messageSender.sendBlocking(contactRequest);


            Message emergencyRequest = new Message("crypt_Request_Sync_Emergency_Contact", 1L, SyncScope.BT);
            messageSender.sendAsync(emergencyRequest);

            // The state is stored through SyncPrefs as the write-log initial sync state, not in
            // the contact store.
            setSyncState(2/*INITIAL_SYNC_START_STATE*/);
        } else if (!resume) {
            Message contactRequest = new Message("crypt_Request_Resume_Sync_Contact", 1L, SyncScope.BT);
            messageSender.sendAsync(contactRequest);
        }
    }

    void setSyncState(int state) {
        SyncPrefs.INSTANCE.setWriteLogInitialSyncState(state);
    }

    private boolean isActivateSyncEnabled() {
        return true;
    }

    private boolean isMessageLogsEnabled() {
        return true;
    }
}
