/*
 * Applies a contact sync file from the phone to the contact store. The file at request.filePath is
 * read and parsed into inserts, updates and deletes, which are applied in that order. The
 * frequently contacted list is refreshed between the updates and the deletes. The cancellation
 * signal is checked after each of the first three steps and ends the run early, and the sync state
 * can be moved to 4 after the inserts.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.samsung.wear.contacts.sync.calllog2.FileUtils;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.model.ContactChanges;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.provider.Provider;
import com.samsung.wear.contacts.sync.reporting.Reporter;

import java.util.ArrayList;

public class ContactSyncCommand implements Command {
    private final Reporter syncStateStore;
    private final CommandData request;
    private final Provider contactStore;

    public ContactSyncCommand(CommandData request, Provider contactStore, Reporter syncStateStore) {
        this.request = request;
        this.contactStore = contactStore;
        this.syncStateStore = syncStateStore;
    }

    private void runSync(CancellationSignal signal) {
        SettingsFacade.debug(getName(), "start sync contacts");

        String jsonString = FileUtils.readEncodedFile(request.filePath);
        SettingsFacade.infoIfSecLevel(getName(), "json data" + jsonString);

        ContactChanges changes = parseSyncData(jsonString);
        if (null == changes) {
            SettingsFacade.error(getName(), "invalid json data!");
            return;
        }

        ArrayList<Long> added = new ArrayList<>();
        RawContactCollection insert = changes.getInsert();
        boolean result = contactStore.insertContacts(insert, added, signal);
        SettingsFacade.debug(getName(),"insertContacts result: " + result);

        // A null signal means the run cannot be cancelled.
        if (null != signal && signal.isCanceled()) {
            SettingsFacade.info(getName(),"operation is canceled");
            return;
        }

        // mark the sync state as finished once all inserts succeeded
        if (result) {
            updateSyncState();
        }

        RawContactCollection update = changes.getUpdate();
        // The non-short-circuit &= still runs updateContacts after a failed insert, but one
        // failure keeps result false for the rest of the run.
        result &= contactStore.updateContacts(update, signal);
        SettingsFacade.debug(getName(),"updateContacts result: " + result);

        if (null != signal && signal.isCanceled()) {
            SettingsFacade.info(getName(),"operation is canceled");
            return;
        }

        // The outcome of this step does not feed into result.
        ArrayList<Long> ids = contactStore.getFrequentlyContactedIds();
        contactStore.updateFrequentlyContacted(ids);
        if (null != signal && signal.isCanceled()) {
            return;
        }

        RawContactCollection delete = changes.getDelete();
        result &= contactStore.deleteContacts(delete);
        SettingsFacade.debug(getName(),"deleteContacts result: " + result);

        // delete contact sync file
        if (result) {
            // The sync file is removed only when every phase succeeds, so a failed run keeps it
            // for another attempt.
            result = FileUtils.deleteFile(request.filePath);
            SettingsFacade.debug(getName(), "delete file result: " + result);
        }
    }

    /**
     * Moves the sync state to 4 in both the contact store and the reporter unless it is already 1
     * or 4. For example, state 2 becomes 4, while state 1 stays as it is.
     */
    private void updateSyncState() {
        int version = contactStore.getSyncState();
        if (1 != version &&
                4 != version) {
            contactStore.setStatus(4);
            syncStateStore.setInitialSyncStatus(4);
        }
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal signal) {
        runSync(signal);
    }

    @Override
    public SyncCategory getCategory() {
        return SyncCategory.CONTACTS_SYNC;
    }

    /**
     * Returns null both when Gson throws a JsonParseException, which also covers malformed syntax,
     * and when the input is null or empty, so runSync treats either case as invalid data.
     */
    ContactChanges parseSyncData(String json) {
        ContactChanges changes = null;
        try {
            Gson gson = new Gson();
            changes = gson.fromJson(json, ContactChanges.class);
        } catch (JsonParseException e) {
            SettingsFacade.error(getName(), "gson parsing error! "+ e);
        }
        return changes;
    }

    @Override
    public String getName() {
        return "ContactSyncCommand";
    }
}
