/*
 * Write-only contract for pushing sync state and contact display preferences into a settings
 * backend; no method returns a value.
 */
package com.samsung.wear.contacts.sync.reporting;

public interface Reporter {
    void setInitialSyncStatus(int status);

    void setSimImsis(String sim1, String sim2);

    void setSortOrder(int sortOrder);

    void setDisplayOrder(int displayOrder);

    void setShowFrequentlyContacted(int show);

    void setShowMessageLogs(boolean show);
}
