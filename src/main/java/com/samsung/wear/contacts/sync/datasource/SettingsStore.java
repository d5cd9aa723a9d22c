/*
 * Write-only contract for contact sync settings: initial sync status, two SIM IMSIs, sort and
 * display order, and two visibility flags.
 */
package com.samsung.wear.contacts.sync.datasource;

public interface SettingsStore {
    void setInitialSyncStatus(int status);
    void setSimImsis(String sim1, String sim2);
    void setSortOrder(int sortOrder);
    void setDisplayOrder(int displayOrder);
    void setShowFrequentlyContacted(int show);
    void setShowMessageLogs(boolean show);
}
