/*
 * Contract for call-log storage during sync. It covers fetching synced, deleted, read and
 * notification ids, inserting and deleting rows from a TableRowSet, and persisting sync status
 * flags. CallLogProviderDataSource implements it.
 */
package com.samsung.wear.contacts.sync.datasource;

import com.samsung.wear.contacts.sync.model.TableRowSet;

import java.util.ArrayList;

public interface CallLogDataSource {
    ArrayList<Long> getNotificationCallLogIds();

    ArrayList<Long> getAllSyncedIds();

    void setCallLogInitialSyncStatus(int status);

    ArrayList<Long> getDeletedIds();

    boolean deleteCallLogs(TableRowSet rowSet);

    ArrayList<Long> getReadIds(ArrayList<Long> ids);

    boolean deleteCallLogsByIds(ArrayList<Long> ids);

    void setCallLogSyncStatus(int status);

    ArrayList<Long> getPendingDeleteIds();

    int getCallLogInitialSyncStatus();

    void setMessageCallLogSupportStatus(boolean supported);

    boolean updateCallLogs(TableRowSet rowSet);

    int deleteAllCallLogs();

    boolean insertCallLogs(TableRowSet rowSet);

    void saveNotificationCallLogIds(ArrayList<Long> ids);
}
