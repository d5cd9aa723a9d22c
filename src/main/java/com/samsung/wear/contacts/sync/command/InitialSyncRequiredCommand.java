/*
 * Resets local state for a fresh initial sync. run sets status 1 on both the contact provider and
 * the reporter, deletes every entry directly under the app's files directory, deletes synced
 * contacts and all call logs, and finally requests a data sync through the DataSyncRequest created
 * in the constructor. The steps run in this fixed order on the calling thread, and the
 * cancellation signal is ignored.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.provider.Provider;
import com.samsung.wear.contacts.sync.reporting.Reporter;

import java.io.File;

public class InitialSyncRequiredCommand implements Command {
    /**
     * Built once in the constructor from the same provider and settings store, so the final sync
     * request goes through the stores that run has just cleared.
     */
    private final DataSyncRequest runner;
    private final Provider contactsStore;
    private final IdStore settingsStore;
    private final Reporter syncStatusStore;

    public InitialSyncRequiredCommand(Transport sender, Provider contactsStore, IdStore settingsStore, Reporter syncStatusStore) {
        this.contactsStore = contactsStore;
        this.settingsStore = settingsStore;
        this.syncStatusStore = syncStatusStore;
        runner = new DataSyncRequest(sender, this.contactsStore, settingsStore);
    }

    private void clearCachedFiles(){
        // Only the top level is listed: File.delete returns false for a non-empty subdirectory,
        // which is logged and skipped, so nested content can remain.
        File cacheDataDir = new File(AppContextHolder.getContext().getFilesDir().getAbsolutePath());
        if (cacheDataDir.isDirectory()) {
            String[] children = cacheDataDir.list();
            // list() returns null on an I/O error; in that case nothing is deleted and nothing is
            // logged.
            if (children != null) {
                for (String child : children) {
                    if(!(new File(cacheDataDir, child).delete())) {
                        SettingsFacade.debug(getName(),"File deleting error, filepath : " + child);
                    }
                }
            }
        }
        else
        {
            SettingsFacade.debug(getName(),"FilePath error : " + AppContextHolder.getContext().getFilesDir().getAbsolutePath());
        }
    }

    private void resetContacts() {
        contactsStore.deleteSyncedContacts();
    }

    private void resetSettings() {
        settingsStore.deleteAllCallLogs();
    }

    private void initializeSyncState() {
        // Status 1 is set on both stores before any data is removed; InitialSyncResponseCommand
        // sets both to 3 when the contact response arrives.
        contactsStore.setStatus(1);
        syncStatusStore.setInitialSyncStatus(1);
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        SettingsFacade.debug(getName(),"InitialSyncRequiredCommand is received");
        initializeSyncState();
        clearCachedFiles();
        resetContacts();
        resetSettings();

        // Requested last, after contacts and call logs are gone; it passes false, as
        // EncryptionKeyUpdateCommand does.
        runner.requestSyncData(false);
    }

    @Override
    public Command.Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public String getName() {
        return "InitialSyncRequiredCommand";
    }


}
