package com.samsung.wear.contacts.sync.reporting;

import com.samsung.wear.contacts.sync.datasource.SettingsStore;

public class ReporterAdapter implements Reporter {
    private final SettingsStore delegate;

    public ReporterAdapter(SettingsStore delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setTotal(int total) {
        delegate.setInitialSyncStatus(total);
    }

    @Override
    public void logEvent(String event, String detail) {
        delegate.setSimImsis(event, detail);
    }

    @Override
    public void onSuccess(int count) {
        delegate.setSortOrder(count);
    }

    @Override
    public void onFailure(int count) {
        delegate.setDisplayOrder(count);
    }

    @Override
    public void setStage(int stage) {
        delegate.setShowFrequentlyContacted(stage);
    }

    @Override
    public void setCancelled(boolean cancelled) {
        delegate.setShowMessageLogs(cancelled);
    }
}
