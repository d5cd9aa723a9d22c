package com.samsung.wear.contacts.sync.datasource;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.model.ProfileInfo;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.model.RawContactData;

import java.util.ArrayList;

/**
 * Contact persistence operations used by the sync flow.
 */
public interface ContactDataSource {
    void setSyncStatus(int status);

    void markAsSynced(ArrayList<Long> ids);

    boolean sendContacts(RawContactCollection contactCollection, ArrayList<Long> ids, CancellationSignal cancelSignal);

    void deleteContacts(ArrayList<Long> ids);

    ArrayList<Long> getPendingIds();

    RawContactCollection loadContactBatch(ArrayList<Long> ids);

    ArrayList<Long> getDirtyIds();

    boolean syncContact(RawContactCollection contact, CancellationSignal cancelSignal);

    void setContactStatus(long id, int status);

    int getSyncStatus();

    long getLastSyncTime();

    int getCount();

    boolean removeContact(RawContactCollection contact);

    boolean applyChanges(ProfileInfo profile, ArrayList<RawContactData> dataList);

    long getVersion(long id);

    boolean hasPending(ArrayList<Long> ids);

    int getStatus(long id);

    RawContactCollection nextContact();

    ArrayList<Long> getAllIds();

    boolean isSyncEnabled();

    boolean hasChanges(ArrayList<Object> context);

    void restoreIds(ArrayList<Long> ids);

    boolean containsContact(RawContactCollection contact);

    void clearIds(ArrayList<Long> ids);

    int getErrorCount();

    long getLastSyncId();
}
