/*
 * Interface for call-log storage and sync bookkeeping: inserting, updating and deleting call logs
 * given as TableRowSet rows, reading synced, deleted, read, pending-delete and notification id
 * lists, and setting sync and support status values.
 */
package com.samsung.wear.contacts.sync.ids;

import com.samsung.wear.contacts.sync.model.TableRowSet;

import java.util.ArrayList;

public interface IdStore {
    ArrayList<Long> getNotificationCallLogIds();
    ArrayList<Long> getAllSyncedIds();
    void setCallLogInitialSyncStatus(int status);
    ArrayList<Long> getDeletedIds();
    boolean deleteCallLogs(TableRowSet rows);
    ArrayList<Long> getReadIds(ArrayList<Long> ids);
    boolean deleteCallLogsByIds(ArrayList<Long> ids);
    void setCallLogSyncStatus(int status);
    ArrayList<Long> getPendingDeleteIds();
    int getCallLogInitialSyncStatus();
    void setMessageCallLogSupportStatus(boolean supported);
    boolean updateCallLogs(TableRowSet rows);
    void deleteAllCallLogs();
    boolean insertCallLogs(TableRowSet rows);
    void saveNotificationCallLogIds(ArrayList<Long> ids);
}
