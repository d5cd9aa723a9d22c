/*
 * A one-step command: run deletes through the contact store and logs the outcome, and the command
 * reports itself under the CONTACTS_SYNC category.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.provider.Provider;

/**
 * Deletes the contacts made on the watch; run logs whether any were deleted.
 */
public class DeleteGearContactsCommand implements Command {

    private final Provider contactStore;

    DeleteGearContactsCommand(Provider contactStore) {
        this.contactStore = contactStore;
    }

    private boolean deleteGearContacts() {
        // The store's return value is read as a count: the result is true only when it is above
        // zero, so a zero or negative return logs false.
        return 0 < contactStore.deleteGearContacts();
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal signal) {
        SettingsFacade.debug(getName(),"delete contacts result: " + deleteGearContacts());
    }

    @Override
    public SyncCategory getCategory() {
        return SyncCategory.CONTACTS_SYNC;
    }

    @Override
    public String getName() {
        return "DeleteGearContactsCommand";
    }

}
