/*
 * Contract for contact storage during sync. It covers batch insert, update and delete of
 * RawContactCollection data, profile reads and updates, per-contact photo status and companion
 * ids, and frequently contacted and emergency contact updates. It also holds sync status and a set
 * of ids requested for up-sync that can be added to, read and removed. insertContacts and
 * updateContacts take a CancellationSignal from the caller for long writes.
 */
package com.samsung.wear.contacts.sync.datasource;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.model.ProfileInfo;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.model.RawContactData;

import java.util.ArrayList;

public interface ContactDataSource {
    void setSyncStatus(int status);

    void markAsSynced(ArrayList<Long> ids);

    boolean insertContacts(RawContactCollection contactCollection, ArrayList<Long> ids, CancellationSignal cancelSignal);

    void saveFrequentlyContactedIds(ArrayList<Long> ids);

    ArrayList<Long> getGearContactIds();

    RawContactCollection loadContactBatch(ArrayList<Long> ids);

    ArrayList<Long> getRequestedUpSyncIds();

    boolean updateContacts(RawContactCollection contact, CancellationSignal cancelSignal);

    void setPhotoStatus(long id, int status);

    int getSyncStatus();

    long getProfileRawContactId();

    int deleteGearContacts();

    boolean updateProfile(RawContactCollection contact);

    boolean applyChanges(ProfileInfo profile, ArrayList<RawContactData> dataList);

    long getPhotoCompanionId(long id);

    boolean updateFrequentlyContacted(ArrayList<Long> ids);

    int getPhotoStatus(long id);

    RawContactCollection getGearContacts();

    ArrayList<Long> getFrequentlyContactedIds();

    boolean deleteProfile();

    boolean updateEmergencyContacts(ArrayList<Object> emergencyContacts);

    void addRequestedUpSyncIds(ArrayList<Long> ids);

    boolean deleteContacts(RawContactCollection contact);

    void removeRequestedUpSyncIds(ArrayList<Long> ids);

    int deleteSyncedContacts();

    long getProfileCompanionId();
}
