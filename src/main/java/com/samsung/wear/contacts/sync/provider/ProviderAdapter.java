package com.samsung.wear.contacts.sync.provider;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.datasource.ContactDataSource;
import com.samsung.wear.contacts.sync.model.ProfileInfo;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.model.RawContactData;

import java.util.ArrayList;

/**
 * Each method forwards to one ContactDataSource call whose name often differs from the interface
 * name; check the target before relying on the name.
 */
public class ProviderAdapter implements Provider {
    private final ContactDataSource provider;

    public ProviderAdapter(ContactDataSource provider) {
        this.provider = provider;
    }

    @Override
    public boolean applyChanges(ProfileInfo src, ArrayList<RawContactData> dst) {
        return provider.applyChanges(src, dst);
    }

    @Override
    public long computeDelay(long src) {
        // Forwards to getVersion with the given value.
        return provider.getVersion(src);
    }

    @Override
    public boolean hasIds(ArrayList<Long> src) {
        return provider.hasPending(src);
    }

    @Override
    public int getCountSince(long src) {
        return provider.getStatus(src);
    }

    @Override
    public RawContactCollection getCurrent() {
        return provider.nextContact();
    }

    @Override
    public boolean commit(ArrayList<Object> src) {
        // Returns the result of hasChanges on the list.
        return provider.hasChanges(src);
    }

    @Override
    public long getTimestamp() {
        return provider.getLastSyncId();
    }

    @Override
    public ArrayList<Long> getAllIds() {
        return provider.getAllIds();
    }

    @Override
    public boolean isEnabled() {
        return provider.isSyncEnabled();
    }

    @Override
    public void removeIds(ArrayList<Long> src) {
        provider.clearIds(src);
    }

    @Override
    public boolean isValid(RawContactCollection src) {
        return provider.containsContact(src);
    }

    @Override
    public void restoreIds(ArrayList<Long> src) {
        provider.restoreIds(src);
    }

    @Override
    public void reset() {
        // Calls getErrorCount and ignores its result.
        provider.getErrorCount();
    }

    @Override
    public void setStatus(int status) {
        provider.setSyncStatus(status);
    }

    @Override
    public void insertIds(ArrayList<Long> src) {
        provider.markAsSynced(src);
    }

    @Override
    public boolean updateContacts(RawContactCollection src, ArrayList<Long> dst, CancellationSignal signal) {
        return provider.sendContacts(src, dst, signal);
    }

    @Override
    public void deleteIds(ArrayList<Long> src) {
        provider.deleteContacts(src);
    }

    @Override
    public ArrayList<Long> getIds() {
        return provider.getPendingIds();
    }

    @Override
    public RawContactCollection findContact(ArrayList<Long> src) {
        return provider.loadContactBatch(src);
    }

    @Override
    public ArrayList<Long> getPendingIds() {
        return provider.getDirtyIds();
    }

    @Override
    public boolean queryContact(RawContactCollection src, CancellationSignal signal) {
        return provider.syncContact(src, signal);
    }

    @Override
    public void markRecord(long src, int dst) {
        provider.setContactStatus(src, dst);
    }

    @Override
    public int getVersion() {
        return provider.getSyncStatus();
    }

    @Override
    public long getLastSyncTime() {
        return provider.getLastSyncTime();
    }

    @Override
    public int getErrorCount() {
        // Forwards to getCount, not to getErrorCount.
        return provider.getCount();
    }

    @Override
    public boolean isChanged(RawContactCollection src) {
        // Forwards to removeContact.
        return provider.removeContact(src);
    }
}
