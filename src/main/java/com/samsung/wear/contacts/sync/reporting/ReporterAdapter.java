/*
 * Implements Reporter by passing every call, with its arguments unchanged, to the SettingsStore
 * given at construction. It adds no checks or state of its own.
 */
package com.samsung.wear.contacts.sync.reporting;

import com.samsung.wear.contacts.sync.datasource.SettingsStore;

public class ReporterAdapter implements Reporter {
    /**
     * Kept for the adapter's lifetime. The constructor does not check it for null, so a null store
     * fails with NullPointerException at the first setter call.
     */
    private final SettingsStore delegate;

    public ReporterAdapter(SettingsStore delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setInitialSyncStatus(int status) {
        delegate.setInitialSyncStatus(status);
    }

    @Override
    public void setSimImsis(String sim1, String sim2) {
        delegate.setSimImsis(sim1, sim2);
    }

    @Override
    public void setSortOrder(int sortOrder) {
        delegate.setSortOrder(sortOrder);
    }

    @Override
    public void setDisplayOrder(int displayOrder) {
        delegate.setDisplayOrder(displayOrder);
    }

    @Override
    public void setShowFrequentlyContacted(int show) {
        delegate.setShowFrequentlyContacted(show);
    }

    @Override
    public void setShowMessageLogs(boolean show) {
        delegate.setShowMessageLogs(show);
    }
}
