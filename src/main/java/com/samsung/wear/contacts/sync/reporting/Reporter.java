package com.samsung.wear.contacts.sync.reporting;

public interface Reporter {
    void setTotal(int total);

    void logEvent(String event, String detail);

    void onSuccess(int count);

    void onFailure(int count);

    void setStage(int stage);

    void setCancelled(boolean cancelled);
}
