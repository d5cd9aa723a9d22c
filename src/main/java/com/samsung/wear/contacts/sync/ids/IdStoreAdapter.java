package com.samsung.wear.contacts.sync.ids;

import com.samsung.wear.contacts.sync.datasource.CallLogDataSource;
import com.samsung.wear.contacts.sync.model.TableRowSet;

import java.util.ArrayList;

/**
 * Each method forwards to one CallLogDataSource call whose name differs from the interface name,
 * so check the target before relying on what a name suggests.
 */
public class IdStoreAdapter implements IdStore {
    private final CallLogDataSource mCallLogDataSource;

    public IdStoreAdapter(CallLogDataSource callLogDataSource) {
        this.mCallLogDataSource = callLogDataSource;
    }

    @Override
    public ArrayList<Long> getContactIds() {
        return mCallLogDataSource.getNotificationCallLogIds();
    }

    @Override
    public ArrayList<Long> getRawContactIds() {
        return mCallLogDataSource.getAllSyncedIds();
    }

    @Override
    public void setSyncState(int state) {
        mCallLogDataSource.setCallLogInitialSyncStatus(state);
    }

    @Override
    public ArrayList<Long> getDeletedIds() {
        return mCallLogDataSource.getDeletedIds();
    }

    /**
     * Returns the result of deleteCallLogs on the rows.
     */
    @Override
    public boolean isEligible(TableRowSet rows) {
        return mCallLogDataSource.deleteCallLogs(rows);
    }

    @Override
    public ArrayList<Long> filterIds(ArrayList<Long> ids) {
        return mCallLogDataSource.getReadIds(ids);
    }

    @Override
    public boolean removeIds(ArrayList<Long> ids) {
        return mCallLogDataSource.deleteCallLogsByIds(ids);
    }

    @Override
    public void setRetryCount(int count) {
        mCallLogDataSource.setCallLogSyncStatus(count);
    }

    @Override
    public ArrayList<Long> getUpdatedIds() {
        return mCallLogDataSource.getPendingDeleteIds();
    }

    @Override
    public int getSyncState() {
        return mCallLogDataSource.getCallLogInitialSyncStatus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        mCallLogDataSource.setMessageCallLogSupportStatus(enabled);
    }

    @Override
    public boolean isPending(TableRowSet rows) {
        // Returns the result of updateCallLogs on the rows.
        return mCallLogDataSource.updateCallLogs(rows);
    }

    @Override
    public void clear() {
        mCallLogDataSource.deleteAllCallLogs();
    }

    @Override
    public boolean hasSynced(TableRowSet rows) {
        // Returns the result of insertCallLogs on the rows.
        return mCallLogDataSource.insertCallLogs(rows);
    }

    @Override
    public void addIds(ArrayList<Long> ids) {
        mCallLogDataSource.saveNotificationCallLogIds(ids);
    }
}
