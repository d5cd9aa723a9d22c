package com.samsung.wear.contacts.sync.ids;

import com.samsung.wear.contacts.sync.model.TableRowSet;

import java.util.ArrayList;

/**
 * Id and sync-state storage; the implementation here keeps it in call-log data.
 */
public interface IdStore {
    ArrayList<Long> getContactIds();
    ArrayList<Long> getRawContactIds();
    void setSyncState(int state);
    ArrayList<Long> getDeletedIds();
    boolean isEligible(TableRowSet rows);
    ArrayList<Long> filterIds(ArrayList<Long> ids);
    boolean removeIds(ArrayList<Long> ids);
    void setRetryCount(int count);
    ArrayList<Long> getUpdatedIds();
    int getSyncState();
    void setEnabled(boolean enabled);
    boolean isPending(TableRowSet rows);
    void clear();
    boolean hasSynced(TableRowSet rows);
    void addIds(ArrayList<Long> ids);
}
