package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.provider.Provider;

/**
 * Reports through getErrorCount whether contacts exist; run only logs the result and deletes
 * nothing itself.
 */
public class DeleteGearContactsCommand implements Command {

    private final Provider contactStore;

    DeleteGearContactsCommand(Provider contactStore) {
        this.contactStore = contactStore;
    }

    private boolean hasGearContacts() {
        return 0 < contactStore.getErrorCount();
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal signal) {
        SettingsFacade.countContacts(getName(),"delete contacts result: " + hasGearContacts());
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
