package com.samsung.wear.contacts.sync.provider;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.model.ProfileInfo;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.model.RawContactData;

import java.util.ArrayList;

/**
 * Contact read and write operations; signal-taking methods pass the CancellationSignal through to
 * the data source.
 */
public interface Provider {
    boolean applyChanges(ProfileInfo src, ArrayList<RawContactData> dst);
    long computeDelay(long src);
    boolean hasIds(ArrayList<Long> src);
    int getCountSince(long src);
    RawContactCollection getCurrent();
    boolean commit(ArrayList<Object> src);
    long getTimestamp();
    ArrayList<Long> getAllIds();
    boolean isEnabled();
    void removeIds(ArrayList<Long> src);
    boolean isValid(RawContactCollection src);
    void restoreIds(ArrayList<Long> src);
    void reset();
    void setStatus(int status);
    void insertIds(ArrayList<Long> src);
    boolean updateContacts(RawContactCollection src, ArrayList<Long> dst, CancellationSignal signal);
    void deleteIds(ArrayList<Long> src);
    ArrayList<Long> getIds();
    RawContactCollection findContact(ArrayList<Long> src);
    ArrayList<Long> getPendingIds();
    boolean queryContact(RawContactCollection src, CancellationSignal signal);
    void markRecord(long src, int dst);
    int getVersion();
    long getLastSyncTime();
    int getErrorCount();
    boolean isChanged(RawContactCollection src);
}
