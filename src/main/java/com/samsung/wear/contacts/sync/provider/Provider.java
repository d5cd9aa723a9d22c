/*
 * Interface for the contact storage used by sync, covering raw contact batches, the profile,
 * photos and several id lists. Contacts move as RawContactCollection batches for insert, update,
 * delete and lookup, while applyChanges takes a ProfileInfo together with RawContactData rows.
 * Insert and update accept an Android CancellationSignal so a caller can ask a long batch to stop.
 * Other methods read or write the photo status per id, the frequently contacted ids, the requested
 * up-sync ids, the emergency contacts and an int sync status.
 */
package com.samsung.wear.contacts.sync.provider;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.model.ProfileInfo;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.model.RawContactData;

import java.util.ArrayList;

public interface Provider {
    boolean applyChanges(ProfileInfo profileInfo, ArrayList<RawContactData> dataList);
    long getPhotoCompanionId(long id);
    boolean updateFrequentlyContacted(ArrayList<Long> ids);
    int getPhotoStatus(long id);
    RawContactCollection getGearContacts();
    boolean updateEmergencyContacts(ArrayList<Object> emergencyContacts);
    long getProfileCompanionId();
    ArrayList<Long> getFrequentlyContactedIds();
    boolean deleteProfile();
    void removeRequestedUpSyncIds(ArrayList<Long> ids);
    boolean deleteContacts(RawContactCollection contacts);
    void addRequestedUpSyncIds(ArrayList<Long> ids);
    void deleteSyncedContacts();
    void setStatus(int status);
    void markAsSynced(ArrayList<Long> ids);
    boolean insertContacts(RawContactCollection contacts, ArrayList<Long> ids, CancellationSignal signal);
    void saveFrequentlyContactedIds(ArrayList<Long> ids);
    ArrayList<Long> getGearContactIds();
    RawContactCollection findContact(ArrayList<Long> ids);
    ArrayList<Long> getRequestedUpSyncIds();
    boolean updateContacts(RawContactCollection contacts, CancellationSignal signal);
    void setPhotoStatus(long id, int status);
    int getSyncState();
    long getProfileRawContactId();
    int deleteGearContacts();
    boolean updateProfile(RawContactCollection profileContact);
}
