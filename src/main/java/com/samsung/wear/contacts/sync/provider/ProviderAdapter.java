/*
 * Serves the Provider interface while all the work happens in one ContactDataSource, held for the
 * object's lifetime. No calls are combined, reordered or retried, and the adapter keeps no state
 * besides that reference. Each Provider method therefore has the same effect and result as its
 * data source counterpart.
 */
package com.samsung.wear.contacts.sync.provider;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.datasource.ContactDataSource;
import com.samsung.wear.contacts.sync.model.ProfileInfo;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.model.RawContactData;

import java.util.ArrayList;

/**
 * Each method forwards to the ContactDataSource call of the same name, except findContact, setStatus
 * and getSyncState (loadContactBatch, setSyncStatus and getSyncStatus).
 */
public class ProviderAdapter implements Provider {
    /**
     * Final and set only by the constructor; a null value makes every method throw
     * NullPointerException when called.
     */
    private final ContactDataSource provider;

    /**
     * The argument is not checked; ProviderFactory passes one built by ContactDataSourceFactory.
     */
    public ProviderAdapter(ContactDataSource provider) {
        this.provider = provider;
    }

    @Override
    public boolean applyChanges(ProfileInfo profileInfo, ArrayList<RawContactData> dataList) {
        // Both arguments go on in one call, and the boolean result comes back unchanged.
        return provider.applyChanges(profileInfo, dataList);
    }

    @Override
    public long getPhotoCompanionId(long id) {
        return provider.getPhotoCompanionId(id);
    }

    @Override
    public boolean updateFrequentlyContacted(ArrayList<Long> ids) {
        return provider.updateFrequentlyContacted(ids);
    }

    @Override
    public int getPhotoStatus(long id) {
        return provider.getPhotoStatus(id);
    }

    @Override
    public RawContactCollection getGearContacts() {
        return provider.getGearContacts();
    }

    @Override
    public boolean updateEmergencyContacts(ArrayList<Object> emergencyContacts) {
        return provider.updateEmergencyContacts(emergencyContacts);
    }

    @Override
    public long getProfileCompanionId() {
        return provider.getProfileCompanionId();
    }

    @Override
    public ArrayList<Long> getFrequentlyContactedIds() {
        return provider.getFrequentlyContactedIds();
    }

    @Override
    public boolean deleteProfile() {
        return provider.deleteProfile();
    }

    @Override
    public void removeRequestedUpSyncIds(ArrayList<Long> ids) {
        provider.removeRequestedUpSyncIds(ids);
    }

    @Override
    public boolean deleteContacts(RawContactCollection contacts) {
        return provider.deleteContacts(contacts);
    }

    @Override
    public void addRequestedUpSyncIds(ArrayList<Long> ids) {
        provider.addRequestedUpSyncIds(ids);
    }

    @Override
    public void deleteSyncedContacts() {
        // The number of deleted contacts is dropped.
        provider.deleteSyncedContacts();
    }

    @Override
    public void setStatus(int status) {
        provider.setSyncStatus(status);
    }

    @Override
    public void markAsSynced(ArrayList<Long> ids) {
        provider.markAsSynced(ids);
    }

    /**
     * The cancellation signal is passed on as is; whether and how often it is checked during the
     * insert is up to the data source.
     */
    @Override
    public boolean insertContacts(RawContactCollection contacts, ArrayList<Long> ids, CancellationSignal signal) {
        return provider.insertContacts(contacts, ids, signal);
    }

    @Override
    public void saveFrequentlyContactedIds(ArrayList<Long> ids) {
        provider.saveFrequentlyContactedIds(ids);
    }

    @Override
    public ArrayList<Long> getGearContactIds() {
        return provider.getGearContactIds();
    }

    /**
     * The id list goes to loadContactBatch unchanged, and its collection is returned without
     * filtering, so ids that have no stored contact are handled by the data source.
     */
    @Override
    public RawContactCollection findContact(ArrayList<Long> ids) {
        return provider.loadContactBatch(ids);
    }

    @Override
    public ArrayList<Long> getRequestedUpSyncIds() {
        return provider.getRequestedUpSyncIds();
    }

    /**
     * As with insertContacts, cancellation is left to the data source.
     */
    @Override
    public boolean updateContacts(RawContactCollection contacts, CancellationSignal signal) {
        return provider.updateContacts(contacts, signal);
    }

    @Override
    public void setPhotoStatus(long id, int status) {
        provider.setPhotoStatus(id, status);
    }

    @Override
    public int getSyncState() {
        return provider.getSyncStatus();
    }

    @Override
    public long getProfileRawContactId() {
        return provider.getProfileRawContactId();
    }

    /**
     * Unlike deleteSyncedContacts, the data source's int result reaches the caller.
     */
    @Override
    public int deleteGearContacts() {
        return provider.deleteGearContacts();
    }

    @Override
    public boolean updateProfile(RawContactCollection profileContact) {
        return provider.updateProfile(profileContact);
    }
}
