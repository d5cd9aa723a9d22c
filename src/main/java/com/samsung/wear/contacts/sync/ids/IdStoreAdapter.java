/*
 * Puts the IdStore interface in front of one CallLogDataSource, so callers depend only on IdStore.
 * The adapter keeps no state besides that reference. Each argument goes to the data source as
 * given, and each result, whether a list or a boolean, comes back as the same object or value the
 * data source returned.
 */
package com.samsung.wear.contacts.sync.ids;

import com.samsung.wear.contacts.sync.datasource.CallLogDataSource;
import com.samsung.wear.contacts.sync.model.TableRowSet;

import java.util.ArrayList;

/**
 * Each method forwards to the CallLogDataSource call of the same name.
 */
public class IdStoreAdapter implements IdStore {
    /**
     * Set once in the constructor and never replaced; if it is null, every method throws
     * NullPointerException when called.
     */
    private final CallLogDataSource mCallLogDataSource;

    /**
     * The argument is not checked here; IdStoreFactory supplies one built by
     * CallLogDataSourceFactory.
     */
    public IdStoreAdapter(CallLogDataSource callLogDataSource) {
        this.mCallLogDataSource = callLogDataSource;
    }

    @Override
    public ArrayList<Long> getNotificationCallLogIds() {
        return mCallLogDataSource.getNotificationCallLogIds();
    }

    @Override
    public ArrayList<Long> getAllSyncedIds() {
        return mCallLogDataSource.getAllSyncedIds();
    }

    @Override
    public void setCallLogInitialSyncStatus(int status) {
        mCallLogDataSource.setCallLogInitialSyncStatus(status);
    }

    @Override
    public ArrayList<Long> getDeletedIds() {
        return mCallLogDataSource.getDeletedIds();
    }

    /**
     * A false result from the data source reaches the caller as false and is not turned into an
     * exception.
     */
    @Override
    public boolean deleteCallLogs(TableRowSet rows) {
        return mCallLogDataSource.deleteCallLogs(rows);
    }

    @Override
    public ArrayList<Long> getReadIds(ArrayList<Long> ids) {
        return mCallLogDataSource.getReadIds(ids);
    }

    @Override
    public boolean deleteCallLogsByIds(ArrayList<Long> ids) {
        return mCallLogDataSource.deleteCallLogsByIds(ids);
    }

    @Override
    public void setCallLogSyncStatus(int status) {
        mCallLogDataSource.setCallLogSyncStatus(status);
    }

    @Override
    public ArrayList<Long> getPendingDeleteIds() {
        return mCallLogDataSource.getPendingDeleteIds();
    }

    @Override
    public int getCallLogInitialSyncStatus() {
        return mCallLogDataSource.getCallLogInitialSyncStatus();
    }

    @Override
    public void setMessageCallLogSupportStatus(boolean supported) {
        mCallLogDataSource.setMessageCallLogSupportStatus(supported);
    }

    @Override
    public boolean updateCallLogs(TableRowSet rows) {
        return mCallLogDataSource.updateCallLogs(rows);
    }

    @Override
    public void deleteAllCallLogs() {
        mCallLogDataSource.deleteAllCallLogs();
    }

    @Override
    public boolean insertCallLogs(TableRowSet rows) {
        return mCallLogDataSource.insertCallLogs(rows);
    }

    @Override
    public void saveNotificationCallLogIds(ArrayList<Long> ids) {
        mCallLogDataSource.saveNotificationCallLogIds(ids);
    }
}
